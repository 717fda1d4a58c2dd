/*
 * Runs OptimizationService by hand through a Robolectric ServiceController, with crunching on,
 * manual mode and backup off. Each test makes media in the camera folder and gets its gallery
 * MediaItem from item(). It then calls optimize or cancelOptimization, and deliverStartedService
 * passes the start intent that call recorded to the service through startCommand. waitFor idles
 * the main looper until the ice-file record reaches LIGHT and has stopped processing. The tests
 * then check the replaced file, the content-provider rows, and the notifications and toasts.
 * deliver raises the shared mStartId, so each command gets a new start id.
 */
package com.bratero.crunch.crunch.optimization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.gallery3d.data.DataManager;
import com.android.gallery3d.data.MediaItem;
import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.host.Host;
import com.bratero.crunch.icedb.IceActionsTable.IceActionColumns;
import com.bratero.crunch.icedb.IceActionsTable;
import com.bratero.crunch.icedb.IceBackupTable;
import com.bratero.crunch.icedb.IceContentProvider;
import com.bratero.crunch.icedb.IceFilesTable;
import com.bratero.crunch.icedb.IceManualTable;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.crunch.icemanagement.IceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * A photo or video crunched by hand from its tile (MediaItem.optimize, which
 * starts OptimizationService with OptimizeAction), and a waiting request cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualCrunchTest {

	private Application mApp;
	/**
	 * Built in setUp and destroyed in tearDown, so each test gets its own service; every intent
	 * reaches it through deliver.
	 */
	private ServiceController<OptimizationService> mService;
	/**
	 * DCIM/Camera under external storage; all test media is written here, and item() scans this
	 * folder.
	 */
	private File mCamera;
	/**
	 * Raised before each startCommand, so the first delivery gets start id 1 and each later one
	 * the next id.
	 */
	private int mStartId;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		CrunchConfiguration configuration = CrunchConfiguration.from(mApp);
		configuration.setCrunchState(true);
		configuration.setAutomaticMode(false);
		configuration.setAutobackupState(false);
		// the services the app started at its start
		while (shadowOf(mApp).getNextStartedService() != null) {
		}
		// The loop above empties the started-service queue, so deliverStartedService reads only
		// intents that optimize and cancelOptimization record; create() runs no command.
		mService = Robolectric.buildService(OptimizationService.class).create();
		mCamera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		mCamera.mkdirs();
	}

	@After
	public void tearDown() {
		// Ends the service's lifecycle so nothing carries over to the next test.
		mService.destroy();
	}

	@Test
	public void photoIsReplacedByItsLightJpegAndItsOriginalKeptForBackup() throws Exception {
		// Backup is on only in this test, which the IceBackup and awaiting-backup assertions below
		// rely on.
		CrunchConfiguration.from(mApp).setAutobackupState(true);
		// Reports the app as in the background; this test expects a notification, while the video
		// test reports foreground and waits for a toast instead.
		deliver(new Intent(OptimizationService.APP_GO_BACKGROUND));
		File photo = makePhoto("photo.jpg");
		// Read before optimizing, because the light file replaces the original at the same path.
		long originalSize = photo.length();
		String path = photo.getPath();

		// optimize only records a service start on the shadow app; the next line runs it, and
		// waitForLight blocks until the work has finished.
		item(photo).optimize();
		deliverStartedService();
		IceFile iceFile = waitForLight(path);

		// the light JPEG took the original's place: smaller, scaled, not turned, the EXIF kept
		assertTrue(photo.length() < originalSize);
		BufferedImage light = ImageIO.read(photo);
		// The 2816x2112 photo from makePhoto, scaled to 1920 wide at 4:3, gives 1920 * 2112 / 2816
		// = 1440 high.
		assertEquals(1920, light.getWidth());
		assertEquals(1440, light.getHeight());
		ExifInterface exif = new ExifInterface(path);
		// The orientation tag is still ROTATE_90 and width still exceeds height, so the pixels
		// were scaled but not rotated.
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		assertEquals("Crunch", exif.getAttribute(ExifInterface.TAG_MAKE));
		// The .iCe file must exist and be non-empty; its length is subtracted from the saving
		// below.
		File ice = new File(iceFile.getAggressiveFilepath());
		assertTrue(ice.getName().endsWith(".iCe") && ice.length() > 0);

		// the original waits for the backup, with its media row and its IceBackup row
		String backupPath = query(IceBackupTable.CONTENT_URI, IceBackupTable.Columns.ORIGINAL_FILEPATH, path,
				IceBackupTable.Columns.BACKUP_FILEPATH).getString(0);
		// The path is the failure message, so a wrong location shows where the original went.
		assertTrue(backupPath, backupPath.contains("/awaiting backup/"));
		assertEquals(originalSize, new File(backupPath).length());
		// The media-store row of the kept original still reports the original's size.
		assertEquals(originalSize, query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.MediaColumns.DATA, backupPath, MediaStore.MediaColumns.SIZE).getLong(0));

		// the saving: ice-file record, media rows, optimization action; a notification, the app being behind
		long saved = originalSize - photo.length() - ice.length();
		// Saving = original minus light JPEG minus .iCe file; for example, 3,000,000 - 800,000 -
		// 200,000 = 2,000,000 bytes.
		assertSaving(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, saved);
		Cursor media = query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA, path,
				MediaStore.MediaColumns.WIDTH);
		// The image row's width is updated to the light file's 1920.
		assertEquals(1920, media.getInt(0));
		// The expected text comes from the same getCrunchedText call, so the check does not depend
		// on the string's wording.
		final String text = new OptimizationNotificationManager(mApp).getCrunchedText(saved);
		final NotificationManager notifications =
				(NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polled, because the notification is posted once the service's threads finish; matched on
		// EXTRA_TEXT.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Notification notification : shadowOf(notifications).getAllNotifications()) {
					if (text.equals(notification.extras.getString(Notification.EXTRA_TEXT))) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void videoIsReplacedBySmallerMp4() throws Exception {
		deliver(new Intent(OptimizationService.APP_GO_FOREGROUND));
		File video = User.filmsVideo(new File(mCamera, "clip.mp4"), 4);
		long originalSize = video.length();

		item(video).optimize();
		deliverStartedService();
		waitForLight(video.getPath());

		// The file must still exist and be smaller than before.
		assertTrue(video.length() > 0 && video.length() < originalSize);
		// Decodes the whole replaced file to ffmpeg's null output, so the MP4 must be readable end
		// to end.
		User.ffmpeg("-i", video.getPath(), "-f", "null", "-");
		// No .iCe file is counted for video: the saving is the size difference alone.
		long saved = originalSize - video.length();
		assertSaving(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, saved);
		waitForToast(new OptimizationNotificationManager(mApp).getCrunchedText(saved));
	}

	@Test
	public void waitingRequestIsCancelledButNotTheRunningOne() throws Exception {
		File first = makePhoto("first.jpg");
		File second = makePhoto("second.jpg");
		// Kept to prove later that the cancelled photo was never rewritten.
		long secondSize = second.length();
		MediaItem firstItem = item(first);
		MediaItem secondItem = item(second);

		// The first request is delivered first and starts running; the second is queued behind it.
		// The second is cancelled while waiting, and the first is cancelled while running.
		firstItem.optimize();
		deliverStartedService();
		secondItem.optimize();
		deliverStartedService();
		secondItem.cancelOptimization();
		deliverStartedService();
		firstItem.cancelOptimization();
		deliverStartedService();

		// the queued one is removed with its toast; the running one goes on
		waitForLight(first.getPath());
		assertTrue(ShadowToast.showedToast(mApp.getString(R.string.added_to_queueu)));
		assertTrue(ShadowToast.showedToast(mApp.getString(R.string.removed_photo_from_queue)));
		// Exactly two toasts in all, so no third toast is shown.
		assertEquals(2, ShadowToast.shownToastCount());
		IceFile waiting = IceManager.from(mApp).getIceFile(second.getPath());
		assertEquals(IceFile.OptimizationLevel.NON_OPTIMIZED, waiting.getOptimizationLevel());
		// The cancelled record is neither queued nor processing and stays NON_OPTIMIZED.
		assertFalse(waiting.isInQueue() || waiting.isProcessin());
		assertEquals(secondSize, second.length());
		// no request is left in the manual queue's store
		assertEquals(0, mApp.getContentResolver().query(IceManualTable.CONTENT_URI, null, null, null, null)
				.getCount());
	}

	/** The ice-file record (level LIGHT), the media row and the optimization action hold the saving. */
	private void assertSaving(Uri table, File file, long saved) {
		String path = file.getPath();
		// A zero or negative saving fails here, before any column is compared.
		assertTrue(saved > 0);
		// Columns come back in projection order: index 0 is the level and index 1 the vacated
		// size.
		Cursor record = query(IceContentProvider.ICE_FILES_CONTENT_URI, IceFilesTable.Columns.ORIGINAL_FILE_PATH,
				path, IceFilesTable.Columns.OPTIMIZATION_LEVEL, IceFilesTable.Columns.VACATEDL_SIZE);
		// the level's high bits hold the version of the transcoder that set it
		assertEquals(IceFile.OptimizationLevel.LIGHT, record.getInt(0) & 0xFFFF);
		assertEquals(saved, record.getLong(1));
		// The media row's SIZE must match the file's current length, not the original's.
		assertEquals(file.length(),
				query(table, MediaStore.MediaColumns.DATA, path, MediaStore.MediaColumns.SIZE).getLong(0));
		Cursor action = query(IceActionsTable.CONTENT_URI, IceActionColumns.FILE_PATH, path, IceActionColumns.TYPE,
				IceActionColumns.VOCATED_SIZE);
		// The action row for the path has the optimization type and the same vacated size.
		assertEquals(IceManager.ICE_ACTION_OPTIMIZATION, action.getInt(0));
		assertEquals(saved, action.getLong(1));
	}

	private MediaItem item(File file) {
		// The scan puts the file into the media store; DataManager then resolves its file URI to a
		// gallery path, and assertNotNull fails if that gave no item.
		Host.scanFolder(mApp, file.getParentFile());
		DataManager dataManager = DataManager.from(mApp);
		MediaItem item = (MediaItem) dataManager.getMediaObject(
				dataManager.findPathByUri(Uri.fromFile(file), null));
		assertNotNull(item);
		return item;
	}

	private void deliver(Intent intent) {
		// Calls onStartCommand synchronously on the test thread, with flags 0 and the next start
		// id.
		mService.withIntent(intent).startCommand(0, ++mStartId);
	}

	private void deliverStartedService() {
		// Takes the oldest recorded start; if none was recorded, intent is null and the line after
		// it throws.
		Intent intent = shadowOf(mApp).getNextStartedService();
		assertEquals(OptimizationService.class.getName(), intent.getComponent().getClassName());
		deliver(intent);
	}

	private static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// ShadowToast records every toast shown, so this stays true once the text has
				// appeared.
				return ShadowToast.showedToast(text);
			}
		});
	}

	private IceFile waitForLight(final String path) throws Exception {
		final IceManager iceManager = IceManager.from(mApp);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				IceFile iceFile = iceManager.getIceFile(path);
				// Both must hold before the wait ends. The record is read again after waiting, so
				// the caller gets its final state.
				return iceFile.getOptimizationLevel() == IceFile.OptimizationLevel.LIGHT && !iceFile.isProcessin();
			}
		});
		return iceManager.getIceFile(path);
	}

	/** Bounded polling; the main looper runs what the service's threads post to it. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Two-minute limit. Each round checks the deadline, runs what was posted to the main
		// looper, then sleeps 50 ms so worker threads can progress.
		long deadline = System.currentTimeMillis() + 120000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Runs anything the last step posted before the caller's assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Cursor query(Uri uri, String column, String value, String... projection) {
		ContentResolver resolver = mApp.getContentResolver();
		// The value is bound to the "?" placeholder. The cursor is left on the first row, and the
		// failure message names the URI and the value.
		Cursor cursor = resolver.query(uri, projection, column + "=?", new String[] { value }, null);
		assertTrue(uri + " " + value, cursor.moveToFirst());
		return cursor;
	}

	/** A 6 MP camera photo, taken turned by 90 degrees. */
	private File makePhoto(String name) throws Exception {
		// The EXIF orientation and make written below are what the photo test checks on the light
		// file.
		File photo = User.takesPhoto(new File(mCamera, name), "2816x2112");
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.setAttribute(ExifInterface.TAG_MAKE, "Crunch");
		// Rewrites the file, so sizes must be read only after makePhoto returns.
		exif.saveAttributes();
		return photo;
	}
}
