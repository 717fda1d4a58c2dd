package com.bratero.crunch.crunchuploadclients.flickr;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crunch.HomeActivity;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunch.optimization.OptimizationService;
import com.bratero.crunch.crunch.settings.CrunchSettignsActivityTest;
import com.bratero.crunch.crunchuploadclients.ShareClientManager;
import com.bratero.crunch.crunchuploadclients.ShareClientManager.ShareService;
import com.bratero.crunch.host.Host;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.host.StubServer;
import com.bratero.crunch.icedb.IceActionsTable;
import com.bratero.crunch.icedb.IceActionsTable.IceActionColumns;
import com.bratero.crunch.icedb.IceBackupTable;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.crunch.messaging.MessagingBroadcastReceiver;
import com.googlecode.flickrjandroid.oauth.OAuthToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Flickr connected from the settings, photos uploaded from the share screen's
 * Flickr tab to an album, and the automatic backup of crunched photos' originals, against the
 * stub server; on a phone's screen size, where the share form's Post button shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class FlickrTest {

	private ServiceController<OptimizationService> mService;
	private ActivityController<? extends Activity> mBackup;
	private int mStartId;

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
		StubServer server = StubServer.get();

		// Connects from the Flickr tab, then picks the user's album.
		ActivityController<? extends Activity> share = User.sharesFromHome(home, "beach.jpg");
		User.connects(share, "Flickr");
		((EditText) share.get().findViewById(R.id.cs_title)).setText("Beach");
		((EditText) share.get().findViewById(R.id.cs_description)).setText("Waves at noon");
		ActivityController<? extends Activity> picker = picksAlbum(share);
		User.taps(User.find(picker.get().getWindow().getDecorView(), "Holidays"));
		User.taps(picker.get().findViewById(R.id.com_facebook_picker_done_button));
		User.returns(share, picker);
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
		// The phone is turned before Done; the name stays.
		picker.recreate();
		StartApp.settle();
		User.taps(picker.get().findViewById(R.id.com_facebook_picker_done_button));
		User.returns(share, picker);
		sent = posts(share, "forest.jpg");
		StubServer.Album trip = server.albums().get(server.albums().size() - 1);
		assertEquals("Trip", trip.title);
		assertEquals(asList(sent.id), trip.photoIds);
	}

	@Test
	public void backsUpACrunchedPhotosOriginalOnTheChargerAndFreesItsSpace() throws Exception {
		File photo = takesPhoto();
		byte[] original = Files.readAllBytes(photo.toPath());
		ActivityController<? extends Activity> home = turnsBackupOn();
		String kept = crunches(home, photo);
		// Only on the charger.
		User.waits(1000);
		assertTrue(StubServer.get().uploads("flickr").isEmpty());

		Host.setBattery(home.get(), 80, BatteryManager.BATTERY_STATUS_CHARGING);
		waitFor(() -> count(IceActionsTable.CONTENT_URI, IceActionColumns.TYPE + "=?",
				String.valueOf(IceManager.ICE_ACTION_CLOUD_SHARE)) == 1);
		StubServer.Upload sent = StubServer.get().uploads("flickr").get(0);
		assertArrayEquals(original, sent.file);
		StubServer.Album originals = StubServer.get().albums().get(1);
		assertEquals(asList("Crunch Originals", asList(sent.id)), asList(originals.title, originals.photoIds));
		// The original left the phone: file, backup row and media row.
		assertFalse(new File(kept).exists());
		assertEquals(0, count(IceBackupTable.CONTENT_URI, null));
		assertEquals(0, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", kept));
		assertTrue(IceManager.from(home.get()).getIceFile(photo.getPath()).getLastTimeCloudShared() > 0);
	}

	@Test
	public void failedBackupIsRetriedWithBackOffThenTheUserIsTold() throws Exception {
		File photo = takesPhoto();
		ActivityController<? extends Activity> home = turnsBackupOn();
		String kept = crunches(home, photo);
		List<String> messages = new ArrayList<>();
		LocalBroadcastManager.getInstance(home.get()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				messages.add(intent.getAction());
			}
		}, MessagingBroadcastReceiver.getIntentFilter());
		// The user took the app's access back on Flickr's site: the server refuses its token.
		FlickrSession.getActiveSession().getAccessToken().getToken().setOauthToken("revoked");

		long plugged = System.currentTimeMillis();
		Host.setBattery(home.get(), 80, BatteryManager.BATTERY_STATUS_CHARGING);
		// Five attempts, 15, 30, 60 and 120 s apart (the thread sleeps for real).
		waitFor(() -> messages.contains("com.bratero.crunch.CanNotUpload"));
		assertTrue(System.currentTimeMillis() - plugged >= (15 + 30 + 60 + 120) * 1000);
		assertTrue(new File(kept).exists());
		assertEquals(1, count(IceBackupTable.CONTENT_URI, IceBackupTable.Columns.FAILED_COUNTER + "=1"));
		assertTrue(StubServer.get().uploads("flickr").isEmpty());
	}

	@Test
	public void turningAutobackupOffStopsABackupWaitingToRetry() throws Exception {
		File photo = takesPhoto();
		ActivityController<? extends Activity> home = turnsBackupOn();
		String kept = crunches(home, photo);
		// Flickr refuses the token for a while: the first attempt fails, the next waits 15 s.
		OAuthToken token = FlickrSession.getActiveSession().getAccessToken().getToken();
		String granted = token.getOauthToken();
		token.setOauthToken("refused");
		Host.setBattery(home.get(), 80, BatteryManager.BATTERY_STATUS_CHARGING);
		StartApp.settle();
		Thread.sleep(2000);

		ActivityController<? extends Activity> settings = opensBackupSettings(home);
		CompoundButton backup = (CompoundButton) mBackup.get().findViewById(R.id.backup_togglebutton);
		// Backing out of the question keeps the backup on.
		User.taps(backup);
		ShadowDialog.getLatestDialog().cancel();
		StartApp.settle();
		assertTrue(backup.isChecked() && CrunchConfiguration.from(home.get()).getAutobackupState());
		User.taps(backup);
		CrunchSettignsActivityTest.tapsDialogButton(R.id.negative_button);
		leaves(settings);
		// The weekly warning that crunching goes on without backup.
		CrunchSettignsActivityTest.tapsDialogButton(R.id.negative_button);
		servicesRun();
		token.setOauthToken(granted);
		Thread.sleep(20000);
		assertTrue(StubServer.get().uploads("flickr").isEmpty());
		assertTrue(new File(kept).exists());
	}

	@After
	public void unplugs() throws Exception {
		// The backup pauses before its next attempt (the service's thread takes the news); the
		// app's process would end here on a phone.
		if (mService != null) {
			Host.setBattery(RuntimeEnvironment.getApplication(), 80, BatteryManager.BATTERY_STATUS_DISCHARGING);
			StartApp.settle();
			Thread.sleep(500);
			mService.destroy();
		}
	}

	/**
	 * Starts the app crunching by hand, connects Flickr from the autobackup settings and turns
	 * the backup on over any network; returns home, with OptimizationService told.
	 */
	private ActivityController<? extends Activity> turnsBackupOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CrunchConfiguration.from(app).setCrunchState(true);
		CrunchConfiguration.from(app).setAutomaticMode(false);
		ActivityController<? extends Activity> home = StartApp.launch(User.putsSampleMedia());
		servicesRun();
		ActivityController<? extends Activity> settings = opensBackupSettings(home);
		User.taps(mBackup.get().findViewById(R.id.connection_button));
		StartApp.follow(mBackup, false);
		User.taps(mBackup.get().findViewById(R.id.backup_togglebutton));
		// Wi-Fi and mobile: the phone is on mobile data.
		((Spinner) mBackup.get().findViewById(R.id.connection_spinner)).setSelection(1);
		StartApp.settle();
		leaves(settings);
		servicesRun();
		return home;
	}

	/** Opens the autobackup settings (mBackup) from home's settings; returns the settings screen. */
	private ActivityController<? extends Activity> opensBackupSettings(ActivityController<? extends Activity> home)
			throws Exception {
		ActivityController<? extends Activity> settings = CrunchSettignsActivityTest.opensSettings((HomeActivity) home.get());
		User.taps(CrunchSettignsActivityTest.row(settings.get(), "Auto backup to Flickr"));
		mBackup = StartApp.follow(settings, false);
		return settings;
	}

	/** Back from the autobackup settings and from the settings screen. */
	private void leaves(ActivityController<? extends Activity> settings) throws Exception {
		mBackup.get().onBackPressed();
		User.returns(settings, mBackup);
		settings.get().onBackPressed();
	}

	/** A camera photo, 6 megapixels, in the phone's camera folder and media store. */
	private static File takesPhoto() throws Exception {
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		camera.mkdirs();
		File photo = User.takesPhoto(new File(camera, "photo.jpg"), "2816x2112");
		Host.scanFolder(RuntimeEnvironment.getApplication(), camera);
		return photo;
	}

	/** Taps the photo's crunch button on home; returns where its original is kept for backup. */
	private String crunches(ActivityController<? extends Activity> home, File photo) throws Exception {
		User.taps(User.tile(home.get(), photo.getName()).findViewById(R.id.crunch_button_manual));
		servicesRun();
		waitFor(() -> count(IceBackupTable.CONTENT_URI, IceBackupTable.Columns.ORIGINAL_FILEPATH + "=?",
				photo.getPath()) == 1);
		Cursor row = home.get().getContentResolver().query(IceBackupTable.CONTENT_URI,
				new String[] { IceBackupTable.Columns.BACKUP_FILEPATH }, null, null, null);
		row.moveToFirst();
		return row.getString(0);
	}

	/** Hands the intents the app sent to OptimizationService to it, starting it with the first. */
	private void servicesRun() {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app)
				.getNextStartedService()) {
			if (OptimizationService.class.getName().equals(intent.getComponent().getClassName())) {
				if (mService == null) {
					mService = Robolectric.buildService(OptimizationService.class, intent).create();
				}
				mService.withIntent(intent).startCommand(0, ++mStartId);
			}
		}
	}

	private static int count(Uri table, String selection, String... args) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, selection, args,
				null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** Bounded polling; the main looper runs what the app's threads post to it. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 300000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			StartApp.settle();
		}
	}

	/**
	 * Shares the photo from home to the app's share screen and opens its Flickr tab; returns the
	 * share screen.
	 */
	private static ActivityController<? extends Activity> sharesOnFlickr(ActivityController<? extends Activity> home,
			String photo) throws Exception {
		ActivityController<? extends Activity> share = User.sharesFromHome(home, photo);
		User.opensTab(share.get(), "Flickr");
		return share;
	}

	/** Taps the album row of the Flickr tab; returns the album picker, its albums loaded. */
	private static ActivityController<? extends Activity> picksAlbum(ActivityController<? extends Activity> share)
			throws Exception {
		User.taps(share.get().findViewById(R.id.cs_select_album));
		return StartApp.follow(share, false);
	}

	/** Taps Post and waits for the photo to reach the server; returns what it received. */
	private static StubServer.Upload posts(ActivityController<? extends Activity> share, String photo)
			throws Exception {
		int before = StubServer.get().uploads("flickr").size();
		User.taps(User.page(share.get(), "Flickr").findViewById(R.id.cs_post));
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
