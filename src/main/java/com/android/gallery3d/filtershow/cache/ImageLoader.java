package com.android.gallery3d.filtershow.cache;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads facts about an image without decoding its pixels.
 */
public class ImageLoader {

    /**
     * The image's size as a Rect at (0, 0), read from its header alone. A stream that does not
     * hold a decodable image gives a Rect with negative size.
     */
    public static Rect loadBitmapBounds(Context context, Uri uri) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream is = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(is, null, options);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // the bounds are read already
            }
        }
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }
}
