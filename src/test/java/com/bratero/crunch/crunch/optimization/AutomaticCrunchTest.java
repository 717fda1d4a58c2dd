package com.bratero.crunch.crunch.optimization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.bratero.crunch.User;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.host.Host;
import com.bratero.crunch.icedb.IceActionsTable;
import com.bratero.crunch.icedb.IceContentProvider;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.crunch.messaging.MessagingBroadcastReceiver.ReceivedMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Automatic crunching, driven through OptimizationService as the app drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomaticCrunchTest {

	private static final long DAY = TimeUnit.DAYS.toMillis(1);
	/** Ids given by OptimizationNotificationManager. */
	private static final int SAVINGS_NOTICE = 1;
	private static final int LOW_MEMORY_NOTICE = 100 + ReceivedMessage.LOW_MEMORY.ordinal();

	private Application mApp;
	private File mStorage;
	private File mCamera;
	private ServiceController<OptimizationService> mService;
	private int mStartId;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mStorage = Environment.getExternalStorageDirectory();
		mCamera = new File(mStorage, "DCIM/Camera");
		mCamera.mkdirs();
	}

	@Test
	public void crunchesAsConditionsAllow() throws Exception {
		File clip = video("clip.mp4", DAY, 3);
		long clipSize = clip.length();
		File staleIce = workFile(CrunchConfiguration.getJiffyICEFolder(mApp), 29 * DAY);
		File recentIce = workFile(CrunchConfiguration.getJiffyICEFolder(mApp), 27 * DAY);
		File staleIjp = workFile(CrunchConfiguration.getJiffyIJPFolder(mApp), 8 * DAY);
		File oldLog = workFile(CrunchConfiguration.getJiffyLogFolder(mApp), 4 * DAY);
		File leftVideo = workFile(CrunchConfiguration.getJiffyVideoFolder(mApp), 0);
		Host.scanFolder(mApp, mCamera);

		startService();
		// Housekeeping at start: only work files older than their folder's limit go.
		waitFor(() -> !(staleIce.exists() || staleIjp.exists() || oldLog.exists() || leftVideo.exists()));
		assertTrue(recentIce.exists());

		// The app is behind with the screen on; the user turns crunching on in automatic mode.
		send(OptimizationService.APP_GO_BACKGROUND);
		CrunchConfiguration.from(mApp).setAutomaticMode(true);
		CrunchConfiguration.from(mApp).setCrunchState(true);
		send(OptimizationService.SETTINGS_CONFIG_CHANGE);
		waitFor(() -> queued(clip));

		// Low storage: on the charger with the screen off the video fails with code 5, is
		// postponed and the user is told.
		storage(5);
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.setBattery(mApp, 80, BatteryManager.BATTERY_STATUS_CHARGING);
		waitFor(() -> level(clip) == 6 && notification(LOW_MEMORY_NOTICE) != null);

		// Space comes back: the video is queued again, but waits while the screen is on and the
		// app behind, and is crunched once the app comes to the front.
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		storage(500);
		waitForLevel(clip, 0);
		idle(30000);
		assertEquals(0, level(clip));
		assertEquals(clipSize, clip.length());
		send(OptimizationService.APP_GO_FOREGROUND);
		waitForLevel(clip, 1);
		assertTrue(clip.length() < clipSize);

		// Behind again and on battery: a photo just taken is crunched at once, an older one waits
		// for the charger, and the saving is notified.
		send(OptimizationService.APP_GO_BACKGROUND);
		Host.setBattery(mApp, 80, BatteryManager.BATTERY_STATUS_DISCHARGING);
		File older = photo("older.jpg", 2 * DAY);
		File fresh = photo("fresh.jpg", 0);
		Host.scanFolder(mApp, mCamera);
		waitForLevel(fresh, 1);
		assertEquals(0, level(older));
		Host.setBattery(mApp, 80, BatteryManager.BATTERY_STATUS_CHARGING);
		waitFor(() -> level(older) == 1 && actions(older) == 1 && notification(SAVINGS_NOTICE) != null);
		assertTrue(shadowOf(notification(SAVINGS_NOTICE)).getContentText().toString().startsWith("Crunch freed "));
		assertEquals(1, actions(clip));
		assertEquals(1, actions(fresh));
	}

	@Test
	public void videoWithoutRoomForItsTranscodeIsPostponedOnce() throws Exception {
		CrunchConfiguration.from(mApp).setAutomaticMode(true);
		CrunchConfiguration.from(mApp).setCrunchState(true);
		// A video of about 60 MB: a short clip padded with a "free" box.
		File big = video("big.mp4", DAY, 2);
		RandomAccessFile raf = new RandomAccessFile(big, "rw");
		raf.seek(raf.length());
		raf.writeInt(8 + 60 * 1024 * 1024);
		raf.writeBytes("free");
		raf.setLength(raf.length() + 60 * 1024 * 1024);
		raf.close();
		Host.scanFolder(mApp, mCamera);
		startService();
		waitFor(() -> queued(big));

		// Queued while there was room; now the volume has 117 MB free (not low, but less than the
		// video needs) and the transcode's work folder has none.
		File videoFolder = new File(CrunchConfiguration.getJiffyVideoFolder(mApp));
		videoFolder.mkdirs();
		ShadowStatFs.registerStats(mApp.getExternalFilesDir(null), 1000000, 900000, 900000);
		ShadowStatFs.registerStats(videoFolder, 1000, 0, 0);
		ShadowStatFs.registerStats(mStorage, 100000, 30000, 30000);
		Thread.sleep(2100);
		Host.setBattery(mApp, 80, BatteryManager.BATTERY_STATUS_CHARGING);

		// Jiffy fails it with INSUFFICIENT_STORAGE_SPACE: code 5, level 6, and nothing more.
		waitFor(() -> level(big) != 0);
		idle(15000);
		Thread.sleep(500);
		assertEquals(6, level(big));
		assertEquals(0, actions(big));
		assertNull(notification(LOW_MEMORY_NOTICE));
	}

	@After
	public void tearDown() throws Exception {
		// Crunching off, as the settings screen does, so the gallery observer does not outlive the
		// test (a phone would end the app's process here).
		CrunchConfiguration.from(mApp).setCrunchState(false);
		send(OptimizationService.SETTINGS_CONFIG_CHANGE);
		waitFor(() -> shadowOf(mApp.getContentResolver())
				.getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
		mService.destroy();
	}

	private void startService() {
		Intent started;
		do {
			started = shadowOf(mApp).getNextStartedService();
		} while (!OptimizationService.class.getName().equals(started.getComponent().getClassName()));
		mService = Robolectric.buildService(OptimizationService.class, started).create().startCommand(0, ++mStartId);
	}

	private void send(String action) {
		mService.withIntent(new Intent(action).setClass(mApp, OptimizationService.class)).startCommand(0, ++mStartId);
	}

	/** Sets the storage volume's free space. */
	private void storage(int megabytes) throws InterruptedException {
		int blocks = megabytes * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
		ShadowStatFs.registerStats(mStorage, blocks * 4, blocks, blocks);
		// The volumes measure free space at most every 2 s.
		Thread.sleep(2100);
	}

	private File photo(String name, long age) throws Exception {
		return aged(User.takesPhoto(new File(mCamera, name), "2048x1536"), age);
	}

	private File video(String name, long age, int seconds) throws Exception {
		return aged(User.filmsVideo(new File(mCamera, name), seconds), age);
	}

	private static File aged(File file, long age) {
		file.setLastModified(System.currentTimeMillis() - age);
		return file;
	}

	private static File workFile(String folder, long age) throws Exception {
		File file = new File(folder, "work" + age);
		file.getParentFile().mkdirs();
		file.createNewFile();
		file.setLastModified(System.currentTimeMillis() - age);
		return file;
	}

	private int level(File file) {
		Cursor cursor = mApp.getContentResolver().query(IceContentProvider.ICE_FILES_CONTENT_URI,
				new String[] { "IceFiles_OptimizationLevel" }, "IceFiles_OriginalFilePath=?",
				new String[] { file.getPath() }, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) & 0xFFFF : -1;
		} finally {
			cursor.close();
		}
	}

	private boolean queued(File file) {
		IceFile iceFile = IceManager.from(mApp).getIceFile(file.getPath());
		return iceFile != null && iceFile.isProcessin();
	}

	private int actions(File file) {
		Cursor cursor = mApp.getContentResolver().query(IceActionsTable.CONTENT_URI, null,
				IceActionsTable.IceActionColumns.FILE_PATH + "=?", new String[] { file.getPath() }, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(id);
	}

	private void waitForLevel(File file, int level) throws Exception {
		waitFor(() -> level(file) == level);
	}

	/** Runs the main looper and lets the app's clock move on until the condition holds (120 s at most). */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 120000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			idle(1000);
			Thread.sleep(100);
		}
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}
}
