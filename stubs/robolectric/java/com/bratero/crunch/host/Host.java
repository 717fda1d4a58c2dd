package com.bratero.crunch.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/**
 * Sets up what a phone has and Robolectric lacks, for the start command and the tests: the media
 * provider stand-in, mounted external storage as one primary volume, the app's signing certificate, a battery, the network state, an advertising-id service that cannot be bound (there is no Google Play
 * services here), and StatFs figures of the host's real disk. The native libraries are stood in by
 * the shadows listed in robolectric.properties; the network services by StubServer, which this
 * starts afresh with its data file.
 */
public final class Host {

	private static final String ADS_ID_ACTION = "com.google.android.gms.ads.identifier.service.START";

	private Host() {
	}

	/**
	 * Call once per test or start, before the app touches the media store; returns the provider.
	 */
	public static MediaProvider setUp(Application application) {
		MediaProvider provider = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		shadowOf(application).declareActionUnbindable(ADS_ID_ACTION);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A phone keeps the public folders and the app's files on one mounted primary volume, the
		// external storage directory; Robolectric puts them apart and lists no volume.
		File storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		shadowOf(application.getSystemService(android.os.storage.StorageManager.class)).addStorageVolume(
				new StorageVolumeBuilder("emulated", storage, "Internal storage", Process.myUserHandle(),
						Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
		// An installed app always has its certificate; Robolectric gives none.
		PackageInfo info = shadowOf(application.getPackageManager())
				.getInternalMutablePackageInfo(application.getPackageName());
		info.signatures = new Signature[] { new Signature(application.getPackageName().getBytes()) };
		setBattery(application, 80, BatteryManager.BATTERY_STATUS_DISCHARGING);
		// The phone keeps its network state as a sticky broadcast, which a receiver gets at once.
		application.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		File root = new File("/");
		ShadowStatFs.registerStats(root, blocks(root.getTotalSpace()), blocks(root.getFreeSpace()),
				blocks(root.getUsableSpace()));
		StubServer.start(new File("stubs/services.json"));
		return provider;
	}

	/**
	 * Adds the images and videos under the folder to the media provider; returns how many rows
	 * were added.
	 */
	public static int scanFolder(Context context, File folder) {
		Bundle result = context.getContentResolver().call(MediaStore.AUTHORITY_URI,
				MediaProvider.METHOD_SCAN, folder.getAbsolutePath(), null);
		return result.getInt(MediaProvider.KEY_COUNT);
	}

	/**
	 * Sends the sticky ACTION_BATTERY_CHANGED a phone keeps: level in percent and a
	 * BatteryManager.BATTERY_STATUS_* value.
	 */
	public static void setBattery(Context context, int level, int status) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		battery.putExtra(BatteryManager.EXTRA_STATUS, status);
		battery.putExtra(BatteryManager.EXTRA_PLUGGED,
				status == BatteryManager.BATTERY_STATUS_CHARGING ? BatteryManager.BATTERY_PLUGGED_AC : 0);
		context.sendStickyBroadcast(battery);
	}

	private static int blocks(long bytes) {
		return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
	}
}
