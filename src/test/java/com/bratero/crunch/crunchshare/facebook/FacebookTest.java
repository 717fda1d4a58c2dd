/*
 * Drives the Facebook features through their screens: login and logout on the service settings
 * screen, posting a photo, a video and the stats story from the share screen, a post refused for
 * its token, and the Facebook entry of the share-the-app dialog. sharesOnFacebook and logsIn open
 * the share screen and complete the SDK sign-in the auth button asks for. opens and returns move
 * through a picker activity and share the static picker field, so each returns must follow the
 * opens whose request it answers. posts and waitsUntil poll the stub server until one Facebook
 * upload is kept, then hand it back for its fields, tags and bytes to be checked.
 */
package com.bratero.crunch.crunchshare.facebook;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.crunch.HomeActivity;
import com.bratero.crunch.crunch.settings.CrunchSettignsActivityTest;
import com.bratero.crunch.crunchshare.CSActivity;
import com.bratero.crunch.host.SignIn;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.host.StubServer;
import com.bratero.crunch.settings.services.SocialServiceActivity;
import com.facebook.AccessToken;
import com.facebook.share.widget.AppInviteDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Facebook and its share-the-app entry. The settings' service screen logs in and out; the share
 * screen's Facebook tab logs in, picks friends and a place, and posts photos, videos and the stats
 * story through the app's upload service; the share-the-app dialog's Facebook entry. The sign-in
 * is the stand-in's and Graph is the stub server's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class FacebookTest {

	/**
	 * Holds the request of the last picker that opens started. returns replies to that same
	 * intent, so a second opens before returns would replace it.
	 */
	private static IntentForResult picker;

	@Test
	public void settingsLogInShowsTheProfileNameAndLogOut() throws Exception {
		// The service screen is started directly with an intent that selects the Facebook service,
		// not through the settings list.
		ActivityController<? extends Activity> settings = StartApp.start(new Intent(RuntimeEnvironment.getApplication(),
				SocialServiceActivity.class).putExtra(SocialServiceActivity.SERVICE_TYPE_KEY, SocialServiceActivity.SERVICE_TYPE_FB));
		StartApp.settle();
		User.taps(settings.get().findViewById(R.id.loginFacebookButton));
		// The login flow that the tap started runs here; the status view is read only after it has
		// finished.
		StartApp.follow(settings, false);
		TextView status = settings.get().findViewById(R.id.serive_status);
		assertTrue(status.getText().toString().contains("Ada Palmer"));

		// The same button logs out once connected. Afterwards the status reads Not connected and
		// the SDK's current token is null.
		User.taps(settings.get().findViewById(R.id.loginFacebookButton));
		assertEquals("Not connected", status.getText().toString());
		assertEquals(null, AccessToken.getCurrentAccessToken());
	}

	@Test
	public void postsAPhotoWithMessagePlaceAndFriends() throws Exception {
		Context app = User.putsSampleMedia();
		// This last-known GPS fix lets the place picker search near a location. The picker test
		// without a location sets none, so it shows the query hint instead.
		Location london = new Location(LocationManager.GPS_PROVIDER);
		london.setLatitude(51.5074);
		london.setLongitude(-0.1278);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, london);
		Activity screen = sharesOnFacebook("beach.jpg", "image/jpeg");

		// The first request for friends fails; the typed query asks again.
		StubServer.get().rateLimit("facebook", true);
		Activity friends = opens(screen, R.id.cs_add_friend);
		User.waits(600);
		StubServer.get().rateLimit("facebook", false);
		((EditText) friends.findViewById(R.id.search_query_text_view)).setText("n");
		User.waits(600);
		ListView list = friends.findViewById(R.id.lsit);
		// Of the stub server's friends, only these two are expected after the retried query.
		assertEquals(asList("Ben Carter", "Dan Evans"), StartApp.visibleTexts(list));
		// Tapping rows 0 and 1 picks both listed friends. The picker is then closed through its
		// pick menu item.
		User.taps(list.getChildAt(0));
		User.taps(list.getChildAt(1));
		shadowOf(friends).clickMenuItem(R.id.pick);
		returns(screen, friends);
		// The label names the first picked friend and counts the rest: two picked gives and 1
		// other.
		assertEquals("— with Ben Carter and 1 other", ((TextView) screen.findViewById(R.id.cs_with_friends)).getText().toString());

		Activity places = opens(screen, R.id.cs_location);
		User.waits(600);
		list = places.findViewById(R.id.lsit);
		// Each place shows two texts, its name and then its address. Four texts are therefore two
		// rows, and tapping child 1 picks the second place, Harbour Cafe.
		assertEquals(asList("Riverside Park", "1 River Walk", "Harbour Cafe", "12 Quay Street"), StartApp.visibleTexts(list));
		User.taps(list.getChildAt(1));
		returns(screen, places);
		assertEquals("Harbour Cafe", ((TextView) screen.findViewById(R.id.cs_tv_location)).getText().toString());

		// A tag count of 2 makes posts wait until the kept upload carries both picked friends.
		StubServer.Upload sent = posts(screen, "At the beach", 2);
		assertEquals("At the beach", sent.fields.get("message"));
		assertEquals("200002", sent.fields.get("place"));
		assertEquals("{\"value\":\"EVERYONE\"}", sent.fields.get("privacy"));
		assertEquals(asList("100002", "100004"), sent.tags);
		// The uploaded bytes must equal the sample file on external storage, byte for byte.
		assertArrayEquals(Files.readAllBytes(sample("beach.jpg").toPath()), sent.file);
	}

	@Test
	public void placePickerWithoutALocationAsksForAQueryAndPagesItsResults() throws Exception {
		User.putsSampleMedia();
		Activity screen = sharesOnFacebook("beach.jpg", "image/jpeg");
		Activity places = opens(screen, R.id.cs_location);
		User.waits(600);
		// With no last-known location the picker searches nothing at first and shows the
		// empty-query view.
		assertTrue(places.findViewById(R.id.no_search_query).isShown());

		((EditText) places.findViewById(R.id.search_query_text_view)).setText("e");
		User.waits(600);
		ListView list = places.findViewById(R.id.lsit);
		assertEquals(3, list.getCount());
		assertFalse(places.findViewById(R.id.no_search_query).isShown());
		// The query returns three places; child 2 picks the third, which must come back as the
		// chosen location.
		User.taps(list.getChildAt(2));
		returns(screen, places);
		assertEquals("Hilltop Museum", ((TextView) screen.findViewById(R.id.cs_tv_location)).getText().toString());
	}

	@Test
	public void postsAVideoWithItsDescription() throws Exception {
		User.putsSampleMedia();
		Activity screen = sharesOnFacebook("clip.mp4", "video/mp4");
		// No friends are picked, so posts waits for one upload with an empty tag list.
		StubServer.Upload sent = posts(screen, "A short clip", 0);
		// Videos are sent to the video Graph host. The part of the upload target before the first
		// slash must be that host.
		assertEquals("graph-video.facebook.com", sent.to.substring(0, sent.to.indexOf('/')));
		// For a video, the typed text is sent in the description field rather than in message.
		assertEquals("A short clip", sent.fields.get("description"));
		assertArrayEquals(Files.readAllBytes(sample("clip.mp4").toPath()), sent.file);
	}

	@Test
	public void aPostWithABadTokenReportsTheAuthorizationProblem() throws Exception {
		Context app = User.putsSampleMedia();
		Activity screen = sharesOnFacebook("beach.jpg", "image/jpeg");
		AccessToken token = AccessToken.getCurrentAccessToken();
		// The current token is replaced by one with the same app and user ids and permissions, but
		// with an access string that the stub server does not accept.
		AccessToken.setCurrentAccessToken(new AccessToken("revoked", token.getApplicationId(), token.getUserId(),
				asList("public_profile", "publish_actions"), null, null, null, null));
		User.taps(screen.findViewById(R.id.cs_post));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The wait also requires the big-text extra, so a notification that lacks it does not end
		// the wait.
		waitsUntil(() -> shadowOf(notifications).size() > 0
				&& shadowOf(notifications).getAllNotifications().get(0).extras.containsKey(Notification.EXTRA_BIG_TEXT));
		assertEquals("1 photo was not uploaded. " + app.getString(R.string.cs_authorization_problem) + ".",
				shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_BIG_TEXT));
		// A refused token also logs the user out: the SDK's current token ends up null.
		assertEquals(null, AccessToken.getCurrentAccessToken());
	}

	@Test
	public void aStatsSharePostsTheReclaimedStoryWithTheScreenshot() throws Exception {
		HomeActivity home = User.startsHome();
		// Taps the third child of the first child of the home tab bar, then the share button that
		// this tab shows.
		User.taps(((ViewGroup) ((ViewGroup) home.findViewById(R.id.crunch_home_tabs)).getChildAt(0)).getChildAt(2));
		User.taps(home.findViewById(R.id.crunch_button_share));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup lists share targets by label. Picking the app's own name starts the share
		// screen with the stats intent, which is read next.
		User.taps(User.find(popup.getContentView(), home.getString(R.string.app_name)));
		Intent stats = shadowOf(home).getNextStartedActivity();
		Activity screen = logsIn(stats);
		StubServer.Upload story = posts(screen, "Room for more", 0);
		// A stats share posts an Open Graph action, so the target must end with the reclaim action
		// on me.
		assertTrue(story.to.endsWith("me/crunchgallery:reclaim"));
		assertEquals("Room for more", story.fields.get("message"));
		// free_space arrives as a JSON string. Its og:title and savings must match the extras that
		// the stats intent carried.
		JSONObject freeSpace = new JSONObject(story.fields.get("free_space"));
		assertEquals(stats.getStringExtra(CSActivity.TITLE), freeSpace.getString("og:title"));
		assertEquals(stats.getStringExtra(CSActivity.SAVINGS), freeSpace.getString("crunchgallery:savings"));
		// The attached image must be the file that the intent's EXTRA_STREAM uri points to.
		assertArrayEquals(Files.readAllBytes(new File(((Uri) stats.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()), story.file);
	}

	/**
	 * With no network the SDK has no app settings and no Facebook app that it trusts, so app
	 * invites cannot show: the share-the-app dialog offers the Facebook app's own share.
	 */
	@Test
	public void shareTheAppOffersTheFacebookAppWhileInvitesCannotShow() throws Exception {
		// Registers an app under the Facebook package that accepts shared text. The dialog labels
		// it with its activity class name, which the tap below looks up.
		ComponentName facebook = User.installsTextApp("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
		Activity settings = CrunchSettignsActivityTest.opensSettings(User.startsHome()).get();
		User.taps(CrunchSettignsActivityTest.row(settings, settings.getString(R.string.pref_share_app)));
		ListView targets = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		assertFalse(AppInviteDialog.canShow());
		User.taps(User.find(targets, facebook.getClassName()));
		Intent sent = shadowOf(settings).getNextStartedActivity();
		// The tap sends the short share text straight to that component, with no chooser in
		// between.
		assertEquals(facebook, sent.getComponent());
		assertEquals(settings.getString(R.string.share_app_short), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Starts the app's upload service as the app does, shares the sample from the phone's share
	 * sheet to the app and logs in on the share screen's Facebook tab.
	 */
	private static Activity sharesOnFacebook(String name, String type) throws Exception {
		// Builds an ACTION_SEND of the given MIME type that carries the sample's uri as
		// EXTRA_STREAM.
		return logsIn(new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, User.uriOf(name)));
	}

	private static Activity logsIn(Intent share) throws Exception {
		// Opens the share screen for the intent, taps the auth button and completes the login that
		// the tap started for a result. The 100 ms wait lets the tab act on the login before
		// callers use it.
		Activity screen = User.sharesWith(share).get();
		User.taps(screen.findViewById(R.id.cs_authButton));
		SignIn.facebook(screen, shadowOf(screen).getNextStartedActivityForResult());
		User.waits(100);
		return screen;
	}

	private static File sample(String name) {
		// Resolves a sample under samples/Camera on external storage so that its bytes can be
		// compared with an upload.
		return new File(Environment.getExternalStorageDirectory(), "samples/Camera/" + name);
	}

	/** Taps the view and starts the picker it asks for. */
	private static Activity opens(Activity screen, int view) throws Exception {
		User.taps(screen.findViewById(view));
		// Kept in the field because returns must answer with this request's intent.
		picker = shadowOf(screen).getNextStartedActivityForResult();
		// The picker is started as its own activity from the requested intent; settle runs the
		// work it queued while starting.
		Activity started = StartApp.start(picker.intent).get();
		StartApp.settle();
		return started;
	}

	/** Hands the finished picker's result to the share screen. */
	private static void returns(Activity screen, Activity finished) throws Exception {
		// The picker must already have finished itself, so that its result code and result intent
		// are final.
		assertTrue(finished.isFinishing());
		// Delivers the picker's result to the share screen, as if the picker had returned to it.
		shadowOf(screen).receiveResult(picker.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		User.waits(100);
	}

	/**
	 * Types the message and taps Post, granting the publish permission that it asks for; returns
	 * the post the stub server keeps once it has the tags.
	 */
	private static StubServer.Upload posts(Activity screen, String message, int tags) throws Exception {
		((EditText) screen.findViewById(R.id.cs_message)).setText(message);
		User.taps(screen.findViewById(R.id.cs_post));
		// Post asks for the publish permission with a second login for a result, and
		// SignIn.facebook must report that login as done.
		assertTrue(SignIn.facebook(screen, shadowOf(screen).getNextStartedActivityForResult()));
		StubServer server = StubServer.get();
		// Waits until the server keeps exactly one Facebook upload that holds the expected number
		// of tags. With 0 expected tags, an upload without friends ends the wait.
		waitsUntil(() -> server.uploads("facebook").size() == 1 && server.uploads("facebook").get(0).tags.size() == tags);
		// A successful post closes the share screen.
		assertTrue(screen.isFinishing());
		return server.uploads("facebook").get(0);
	}

	/** Lets the app and the stub server work until the condition holds, at most a minute. */
	private static void waitsUntil(BooleanSupplier condition) throws Exception {
		// The loop stops when the condition holds or after 60000 ms. It does not fail on timeout
		// itself; the caller's asserts report a wait that never came true.
		for (long deadline = System.currentTimeMillis() + 60000; !condition.getAsBoolean()
				&& System.currentTimeMillis() < deadline; ) {
			StartApp.settle();
		}
	}
}
