package com.bratero.crunch.host;

import android.graphics.Bitmap;

import com.bratero.crunch.app.GalleryAppImpl;
import com.bratero.crunch.crunch.categorypanel.ChanelManager;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunch.storage.SafManager;
import com.bratero.crunch.crunchuploadclients.flickr.FlickrSession;
import com.bratero.crunch.crunchuploadclients.twitter.TwitterSession;
import com.bratero.crunch.iceshare.ActivityChooserModel;
import com.bratero.crunch.widget.CrunchFilterDialog;
import com.facebook.FacebookSdk;

import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The app's own application class, with the phone that hosts it set up first (Host.setUp), as a
 * phone is there before any app starts. robolectric.properties names it for the start command and
 * the tests.
 */
public class HostApplication extends GalleryAppImpl {

	@Override
	public void onCreate() {
		// Each start is a new process: the singletons of an app that ran before in this JVM
		// (streams of the channels, share targets, SAF grants and settings of the old
		// application) are gone.
		ReflectionHelpers.setStaticField(ChanelManager.class, "mManager", null);
		ReflectionHelpers.setStaticField(SafManager.class, "instance", null);
		ReflectionHelpers.setStaticField(CrunchConfiguration.class, "mInstance", null);
		ReflectionHelpers.<Map<?, ?>>getStaticField(ActivityChooserModel.class, "sModels").clear();
		CrunchFilterDialog.result = 0;
		CrunchFilterDialog.resultChecked = 0;
		// Nor do the services' sessions: the Facebook SDK initialises again for this application.
		ReflectionHelpers.setStaticField(TwitterSession.class, "instance", null);
		ReflectionHelpers.setStaticField(FlickrSession.class, "instance", null);
		ReflectionHelpers.setStaticField(FacebookSdk.class, "sdkInitialized", false);
		for (String manager : new String[] { "com.facebook.AccessTokenManager", "com.facebook.ProfileManager" }) {
			ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClassLoader(), manager), "instance", null);
		}
		Host.setUp(this);
		// Robolectric's native graphics look up their JNI classes (java.nio's buffers among them)
		// on the first thread that needs them; on one of the app's worker threads the lookup fails
		// and the JVM aborts. This first call, on the main thread, does it before the app starts.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		super.onCreate();
	}
}
