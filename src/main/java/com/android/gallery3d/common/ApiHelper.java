package com.android.gallery3d.common;

import android.os.Build;

/**
 * What the running platform offers, from its API level.
 */
public class ApiHelper {

    /** AlertDialog.Builder.setIconAttribute exists from API 11. */
    public static final boolean HAS_SET_ICON_ATTRIBUTE =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    /** MediaStore.MediaColumns.WIDTH and HEIGHT exist from API 16. */
    public static final boolean HAS_MEDIA_COLUMNS_WIDTH_AND_HEIGHT =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    /** From API 19 apps may not write to secondary external storage (removable SD cards). */
    public static final boolean CANT_WRITE_TO_SDCARD =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
}
