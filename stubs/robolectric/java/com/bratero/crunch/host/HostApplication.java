package com.bratero.crunch.host;

import com.bratero.crunch.app.GalleryAppImpl;

/**
 * The app's own application class, with the phone that hosts it set up first (Host.setUp), as a
 * phone is there before any app starts. robolectric.properties names it for the start command and
 * the tests.
 */
public class HostApplication extends GalleryAppImpl {

	@Override
	public void onCreate() {
		Host.setUp(this);
		super.onCreate();
	}
}
