package com.android.gallery3d.data;

import android.database.Cursor;

import com.android.gallery3d.util.GalleryUtils;
import com.android.gallery3d.util.UpdateHelper;
import com.bratero.crunch.crunch.storage.SafManager;
import com.bratero.crunch.crunch.storage.StorageManager;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.crunch.icemanagement.IceManager;

import java.text.DateFormat;
import java.util.Date;

/**
 * A photo or video of the media store. Its columns come from a cursor row; its optimization,
 * manual-crunch and cloud state come from the item's ice record.
 */
public abstract class LocalMediaItem extends MediaItem {
    public int id;
    public String caption;
    public String mimeType;
    public long fileSize;
    public double latitude;
    public double longitude;
    public long dateTakenInMs;
    public long dateAddedInSec;
    public long dateModifiedInSec;
    public String filePath;
    public int bucketId;
    public int width;
    public int height;

    /** The file's own modification time in ms. */
    public long mDateModified;
    public long mLastTimeViewed;
    public int mOptimizationLevel;
    public boolean mIsOptimized;
    public boolean isCrunching;
    public boolean isInQueue;
    public boolean mIsCloudShared;

    public LocalMediaItem(Path path, long version) {
        super(path, version);
    }

    /**
     * Reads the row the cursor is on; true if any tracked value changed.
     */
    protected abstract boolean updateFromCursor(Cursor cursor);

    /**
     * The item's ice record, created or refreshed when missing or older than the file.
     */
    protected abstract IceFile getIceFile(IceManager im, SafManager sm, StorageManager stm);

    /**
     * Takes the row the cursor is on and the ice record's state; a new data version is taken when
     * either changed.
     */
    public void updateContent(Cursor cursor, IceManager im, SafManager sm, StorageManager stm) {
        boolean changed = updateFromCursor(cursor);
        IceFile iceFile = getIceFile(im, sm, stm);
        if (iceFile != null) {
            UpdateHelper uh = new UpdateHelper();
            mOptimizationLevel = uh.update(mOptimizationLevel, iceFile.getOptimizationLevel());
            mIsOptimized = uh.update(mIsOptimized, iceFile.isOptimized());
            isCrunching = uh.update(isCrunching, iceFile.isCrunching());
            isInQueue = uh.update(isInQueue, iceFile.isInQueue());
            mIsCloudShared = uh.update(mIsCloudShared, iceFile.isCloudShared());
            changed |= uh.isUpdated();
        }
        if (changed) {
            mDataVersion = nextVersionNumber();
        }
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        details.addDetail(MediaDetails.INDEX_TITLE, caption);
        details.addDetail(MediaDetails.INDEX_PATH, filePath);
        details.addDetail(MediaDetails.INDEX_DATETIME,
                DateFormat.getDateTimeInstance().format(new Date(dateTakenInMs)));
        if (getWidth() > 0 && getHeight() > 0) {
            details.addDetail(MediaDetails.INDEX_WIDTH, getWidth());
            details.addDetail(MediaDetails.INDEX_HEIGHT, getHeight());
        }
        if (GalleryUtils.isValidLocation(latitude, longitude)) {
            details.addDetail(MediaDetails.INDEX_LOCATION, latitude + ", " + longitude);
        }
        if (fileSize > 0) {
            details.addDetail(MediaDetails.INDEX_SIZE, fileSize);
        }
        details.addDetail(MediaDetails.INDEX_MIMETYPE, mimeType);
        return details;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    public long getDateInMs() {
        return dateTakenInMs;
    }

    @Override
    public boolean isOptimized() {
        return mIsOptimized;
    }

    @Override
    public int getOptimizationLevel() {
        return mOptimizationLevel;
    }

    @Override
    public boolean isCrunching() {
        return isCrunching;
    }

    @Override
    public boolean isInQueue() {
        return isInQueue;
    }

    @Override
    public boolean isCloudShared() {
        return mIsCloudShared;
    }
}
