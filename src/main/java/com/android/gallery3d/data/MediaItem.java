package com.android.gallery3d.data;

import android.graphics.Bitmap;

import com.android.gallery3d.util.ThreadPool;
import com.bratero.crunch.crunch.optimization.ModifyException;
import com.bratero.crunch.iceutil.BitmapRegionDecoderWrapper;

/**
 * A single photo or video. The defaults here serve items that are not local files (UriImage):
 * unknown size and dates, nothing to move or optimize; LocalMediaItem overrides them.
 */
public abstract class MediaItem extends MediaObject {
    /** Image type for a viewer page; the longer side fits the target size. */
    public static final int TYPE_THUMBNAIL = 1;
    /** Image type for a grid tile; a centred square of the target size. */
    public static final int TYPE_MICROTHUMBNAIL = 2;

    private static final int THUMBNAIL_TARGET_SIZE = 640;
    private static final int MICROTHUMBNAIL_TARGET_SIZE = 200;

    public MediaItem(Path path, long version) {
        super(path, version);
    }

    public static int getTargetSize(int type) {
        switch (type) {
            case TYPE_THUMBNAIL:
                return THUMBNAIL_TARGET_SIZE;
            case TYPE_MICROTHUMBNAIL:
                return MICROTHUMBNAIL_TARGET_SIZE;
            default:
                throw new IllegalArgumentException("invalid image type: " + type);
        }
    }

    public abstract ThreadPool.Job<Bitmap> requestImage(int type);

    public ThreadPool.Job<BitmapRegionDecoderWrapper> requestLargeImage() {
        throw new UnsupportedOperationException();
    }

    public abstract String getMimeType();

    public abstract long getSize();

    public int getRotation() {
        return 0;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public String getFilePath() {
        return null;
    }

    public String getFileName() {
        return null;
    }

    /**
     * Moves the item into the bucket; bucketId 0 asks for a new folder named bucketName.
     */
    public void moveTo(BucketHelper.BucketEntry destBucket) throws ModifyException {
        throw new ModifyException();
    }

    public void updateLastTimeViewed(long timeInMs) {
    }

    public void optimize() {
    }

    public void cancelOptimization() {
    }

    public boolean isOnSDcard() {
        return false;
    }

    public boolean isOptimized() {
        return false;
    }

    public int getOptimizationLevel() {
        return 0;
    }

    public boolean isCrunching() {
        return false;
    }

    public boolean isInQueue() {
        return false;
    }

    public boolean isCloudShared() {
        return false;
    }
}
