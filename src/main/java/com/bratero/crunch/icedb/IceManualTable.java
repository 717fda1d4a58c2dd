/*
 * Defines the IceManual table, with an autoincrement id, an integer time and a file path. It
 * supplies the content URI and the CREATE statement. Any upgrade drops the table and recreates it
 * empty.
 */
package com.bratero.crunch.icedb;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.bratero.crunch.crashlitics.Logger;

public class IceManualTable {
	

	static final String TABLE_NAME = "IceManual";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512.IceFiles";

	
	public static final class Columns {
		public static final String ID = "_id";
		public static final String TIME = "time";
		public static final String ORIGINAL_FILEPATH = "original_filepath";
		
		public static final String[] NAMES = { ID,
				TIME, ORIGINAL_FILEPATH };
	
		private Columns() {
		}
	}
	
	public final static Uri CONTENT_URI = Uri.parse("content://com.bratero.crunch.imm.icecontentprovider/" + TABLE_NAME);

	
	/**
	 * TIME is stored as INTEGER, unlike the TEXT time columns of the other tables.
	 */
	public final static String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" 
			+ IceManualTable.Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ IceManualTable.Columns.TIME + " INTEGER, "
			+ IceManualTable.Columns.ORIGINAL_FILEPATH + " TEXT)";
	
	
	static Logger logger = Logger.getLogger(IceManualTable.class);
	
	
	
	public static void onCreate (SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE);
  	}
  	
	/**
	 * The version numbers only appear in the log; the drop runs on every call, so all rows are
	 * lost on any upgrade.
	 */
	public static void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) { 
		Log.d(IceManualTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion	+ ", which will destroy all old data");
  		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
  		onCreate(db);
  	 }	
	

}
