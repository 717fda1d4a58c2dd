package com.android.gallery3d.picasasource;

import android.content.Context;

/**
 * The media source for pictures of an online Picasa account. This app shows only the media on
 * the device, so it has no such source.
 */
public class PicasaSource {

    /**
     * Called once at application start. With no online source there is nothing to register.
     */
    public static void initialize(Context context) {
    }
}
