/*
 * Keeps a table of original file paths with the time each was added, and returns them oldest
 * first.
 */
package com.bratero.crunch.crunch.optimization;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.icedb.IceContentProvider;

public class ManulQueueStore {
	private static Logger logger = Logger.getLogger("ManulQueueStore");

	private ContentResolver mResolver;
    public ManulQueueStore(Context context) {
      mResolver = context.getContentResolver();
    } 
    
    /**
     * Each call inserts a new row, so the same path can be stored more than once.
     */
    public void add(String originalFilePath){
    	ContentValues cv = new ContentValues();
    	cv.put("time", System.currentTimeMillis());
    	cv.put("original_filepath", originalFilePath);
		mResolver.insert(IceContentProvider.ICE_MANUAL_CONTENT_URI, cv);
	}
    
    public void remove(String originalFilepath){
    	 // Deletes every row with this path, including duplicates.
    	 mResolver.delete(IceContentProvider.ICE_MANUAL_CONTENT_URI, "original_filepath"+"=?", new String[]{originalFilepath});
    }

	public void removeAll() {
		int count = 0;
		try {
			mResolver.delete(IceContentProvider.ICE_MANUAL_CONTENT_URI, null, null);
		}
		catch  (IllegalArgumentException iae ) {
			logger.debug("in removeAll(), count: " + count +"exception: "+iae.toString());
		}
	}
   
	public String[] getPendingFiles() {
		// Sorted by time, so the returned array lists paths from oldest to newest.
		Cursor cursor = mResolver.query(IceContentProvider.ICE_MANUAL_CONTENT_URI, new String[]{"original_filepath"},null,null, "time");
		// A null cursor yields an empty array rather than null.
		String result[] = {};
		if(cursor != null){
			try {
				int columnIndex = cursor.getColumnIndex("original_filepath");
				// The array is sized from getCount, so each row fills one slot.
				result = new String[cursor.getCount()];
				int index = 0;
				while(cursor.moveToNext()){
					String iceFilePath = cursor.getString(columnIndex);
					result[index++] = iceFilePath;
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}
	
}
