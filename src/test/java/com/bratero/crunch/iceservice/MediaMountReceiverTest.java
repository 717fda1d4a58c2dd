package com.bratero.crunch.iceservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunch.optimization.OptimizationService;
import com.bratero.crunch.crunch.storage.SafManager;
import com.bratero.crunch.crunch.storage.StorageManager;
import com.bratero.crunch.messaging.MessagingBroadcastReceiver.ReceivedMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/**
 * Mounting and ejecting an SD card refreshes the volumes, the card's access grant and the
 * low-memory notice (MediaMountReceiver, registered by OptimizationService).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaMountReceiverTest {

	/** The id OptimizationNotificationManager gives the low-memory notice. */
	private static final int LOW_MEMORY_NOTIFICATION = 100 + ReceivedMessage.LOW_MEMORY.ordinal();

	@Test
	public void mountAndEjectRefreshVolumesGrantsAndTheLowMemoryNotice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		android.os.storage.StorageManager system = app.getSystemService(android.os.storage.StorageManager.class);
		ShadowStorageManager volumes = shadowOf(system);
		StorageVolume primary = system.getStorageVolumes().get(0);
		File card = RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard1").toFile();
		String onCard = new File(card, "DCIM/a.jpg").getPath();
		// 5 MB left on the phone, 8 GB on the card.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2560, 1280, 1280);
		ShadowStatFs.registerStats(card, 4194304, 2097152, 2097152);

		// Crunching runs in automatic mode and finds the storage low.
		CrunchConfiguration.from(app).setAutomaticMode(true);
		CrunchConfiguration.from(app).setCrunchState(true);
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!OptimizationService.class.getName().equals(started.getComponent().getClassName()));
		ServiceController<OptimizationService> service = Robolectric.buildService(OptimizationService.class, started)
				.create().startCommand(0, 1);
		long deadline = System.currentTimeMillis() + 30000;
		while (notification(app) == null) {
			assertTrue("no low-memory notice", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The user gave the app access to the card earlier.
		SafManager saf = SafManager.from(app);
		saf.onSAFDialogResult(new Intent()
				.setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-ABCD:"))
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		assertFalse(saf.canWriteUsingSaf(onCard));

		// The card is mounted: it becomes a volume, its grant applies, the notice goes.
		volumes.addStorageVolume(new StorageVolumeBuilder("public:1234-ABCD", card, "SD card",
				Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid("1234-ABCD").build());
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(card.getPath(), StorageManager.from(app).matchVolume(onCard).getRootPath());
		assertEquals("1234-ABCD", StorageManager.from(app).matchVolume(onCard).getUuid());
		assertTrue(saf.canWriteUsingSaf(onCard));
		assertNull(notification(app));
		// The receiver checks the space again 5 s later; let that end within this test.
		Thread.sleep(5500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification(app));

		// The card is ejected: the volume and the use of its grant are gone.
		volumes.resetStorageVolumeList();
		volumes.addStorageVolume(primary);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(card)));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(StorageManager.from(app).matchVolume(onCard));
		assertFalse(saf.canWriteUsingSaf(onCard));
		service.destroy();
	}

	private static android.app.Notification notification(Context context) {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(LOW_MEMORY_NOTIFICATION);
	}
}
