package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporter, which no registry serves. It reports nothing:
 * keys and exceptions go to logcat only.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void start(Context context) {
        Log.i(TAG, "start " + context.getPackageName());
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setBool(String key, boolean value) {
        Log.d(TAG, key + "=" + value);
    }

    public static void setInt(String key, int value) {
        Log.d(TAG, key + "=" + value);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }
}
