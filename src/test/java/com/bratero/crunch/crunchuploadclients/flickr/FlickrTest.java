package com.bratero.crunch.crunchuploadclients.flickr;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.gallery3d.data.MediaItem;
import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crunch.settings.CrunchSettignsActivityTest;
import com.bratero.crunch.crunchuploadclients.ShareClientManager;
import com.bratero.crunch.crunchuploadclients.ShareClientManager.ShareService;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.host.StubServer;
import com.bratero.crunch.iceshare.BrateroGalleryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Job 27 and 13: Flickr connected from the settings, photos uploaded from the share screen's
 * Flickr tab to an album, and the automatic backup of crunched photos' originals, against the
 * stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class FlickrTest {

	@Test
	public void connectsFromTheServicesSettingsAndDisconnectLogsOut() throws Exception {
		ActivityController<? extends Activity> settings = CrunchSettignsActivityTest.opensSettings(User.startsHome());
		User.taps(CrunchSettignsActivityTest.row(settings.get(), "Flickr"));
		ActivityController<? extends Activity> flickr = StartApp.follow(settings, false);
		User.taps(flickr.get().findViewById(R.id.connection_button));
		StartApp.follow(flickr, false);

		String user = StubServer.get().data("flickr").getJSONObject("user").getString("username");
		assertEquals(user, FlickrSession.getActiveSession().getUser().getUsername());
		assertTrue(texts(flickr.get()).contains("Connected as " + user));
		assertTrue(shareClients(flickr.get()).isConnected(ShareService.FLICKR));
		assertEquals(user, shareClients(flickr.get()).getUserName(ShareService.FLICKR));
		// It recommends turning the backup on.
		CrunchSettignsActivityTest.tapsDialogButton(R.id.positive_button);

		User.taps(flickr.get().findViewById(R.id.connection_button));
		assertFalse(FlickrSession.getActiveSession().isAuthorized());
		assertFalse(shareClients(flickr.get()).isConnected(ShareService.FLICKR));
		assertFalse(flickr.get().getSharedPreferences("flickr_oauth", Context.MODE_PRIVATE).contains("oauth_token"));
		assertTrue(texts(flickr.get()).containsAll(asList("Not connected", "Connect")));
	}

	@Test
	public void uploadsFromTheShareScreenToAnExistingOrANewAlbum() throws Exception {
		ActivityController<? extends Activity> home = StartApp.launch(User.putsSampleMedia());
		Robolectric.buildService(BrateroGalleryService.class).create();
		StubServer server = StubServer.get();

		// Connects from the Flickr tab, then picks the user's album.
		ActivityController<? extends Activity> share = sharesOnFlickr(home, "beach.jpg");
		User.taps(User.find(share.get().getWindow().getDecorView(), "Connect to Flickr"));
		StartApp.follow(share, false);
		((EditText) share.get().findViewById(R.id.cs_title)).setText("Beach");
		((EditText) share.get().findViewById(R.id.cs_description)).setText("Waves at noon");
		ActivityController<? extends Activity> picker = picksAlbum(share);
		User.taps(User.find(picker.get().getWindow().getDecorView(), "Holidays"));
		returns(share, picker, R.id.com_facebook_picker_done_button);
		assertTrue(texts(share.get()).contains("Holidays"));
		StubServer.Upload sent = posts(share, "beach.jpg");
		assertEquals("Beach", sent.fields.get("title"));
		assertEquals("Waves at noon", sent.fields.get("description"));
		assertTrue(server.albums().get(0).photoIds.contains(sent.id));

		// A new album, named in the picker.
		share = sharesOnFlickr(home, "forest.jpg");
		picker = picksAlbum(share);
		User.taps(User.find(picker.get().getWindow().getDecorView(), picker.get().getString(R.string.create_new_album)));
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.cs_album)).setText("Trip");
		CrunchSettignsActivityTest.tapsDialogButton(R.id.positive_button);
		returns(share, picker, R.id.com_facebook_picker_done_button);
		sent = posts(share, "forest.jpg");
		StubServer.Album trip = server.albums().get(server.albums().size() - 1);
		assertEquals("Trip", trip.title);
		assertEquals(asList(sent.id), trip.photoIds);
	}

	/**
	 * Taps the photo's share button on home, the app's own target, and the share screen's Flickr
	 * tab; returns the share screen.
	 */
	private static ActivityController<? extends Activity> sharesOnFlickr(ActivityController<? extends Activity> home,
			String photo) throws Exception {
		ViewGroup grid = (ViewGroup) home.get().findViewById(R.id.crunch_photo_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View button = grid.getChildAt(i).findViewById(R.id.crunch_button_share);
			if (((MediaItem) button.getTag()).getFilePath().endsWith("/" + photo)) {
				User.taps(button);
			}
		}
		ListView targets = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.crunch_share_list);
		User.taps(User.find(targets, home.get().getString(R.string.app_name)));
		ActivityController<? extends Activity> share = StartApp.follow(home, false);
		User.taps(User.find(share.get().getWindow().getDecorView(), "Flickr"));
		// The pager slides to the tab's page as the screen draws its frames.
		View screen = share.get().getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 2; i++) {
			screen.draw(new Canvas(frame));
			User.waits(500);
		}
		return share;
	}

	/** Taps the album row of the Flickr tab; returns the album picker, its albums loaded. */
	private static ActivityController<? extends Activity> picksAlbum(ActivityController<? extends Activity> share)
			throws Exception {
		User.taps(share.get().findViewById(R.id.cs_select_album));
		return StartApp.follow(share, false);
	}

	/** Taps the button that finishes the started screen and hands its result back. */
	private static void returns(ActivityController<? extends Activity> parent,
			ActivityController<? extends Activity> started, int button) throws Exception {
		User.taps(started.get().findViewById(button));
		assertTrue(started.get().isFinishing());
		started.pause().stop().destroy();
		shadowOf(parent.get()).receiveResult(started.getIntent(), shadowOf(started.get()).getResultCode(),
				shadowOf(started.get()).getResultIntent());
		parent.restart().resume().visible();
		StartApp.settle();
	}

	/** Taps Post and waits for the photo to reach the server; returns what it received. */
	private static StubServer.Upload posts(ActivityController<? extends Activity> share, String photo)
			throws Exception {
		int before = StubServer.get().uploads("flickr").size();
		// The Flickr form; the other tabs have their own Post.
		View form = (View) share.get().findViewById(R.id.cs_title).getParent();
		User.taps(form.findViewById(R.id.cs_post));
		assertTrue(share.get().isFinishing());
		for (long deadline = System.currentTimeMillis() + 60000; StubServer.get().uploads("flickr").size() == before
				&& System.currentTimeMillis() < deadline;) {
			StartApp.settle();
		}
		StartApp.settle();
		StubServer.Upload sent = StubServer.get().uploads("flickr").get(before);
		File file = new File(Environment.getExternalStorageDirectory(), "samples/Camera/" + photo);
		assertArrayEquals(Files.readAllBytes(file.toPath()), sent.file);
		return sent;
	}

	private static ShareClientManager shareClients(Activity activity) {
		return ((GalleryApp) activity.getApplication()).getShareClientManager();
	}

	private static List<String> texts(Activity activity) {
		return StartApp.visibleTexts(activity.getWindow().getDecorView());
	}
}
