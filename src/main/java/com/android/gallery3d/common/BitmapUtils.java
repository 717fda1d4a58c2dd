package com.android.gallery3d.common;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.bratero.crunch.crashlitics.Logger;

/**
 * Bitmap helpers for the media items.
 */
public class BitmapUtils {

    private static final Logger logger = Logger.getLogger(BitmapUtils.class);

    /**
     * BitmapRegionDecoder reads JPEG, PNG and WebP.
     */
    public static boolean isSupportedByRegionDecoder(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        mimeType = mimeType.toLowerCase();
        return mimeType.equals("image/jpeg") || mimeType.equals("image/png") || mimeType.equals("image/webp");
    }

    /**
     * Only JPEG carries the rotation in its EXIF orientation tag.
     */
    public static boolean isRotationSupported(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        return mimeType.toLowerCase().equals("image/jpeg");
    }

    /**
     * A frame of the video as a bitmap, or null when the file can't be read.
     */
    public static Bitmap createVideoThumbnail(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            return retriever.getFrameAtTime(-1);
        } catch (RuntimeException e) {
            logger.warn("createVideoThumbnail: cannot read " + filePath + ": " + e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }
}
