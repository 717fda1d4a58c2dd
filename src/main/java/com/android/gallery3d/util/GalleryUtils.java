package com.android.gallery3d.util;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateUtils;

/**
 * Small helpers shared by the media items and the app start.
 */
public class GalleryUtils {

    /**
     * The thread that draws the screen (the main thread), recorded by {@link #initialize}.
     */
    private static volatile Thread sRenderThread;

    /**
     * Called once at application start.
     */
    public static void initialize(Context context) {
        sRenderThread = context.getMainLooper().getThread();
    }

    /**
     * True when there is no mounted external storage to read or write media on.
     */
    public static boolean isExternalStorrageNotAvaible(Context context) {
        return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * (0, 0) is what the media database stores for a picture without a location, so it counts
     * as no location, as do values out of range.
     */
    public static boolean isValidLocation(double latitude, double longitude) {
        if (latitude == 0d && longitude == 0d) {
            return false;
        }
        return Math.abs(latitude) <= 90d && Math.abs(longitude) <= 180d;
    }

    /**
     * Disk and database work (delete, rotate) must not run on the thread that draws the screen.
     */
    public static void assertNotInRenderThread() {
        if (Thread.currentThread() == sRenderThread) {
            throw new AssertionError("Should not do this in render thread");
        }
    }

    /**
     * A duration in seconds as "MM:SS", or "H:MM:SS" from one hour on, e.g. 65 gives "01:05".
     */
    public static String formatDuration(Context context, int duration) {
        return DateUtils.formatElapsedTime(duration);
    }
}
