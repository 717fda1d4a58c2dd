/*
 * Loads totals of crunch actions in a time window from the action table as one Bundle, split into
 * photo and video sizes and counts. onStartLoading registers a content observer on the actions URI
 * and forces a load; each change it reports restarts loading through onContentChanged.
 * onStopLoading unregisters the observer. The last result is cached in mResult and handed back
 * first when loading restarts.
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
import com.bratero.crunch.icemanagement.IceManager;

import org.apache.log4j.Logger;

public class StatsDataLoader extends AsyncTaskLoader<Bundle> {
	
	static Logger logger = Logger.getLogger("StatsDataLoader");
	
	/**
	 * Keys of the Bundle built by loadInBackground; the four size keys hold longs and the two
	 * count keys hold ints.
	 */
	public final static String PHOTO_ORIGINAL_SIZE = "PHOTO_ORIGINAL_SIZE";
	public final static String PHOTO_VOCATED_SIZE = "PHOTO_VOCATED_SIZE";
	public final static String VIDEO_ORIGINAL_SIZE = "VIDEO_ORIGINAL_SIZE";
	public final static String VIDEO_VOCATED_SIZE = "VIDEO_VOCATED_SIZE";
	
	public final static String PHOTO_COUNT = "PHOTO_COUNT";
	public final static String VIDEO_COUNT = "VIDEO_COUNT";
	
	/**
	 * Both bounds are put into the SQL text as numbers, and BETWEEN includes both ends.
	 */
	private long startTime;
	private long endTime;
	
	private MyContentOberver mContentOberver;
	/**
	 * Written by loadInBackground after every query and read by onStartLoading to answer at once
	 * on restart.
	 */
	private Bundle mResult;
	
	/**
	 * Its Handler is made in the loader's constructor, so change callbacks run on the thread that
	 * built the loader.
	 */
	private class MyContentOberver extends ContentObserver {

		public MyContentOberver() {
			super(new Handler());
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Tells the loader its data changed, which starts a new load while the loader is
			// started.
			onContentChanged();
		}
		
	}
	
	public StatsDataLoader(Context context,IceManager iceManager,long startTime,long endTime) {
		super(context);
		
		this.startTime = startTime;
		this.endTime = endTime;
		
		mContentOberver = new MyContentOberver();
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		
		logger.debug("onStartLoading");
		
		// Watch for changes to query
		getContext().getContentResolver().registerContentObserver(
				IceContentProvider.ICE_ACTIONS_CONTENT_URI, true,
				mContentOberver);

		// Start loading
		if (mResult != null) {
			// A cached result is handed back at once. The observer is not registered while the
			// loader is stopped, so a fresh query follows to pick up any missed changes.
			deliverResult(mResult);
			forceLoad();
		} else {
			forceLoad();
		}
	}
	
	@Override
    protected void onStopLoading() {
		logger.debug("onStopLoading");
        super.onStopLoading();

        // Stop watching for changes to query
        getContext().getContentResolver().unregisterContentObserver(mContentOberver);
    }
	
	@Override
	public Bundle loadInBackground() {
		
        // All counters start at zero, so a null cursor or a range with no actions still yields all
        // six keys, each set to zero.
        long photoOriginalSize = 0;
        long photoVocatedSize = 0;
        
        long videoOriginalSize = 0;
        long videoVocatedSize = 0;
        
        int photoCount = 0;
        int videoCount = 0;
		
		Bundle result = new Bundle();

		// Sums sizes and counts of crunch actions (type 5) per file type in the time range
		String optimizationquery = "SELECT IceActions_IceFileType , "
									+ "sum(IceActions_IceActionVocatedSize) , "
									+ "sum(IceActions_IceActionOriginalSize) , "
									+ "count(IceActions_IceFileType) "
									+ "FROM IceActions"
									+ " WHERE "
									+ "("
									+ "IceActions_IceActionTime"
									+ " BETWEEN "
									+ startTime
									+ " AND "
									+ endTime
									+ ")"
									+ " AND "
									+ "IceActions_IceActionType=5"
									+ " GROUP BY IceActions_IceFileType";
			
        Cursor cursor = IceContentProvider.rawQuery(
        		getContext(),
                optimizationquery,
        		null);

        if (cursor != null) {
        	try {
                // Columns are 1 = summed crunched size, 2 = summed original size, 3 = row count,
                // in the query's SELECT order; a row (IMAGE, 300, 1000, 4) adds 300, 1000 and 4 to
                // the photo totals, and rows of any other file type are skipped.
                for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
                	int fileTyle = cursor.getInt(0);
                	// 1 = photo
                	if (fileTyle == IceFile.FileType.IMAGE)
                	{
                		photoVocatedSize += cursor.getLong(1);
                		photoOriginalSize += cursor.getLong(2);
                		photoCount += cursor.getInt(3);
                	}
                	// 2 = video
                	if (fileTyle == IceFile.FileType.VIDEO)
                	{
                		videoVocatedSize += cursor.getLong(1);
                		videoOriginalSize += cursor.getLong(2);
                		videoCount += cursor.getLong(3);
                	}
                }
            } finally {
            	cursor.close();
            }
        } 
        
        result.putLong(PHOTO_ORIGINAL_SIZE, photoOriginalSize);
        result.putLong(PHOTO_VOCATED_SIZE, photoVocatedSize);
        
        result.putLong(VIDEO_ORIGINAL_SIZE, videoOriginalSize);
        result.putLong(VIDEO_VOCATED_SIZE, videoVocatedSize);
        
        result.putInt(PHOTO_COUNT, photoCount);
        result.putInt(VIDEO_COUNT, videoCount);
        
        mResult = result;
        return result;
	}

}
