package com.bratero.crunch.crunch.shim;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.bratero.crunch.crashlitics.Logger;

import java.util.HashSet;

/**
 * Loads the albums of one media type for a channel: one row per album, column 0 its display name,
 * column 1 its base path for {@link MediaItemsLoader}. Every load makes a new cursor, because the
 * channel closes each cursor it gets; a change in the media store loads again.
 */
public class CrunchTabsLoader extends AsyncTaskLoader<Cursor> {

    private static final Logger logger = Logger.getLogger(CrunchTabsLoader.class);

    /**
     * Channel type of the photo albums; the video channel passes 4.
     */
    private static final int TYPE_IMAGES = 2;

    private static final String[] COLUMNS = {"name", "basePath"};

    private final int mType;
    private final Uri mMediaUri;
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private boolean mObserving = false;

    public CrunchTabsLoader(Context context, int type) {
        super(context);
        mType = type;
        mMediaUri = (type == TYPE_IMAGES) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public Cursor loadInBackground() {
        String root = (mType == TYPE_IMAGES) ? MediaItemsLoader.IMAGES_PATH
                : MediaItemsLoader.VIDEOS_PATH;
        MatrixCursor albums = new MatrixCursor(COLUMNS);
        Cursor cursor = getContext().getContentResolver().query(mMediaUri,
                new String[]{MediaStore.Images.ImageColumns.BUCKET_ID,
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME},
                null, null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        if (cursor == null) {
            logger.warn("no media store answer for " + mMediaUri);
            return albums;
        }
        try {
            HashSet<String> seen = new HashSet<String>();
            while (cursor.moveToNext()) {
                String bucketId = cursor.getString(0);
                if (bucketId != null && seen.add(bucketId)) {
                    String name = cursor.getString(1);
                    albums.addRow(new Object[]{name != null ? name : bucketId, root + bucketId});
                }
            }
        } finally {
            cursor.close();
        }
        return albums;
    }

    /**
     * Loads on every start, since the cursor delivered before is closed by now.
     */
    @Override
    protected void onStartLoading() {
        if (!mObserving) {
            getContext().getContentResolver().registerContentObserver(mMediaUri, true, mObserver);
            mObserving = true;
        }
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        if (data != null) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (mObserving) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserving = false;
        }
    }
}
