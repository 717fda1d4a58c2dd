package com.android.gallery3d.util;

import android.content.Context;

/**
 * Usage statistics of the gallery screens. The app's own analytics go through MixpanelHelper
 * and FlurryHelper, which set themselves up when they are first used.
 */
public class UsageStatistics {

    /**
     * Called once at application start. Nothing is collected here beyond what the analytics
     * helpers send, so there is nothing to set up.
     */
    public static void initialize(Context context) {
    }
}
