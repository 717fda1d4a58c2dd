package com.bratero.crunch.iceutil;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small formatting helpers shared by the settings and storage code.
 */
public class Utils {

    /**
     * The app's version name from its manifest, or "" when it can not be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Formats a time in milliseconds with a SimpleDateFormat pattern, e.g. "dd/MM/yyyy hh:mm:ss".
     */
    public static String getDate(long timeInMs, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(timeInMs));
    }
}
