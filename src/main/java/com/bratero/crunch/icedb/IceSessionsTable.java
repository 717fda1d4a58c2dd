/*
 * Defines the IceSessions table. Each row holds the original and saved byte totals and the counts
 * for photos and videos, plus a session time. It supplies the content URI and the CREATE
 * statement. The upgrade ignores the versions and rebuilds the table empty.
 */
package com.bratero.crunch.icedb;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class IceSessionsTable {
	
	/**
	 * Unlike the other tables' package-private names, this one is public.
	 */
	public static final String TABLE_NAME = "IceSessions";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512." + TABLE_NAME;
	
	public final static Uri CONTENT_URI = Uri.parse("content://com.bratero.crunch.imm.icecontentprovider/" + TABLE_NAME);
	
	
	
	public static final class Columns {
		
		private Columns() { }
		
		public static final String ID 			= "_id";
		
		// Photos
		public static final String ORIGINAL_PHOTO_SIZE			= "IceFiles_OriginalPhotoSize";
		// optimized size of photos
		public static final String SAVED_PHOTO_SIZE 	= "IceFiles_SavedPhotoSize";
		/**
		 * The counts sit after both size pairs in the CREATE and NAMES order, not after the photo
		 * sizes where they are declared.
		 */
		public static final String PHOTO_COUNT 			= "IceFiles_PhotoCount";
		
		// Videos
		public static final String ORIGINAL_VIDEO_SIZE			= "IceFiles_OriginalVideoSize";
		// optimized size of videos
		public static final String SAVED_VIDEO_SIZE 	= "IceFiles_SavedVideoSize";
		public static final String VIDEO_COUNT 			= "IceFiles_VideoCount";
		
		/**
		 * Stored as TEXT, so ordering by this column compares strings.
		 */
		public static final String SESSION_TIME			= "IceFiles_SessionTime";
		
		// all
		public static final String[] NAMES = {								 
				 ID, 
				 ORIGINAL_PHOTO_SIZE, SAVED_PHOTO_SIZE, 
				 ORIGINAL_VIDEO_SIZE, SAVED_VIDEO_SIZE, 
				 PHOTO_COUNT, VIDEO_COUNT, SESSION_TIME };
						
	}
	
	// ----------------------------
	// Create table SQL-query
	// ----------------------------
	
	static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" 
			+ Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ Columns.ORIGINAL_PHOTO_SIZE + " INTEGER, "
			+ Columns.SAVED_PHOTO_SIZE + " INTEGER, "
			+ Columns.ORIGINAL_VIDEO_SIZE + " INTEGER, "
			+ Columns.SAVED_VIDEO_SIZE + " INTEGER, "
			
			+ Columns.PHOTO_COUNT + " INTEGER, "
			+ Columns.VIDEO_COUNT + " INTEGER, "
			
			+ Columns.SESSION_TIME + " TEXT)";
	
	
	public static void onCreate (SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE);
  	}
  	
	/**
	 * Drops unconditionally, so every session row is lost on any version change.
	 */
	public static void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) { 
		Log.d(IceSessionsTable.class.getName(), "Upgrading database from version " + oldVersion + " to "	+ newVersion + ", which will destroy all old data");
  		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
  		onCreate(db);
  	 }	
}
