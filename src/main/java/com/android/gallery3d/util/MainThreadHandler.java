package com.android.gallery3d.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler bound to the main looper, so that what is posted to it runs on the UI thread
 * whichever thread posts it.
 */
public class MainThreadHandler extends Handler {

    public MainThreadHandler() {
        super(Looper.getMainLooper());
    }
}
