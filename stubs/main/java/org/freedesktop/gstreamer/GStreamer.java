package org.freedesktop.gstreamer;

import android.content.Context;

/**
 * Stand-in for the GStreamer Android SDK's entry class, which no registry serves. The video
 * transcoder's host stand-in does its work without GStreamer, so there is nothing to set up.
 */
public class GStreamer {

    public static void init(Context context) throws Exception {
    }
}
