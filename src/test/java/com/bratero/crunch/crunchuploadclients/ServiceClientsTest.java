package com.bratero.crunch.crunchuploadclients;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.crunchshare.facebook.FBShareHelper;
import com.bratero.crunch.crunchuploadclients.AbstractShareClient.PostClient;
import com.bratero.crunch.crunchuploadclients.CrunchShareClient.ErrorType;
import com.bratero.crunch.crunchuploadclients.CrunchShareClient.ShareCallback;
import com.bratero.crunch.crunchuploadclients.facebook.FacebookShareClient;
import com.bratero.crunch.crunchuploadclients.flickr.FlickrShareClient;
import com.bratero.crunch.crunchuploadclients.twitter.TwitterShareClient;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.host.StubServer;
import com.bratero.crunch.settings.services.SocialServiceActivity;
import com.facebook.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/**
 * The services' clients as the app builds them (the sessions, the Facebook SDK that the app
 * initialises, the share clients and their upload proxy), signed in from the services' settings
 * screen through the sign-in stand-ins, each complete a call against the stub server, which keeps
 * what was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceClientsTest {

	@Test
	public void twitterSignsInShowsTheUserAndTweetsAPhoto() throws Exception {
		Activity settings = signsIn(SocialServiceActivity.SERVICE_TYPE_TWITTER, R.id.connection_button).get();
		StubServer server = StubServer.get();
		assertTrue(status(settings).contains(server.data("twitter").getJSONObject("user").getString("name")));

		File photo = User.takesPhoto(new File(settings.getCacheDir(), "beach.jpg"), "640x480");
		Bundle tweet = new Bundle();
		tweet.putString(TwitterShareClient.MESSAGE, "At the beach");
		assertEquals(photo.length(), posts(new TwitterShareClient(settings).getNativeClient(), tweet, photo));
		StubServer.Upload sent = server.uploads("twitter").get(0);
		assertEquals("At the beach", sent.fields.get("status"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), sent.file);
	}

	@Test
	public void flickrSignsInAndUploadsThroughTheProxy() throws Exception {
		// Signing in and uploading natively to an album: FlickrTest, through the app's screens.
		Activity settings = signsIn(SocialServiceActivity.SERVICE_TYPE_FLICKR, R.id.connection_button).get();
		StubServer server = StubServer.get();
		Bundle upload = new Bundle();
		upload.putString(FlickrShareClient.TITLE, "Forest");
		File original = User.takesPhoto(new File(settings.getCacheDir(), "forest.jp2"), "640x480");
		assertEquals(original.length(), posts(new FlickrShareClient(settings).getProxyClient(), upload, original));
		StubServer.Upload sent = server.uploads("flickr").get(0);
		assertEquals("upload.example/api/v1/upload/flickr", sent.to);
		assertEquals("Forest", sent.fields.get("title"));
		assertArrayEquals(Files.readAllBytes(original.toPath()), sent.file);
	}

	@Test
	public void facebookLogsInShowsTheUserAndPostsAPhoto() throws Exception {
		ActivityController<? extends Activity> settings = signsIn(SocialServiceActivity.SERVICE_TYPE_FB,
				R.id.loginFacebookButton);
		StubServer server = StubServer.get();
		assertTrue(status(settings.get()).contains(server.data("facebook").getJSONObject("user").getString("name")));

		LoginManager.getInstance().logInWithPublishPermissions(((FragmentActivity) settings.get())
				.getSupportFragmentManager().findFragmentById(R.id.content), FBShareHelper.PUBLISH_PERMISSIONS);
		StartApp.follow(settings, false);
		File photo = User.takesPhoto(new File(settings.get().getCacheDir(), "garden.jpg"), "640x480");
		Bundle post = new Bundle();
		post.putString(FacebookShareClient.MESSAGE, "In the garden");
		assertEquals(photo.length(), posts(new FacebookShareClient(settings.get()).getNativeClient(), post, photo));
		StubServer.Upload sent = server.uploads("facebook").get(0);
		assertEquals("In the garden", sent.fields.get("message"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), sent.file);
	}

	/**
	 * Opens the service's settings screen, taps its button and follows the sign-in it starts.
	 */
	private static ActivityController<? extends Activity> signsIn(int service, int button) throws Exception {
		ActivityController<? extends Activity> settings = StartApp.start(new Intent(RuntimeEnvironment.getApplication(),
				SocialServiceActivity.class).putExtra(SocialServiceActivity.SERVICE_TYPE_KEY, service));
		StartApp.settle();
		User.taps(settings.get().findViewById(button));
		return StartApp.follow(settings, false);
	}

	private static String status(Activity settings) {
		return ((TextView) settings.findViewById(R.id.serive_status)).getText().toString();
	}

	/**
	 * Posts the file with the client as the app's share clients do; returns the size it reports
	 * on success, or the error.
	 */
	private static Object posts(PostClient client, Bundle bundle, File file) throws Exception {
		final Object[] outcome = new Object[1];
		client.postImageToWall(bundle, file.getPath(), new ShareCallback() {
			@Override
			public void onFailure(ErrorType errorType) {
				outcome[0] = errorType;
			}

			@Override
			public void onSuccess(long resultFileSize) {
				outcome[0] = resultFileSize;
			}
		}, false);
		for (long deadline = System.currentTimeMillis() + 60000; outcome[0] == null
				&& System.currentTimeMillis() < deadline;) {
			StartApp.settle();
		}
		return outcome[0];
	}
}
