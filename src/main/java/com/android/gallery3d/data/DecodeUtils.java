package com.android.gallery3d.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import com.android.gallery3d.util.ThreadPool.JobContext;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.iceutil.BitmapRegionDecoderWrapper;

/**
 * Bitmap decoding for thumbnails and tiled views. Decodes read the bounds first and then sample
 * down by a power of two, so no more pixels than needed are loaded.
 */
public class DecodeUtils {
    private static final Logger logger = Logger.getLogger(DecodeUtils.class);

    /**
     * A region decoder for the file, or null when the file can't be read that way.
     */
    public static BitmapRegionDecoderWrapper createBitmapRegionDecoder(JobContext jc, String filePath,
            boolean shareable) {
        try {
            return BitmapRegionDecoderWrapper.newInstance(filePath, shareable);
        } catch (Throwable t) {
            logger.warn("createBitmapRegionDecoder: " + filePath + ": " + t);
            return null;
        }
    }

    /**
     * Decodes the image data only if both sides reach targetSize; null otherwise.
     */
    public static Bitmap decodeIfBigEnough(JobContext jc, byte[] data, Options options, int targetSize) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (jc.isCancelled()) return null;
        if (options.outWidth < targetSize || options.outHeight < targetSize) return null;
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, targetSize,
                MediaItem.TYPE_MICROTHUMBNAIL);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Decodes the file sampled down towards targetSize for the image type; null when it can't be
     * decoded or the job is cancelled.
     */
    public static Bitmap decodeThumbnail(JobContext jc, String filePath, Options options, int targetSize,
            int type) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        if (jc.isCancelled() || options.outWidth <= 0 || options.outHeight <= 0) return null;
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, targetSize, type);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        return jc.isCancelled() ? null : bitmap;
    }

    /**
     * The largest power of two that keeps the side that matters at or above targetSize: the
     * shorter side for a micro thumbnail (it is cropped to a square), the longer one otherwise.
     * For example 4000x3000 to a 200 micro thumbnail gives 8 (500x375).
     */
    static int sampleSize(int width, int height, int targetSize, int type) {
        int side = type == MediaItem.TYPE_MICROTHUMBNAIL ? Math.min(width, height) : Math.max(width, height);
        int sample = 1;
        while (side / (sample * 2) >= targetSize) {
            sample *= 2;
        }
        return sample;
    }
}
