/*
 * Background loader that totals crunch actions from the IceActions table into a Bundle keyed by
 * the public constants. Each load runs one grouped SQL query, adds the per-type sums into photo
 * and video totals, and ignores rows of any other file type. A ContentObserver on the actions URI
 * marks the content as changed, which makes a started loader load again.
 */
package com.bratero.crunch.stats;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;

import com.bratero.crunch.icedb.IceContentProvider;
import com.bratero.crunch.icemanagement.IceFile;

public class CumulativeStatsLoader extends AsyncTaskLoader<Bundle>{

    public static final String CRUNCHED_PHOTO_COUNT="crunchedPhotoCount";
    public static final String CRUNCHED_VIDEO_COUNT="crunchedVideoCount";
    public static final String ORIGINAL_PHOTO_SIZE="originalPhotoSize";
    public static final String ORIGINAL_VIDEO_SIZE="originalVideoSize";
    public static final String VACATED_PHOTO_SIZE="vacatedPhotoSize";
    public static final String VACATED_VIDEO_SIZE="vacatedVideoSize";

    private Bundle mResult;
    private MyContentOberver mContentOberver=new MyContentOberver();


    public CumulativeStatsLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // The observer is registered while started and removed in onStopLoading, so a cached
        // result is followed by a fresh query that picks up changes made while stopped.
        getContext().getContentResolver().registerContentObserver(IceContentProvider.ICE_ACTIONS_CONTENT_URI, true, mContentOberver);
        // When a result is held it is delivered first. forceLoad runs in both branches.
        if (mResult != null) { 
            deliverResult(mResult); 
            forceLoad();
        } else {
            forceLoad();
        } 
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        getContext().getContentResolver().unregisterContentObserver(mContentOberver);
    }

    @Override
    public Bundle loadInBackground() {
        // Every total starts at 0, so an empty table or a null cursor still yields a Bundle with
        // each key set to 0.
        Bundle result = new Bundle();      
        int crunchedPhotoCount=0;
        int crunchedVideoCount=0;
        long originalPhotoSize=0;
        long originalVideoSize=0;
        long vacatedPhotoSize=0;
        long vacatedVideoSize=0;

        // per file type: vacated size, original size and number of crunch actions (action type 5)
        String optimizationquery="SELECT IceActions_IceFileType"
                +" , sum(IceActions_IceActionVocatedSize)"
                +" , sum(IceActions_IceActionOriginalSize)"
                +" , count(IceActions_IceFileType)"
                +" FROM IceActions"
                +" WHERE IceActions_IceActionType=5"
                +" GROUP BY IceActions_IceFileType";

        // The column order in the query fixes the indexes read below: 0 file type, 1 vacated sum,
        // 2 original sum, 3 action count.
        Cursor cursor = IceContentProvider.rawQuery(getContext(), optimizationquery,null);
        if(cursor!=null){
            try {                   
                // On an empty cursor moveToFirst fails and isAfterLast is already true, so the
                // loop body never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int fileType=cursor.getInt(0);
                    // 1 = photo
                    if(fileType==IceFile.FileType.IMAGE){
                        vacatedPhotoSize+=cursor.getLong(1);
                        originalPhotoSize+=cursor.getLong(2);
                        crunchedPhotoCount+=cursor.getInt(3);
                    }
                    // 2 = video
                    if(fileType==IceFile.FileType.VIDEO){
                        vacatedVideoSize+=cursor.getLong(1);
                        originalVideoSize+=cursor.getLong(2);
                        crunchedVideoCount+=cursor.getLong(3);
                    }
                    cursor.moveToNext();    
                }
            } finally {
                // Closing in finally keeps the cursor from staying open if reading throws.
                cursor.close();
            }
        }
        result.putInt(CRUNCHED_PHOTO_COUNT, crunchedPhotoCount);
        result.putInt(CRUNCHED_VIDEO_COUNT, crunchedVideoCount);
        result.putLong(ORIGINAL_PHOTO_SIZE, originalPhotoSize);
        result.putLong(ORIGINAL_VIDEO_SIZE, originalVideoSize);
        result.putLong(VACATED_PHOTO_SIZE, vacatedPhotoSize);
        result.putLong(VACATED_VIDEO_SIZE, vacatedVideoSize);
        mResult = null; 
        return result;
    }

    private class MyContentOberver extends ContentObserver {

        public MyContentOberver() {
            // The Handler ties onChange delivery to the looper of the thread that constructs the
            // loader.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // onContentChanged forces a new load while the loader is started; otherwise it records
            // the change for later.
            onContentChanged();
        }
    }
}
