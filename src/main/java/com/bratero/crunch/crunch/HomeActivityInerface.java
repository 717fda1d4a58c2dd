package com.bratero.crunch.crunch;

import android.app.Fragment;

/**
 * What the home screen offers the fragments and adapters it hosts. The implementor is an Activity
 * (the stream panel, the media grid and the stats fragments cast their host to this interface).
 */
public interface HomeActivityInerface {

    /**
     * Whether a details fragment shown through {@link #onShowFragment(Fragment)} is on screen.
     */
    boolean isShowingFragment();

    /**
     * Shows a details fragment over the home screen; back closes it.
     */
    void onShowFragment(Fragment fragment);

    /**
     * Name of the selected channel (tab), as reported to analytics.
     */
    String getChanelName();

    /**
     * Height in pixels of the tab bar at the bottom, which lies over the content.
     */
    int getBottomPannelHeight();

    /**
     * Height in pixels of the stream bar at the top, which lies over the content.
     */
    int getControllPanelHeight();
}
