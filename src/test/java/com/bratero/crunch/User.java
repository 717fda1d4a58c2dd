package com.bratero.crunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.gallery3d.data.MediaItem;
import com.bratero.crunch.crunch.HomeActivity;
import com.bratero.crunch.crunchshare.CSBaseFragment;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.iceservice.CrunchShareBroadcastReceiver;
import com.bratero.crunch.iceshare.BrateroGalleryService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the tests do as the phone's user: put media on the phone (the start command's samples:
 * Camera with beach, city, forest and clip.mp4; Family with garden and party), start the app from
 * the launcher, and touch its views.
 */
public final class User {

	private User() {
	}

	/**
	 * Puts the sample media on the phone and scans them into its media store; returns the app.
	 */
	public static Application putsSampleMedia() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StartApp.putMedia(app, StartApp.makeSamples(new File(app.getCacheDir(), "samples")));
		return app;
	}

	/**
	 * Puts the sample media on the phone and starts the app from the launcher, past the first
	 * start's steps; returns the home screen.
	 */
	public static HomeActivity startsHome() throws Exception {
		return (HomeActivity) StartApp.launch(putsSampleMedia()).get();
	}

	/** A finger tap on the view, confirmed as single once the double-tap time has passed. */
	public static void taps(View view) throws Exception {
		long down = SystemClock.uptimeMillis();
		touch(view, down, MotionEvent.ACTION_DOWN);
		touch(view, down, MotionEvent.ACTION_UP);
		waits(ViewConfiguration.getDoubleTapTimeout() + 100);
	}

	/** A finger held on the view past the long-press time, then lifted. */
	public static void longPresses(View view) throws Exception {
		long down = SystemClock.uptimeMillis();
		touch(view, down, MotionEvent.ACTION_DOWN);
		waits(2 * ViewConfiguration.getLongPressTimeout());
		touch(view, down, MotionEvent.ACTION_UP);
		StartApp.settle();
	}

	/** A finger held on one view past the long-press time, moved onto the other and lifted there. */
	public static void drags(View from, View to) throws Exception {
		long down = SystemClock.uptimeMillis();
		touch(from, down, MotionEvent.ACTION_DOWN);
		waits(2 * ViewConfiguration.getLongPressTimeout());
		touch(to, down, MotionEvent.ACTION_MOVE);
		touch(to, down, MotionEvent.ACTION_UP);
		StartApp.settle();
	}

	/** Lets the time pass, running what falls due, and waits for the background work. */
	public static void waits(long millis) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		StartApp.settle();
	}

	/** The shown TextView under root with this text, or null. */
	public static TextView find(View root, String text) {
		if (!root.isShown()) {
			return null;
		}
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The tile of the media file of this name in home's grid; its share button carries its item. */
	public static View tile(Activity home, String name) {
		ViewGroup grid = (ViewGroup) home.findViewById(R.id.crunch_photo_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View tile = grid.getChildAt(i);
			if (((MediaItem) tile.findViewById(R.id.crunch_button_share).getTag()).getFilePath().endsWith("/" + name)) {
				return tile;
			}
		}
		throw new AssertionError("no tile for " + name);
	}

	/**
	 * Taps the share button of the file's tile on home and, in the popup, the app's own target;
	 * returns the share screen that opens, the app's upload service running.
	 */
	public static ActivityController<? extends Activity> sharesFromHome(ActivityController<? extends Activity> home,
			String name) throws Exception {
		uploadServiceRuns();
		taps(tile(home.get(), name).findViewById(R.id.crunch_button_share));
		ListView targets = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.crunch_share_list);
		taps(find(targets, home.get().getString(R.string.app_name)));
		return StartApp.follow(home, false);
	}

	/** The started screen, finished, hands its result back to the one under it, which comes back. */
	public static void returns(ActivityController<? extends Activity> parent,
			ActivityController<? extends Activity> started) throws Exception {
		assertTrue(started.get().isFinishing());
		started.pause().stop().destroy();
		shadowOf(parent.get()).receiveResult(started.getIntent(), shadowOf(started.get()).getResultCode(),
				shadowOf(started.get()).getResultIntent());
		parent.restart().resume().visible();
		StartApp.settle();
	}

	/**
	 * Shares with the intent as the phone's share sheet does for another app; returns the share
	 * screen, the app's upload service running.
	 */
	public static ActivityController<? extends Activity> sharesWith(Intent send) throws Exception {
		uploadServiceRuns();
		ActivityController<? extends Activity> share = StartApp.start(send);
		StartApp.settle();
		return share;
	}

	/**
	 * The upload service that the app starts and Robolectric does not create: created once, when
	 * its share receiver is not yet registered.
	 */
	private static void uploadServiceRuns() {
		for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (receiver.broadcastReceiver instanceof CrunchShareBroadcastReceiver) {
				return;
			}
		}
		Robolectric.buildService(BrateroGalleryService.class).create();
	}

	/**
	 * Taps the share screen's tab of the service ("Facebook", "Twitter", "Flickr"); returns its
	 * page once the pager has slid to it.
	 */
	public static View opensTab(Activity share, String service) throws Exception {
		taps(find(share.getWindow().getDecorView(), service));
		// A phone draws frames while the pager scrolls to the tab's page; Robolectric draws none.
		View decor = share.getWindow().getDecorView();
		Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 3; i++) {
			waits(300);
			decor.draw(frame);
		}
		return page(share, service);
	}

	/**
	 * Opens the share screen's tab of the service and connects there, signing in through the
	 * stand-ins as a user who allows the app; returns the tab's page.
	 */
	public static View connects(ActivityController<? extends Activity> share, String service) throws Exception {
		taps(opensTab(share.get(), service).findViewById(R.id.cs_authButton));
		return page(StartApp.follow(share, false).get(), service);
	}

	/** The share screen's page of the service, whose views have the same ids as the others'. */
	public static View page(Activity share, String service) {
		for (Fragment page : ((FragmentActivity) share).getSupportFragmentManager().getFragments()) {
			if (page instanceof CSBaseFragment && service.equals(((CSBaseFragment) page).getServiseName())) {
				return page.getView();
			}
		}
		throw new AssertionError("no " + service + " tab");
	}

	/** The media store's Uri of the photo or video of this file name, as the phone's gallery shares it. */
	public static Uri uriOf(String name) {
		for (Uri table : new Uri[] { MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI }) {
			try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(table,
					new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.DATA + " LIKE ?",
					new String[] { "%/" + name }, null)) {
				if (row.moveToFirst()) {
					return ContentUris.withAppendedId(table, row.getLong(0));
				}
			}
		}
		throw new AssertionError("not in the media store: " + name);
	}

	/** The phone's network: Wi-Fi off, and mobile data on or off. */
	public static void online(boolean online) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo.DetailedState state = online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				state, ConnectivityManager.TYPE_MOBILE, 0, true, online));
	}

	/** Installs an app whose activity takes shared text; returns the activity. */
	public static ComponentName installsTextApp(String packageName, String activity) throws Exception {
		ComponentName app = new ComponentName(packageName, activity);
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(app);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("text/plain");
		packages.addIntentFilterForActivity(app, send);
		return app;
	}

	/** Touches the window of the view at the view's centre, as a finger on the screen does. */
	private static void touch(View view, long downTime, int action) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
				at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
		view.getRootView().dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A camera photo of the size ("WxH"), as JPEG, in the file; returns the file. */
	public static File takesPhoto(File file, String size) throws Exception {
		ffmpeg("-f", "lavfi", "-i", "testsrc2=size=" + size, "-vf", "noise=alls=20", "-frames:v", "1",
				"-q:v", "2", file.getPath());
		return file;
	}

	/** H.264 + AAC, 640x480 at 30 fps and about 4 Mbit/s, in the file; returns the file. */
	public static File filmsVideo(File file, int seconds) throws Exception {
		ffmpeg("-f", "lavfi", "-i", "testsrc2=size=640x480:rate=30", "-f", "lavfi", "-i",
				"sine=frequency=440:sample_rate=44100", "-t", String.valueOf(seconds),
				"-vf", "noise=alls=20:allf=t", "-pix_fmt", "yuv420p", "-c:v", "libx264", "-preset", "ultrafast",
				"-b:v", "4M", "-c:a", "aac", "-b:a", "128k", file.getPath());
		return file;
	}

	/** Runs Debian's ffmpeg quietly; the test fails unless it succeeds. */
	public static void ffmpeg(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("/usr/bin/ffmpeg", "-y", "-v", "error"));
		command.addAll(Arrays.asList(args));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}
}
