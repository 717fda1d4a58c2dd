package com.bratero.crunch.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stands in for Robolectric's own TabHost shadow, which keeps tabs in a list of its own and looks
 * the tab widget up in the activity only, so a TabHost inflated in a fragment's view has no widget
 * and no tab views. With these shadows, which implement nothing, the phone's own TabHost code runs.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	/** The same for the tab specs, whose own shadow keeps the indicator from the real tab. */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
