package com.bratero.crunch.crunchuploadclients;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.crunchuploadclients.AbstractShareClient.PostClient;
import com.bratero.crunch.crunchuploadclients.CrunchShareClient.ErrorType;
import com.bratero.crunch.crunchuploadclients.CrunchShareClient.ShareCallback;
import com.bratero.crunch.crunchuploadclients.flickr.FlickrShareClient;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.host.StubServer;
import com.bratero.crunch.settings.services.SocialServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/**
 * The services' clients as the app builds them (the sessions, the share clients and their upload
 * proxy), signed in from the services' settings screen through the sign-in stand-ins, each complete
 * a call against the stub server, which keeps what was sent. Twitter's are in TwitterTest and
 * Facebook's in FacebookTest, through the share screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceClientsTest {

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
