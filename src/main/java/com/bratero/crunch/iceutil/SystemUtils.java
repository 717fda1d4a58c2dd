package com.bratero.crunch.iceutil;

import android.os.Build;

import java.io.File;

/**
 * Facts about the device and its system, for the start-up log.
 */
public class SystemUtils {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su"};

    /**
     * True when the system was built with test keys or an su binary is present.
     */
    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Android API level, e.g. 22.
     */
    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The kernel version, e.g. "3.4.0-perf".
     */
    public static String getOsVersion() {
        return System.getProperty("os.version");
    }
}
