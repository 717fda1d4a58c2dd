/*
 * Defines the SafPermission table. A row is identified by the uuid and access_folder pair and
 * stores a URI split into scheme, authority, path, query and fragment, with take flags and a date
 * taken. onUpgrade recreates the table below version 21. From 21 it adds only the columns that a
 * table of that version lacks.
 */
package com.bratero.crunch.icedb;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * IMPORTANT! uuid, access_folder - are the primary keys, all other columns
 * describe the uri for that uuid + access_folder combination
 */

public class SafPermissionTable {
	
	public static final String TABLE_NAME = "SafPermission";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512.SafFiles";
	
	public static interface Columns {
		/**
		 * uuid + access_folder identify an entry
		 */ 
		public static String UUID 			= "uuid";
		/**
		 * Both key columns are NOT NULL, and a second insert with the same pair conflicts with the
		 * composite primary key.
		 */
		public static String ACCESS_FOLDER	= "access_folder";
		/**
		 *  full external uri: protocol://authority[:port]/path?[query]#[fragment]
		 */
		public static String URI_SCHEME 	= "scheme";
		public static String URI_AUTHORITY 	= "authority";
		public static String URI_PATH		= "path";
		public static String URI_QUERY 		= "query";
		public static String URI_FRAGMENT	= "fragment";
		/**
		 * Stored as TEXT, as is DATE_TAKEN, so any numeric value is written and read back as a
		 * string.
		 */
		public static String TAKE_FLAGS = "take_flags";
		public static String DATE_TAKEN = "date_taken";
		/**
		 * PROJECTION for all fields
		 */
		public static String[] PROJECTION = { UUID, ACCESS_FOLDER,
				URI_SCHEME, URI_AUTHORITY, URI_PATH, URI_QUERY, URI_FRAGMENT,
				TAKE_FLAGS, DATE_TAKEN };
	}
	
	public final static Uri CONTENT_URI = Uri.parse("content://com.bratero.crunch.imm.icecontentprovider/" + TABLE_NAME);
	
	static final String SQL_CREATE_TABLE  = "CREATE TABLE "
			+ TABLE_NAME + " ("
			+ Columns.UUID + " TEXT NOT NULL, "
			+ Columns.ACCESS_FOLDER + " TEXT NOT NULL, " 
			+ Columns.URI_SCHEME + " TEXT, "
			+ Columns.URI_AUTHORITY + " TEXT, " 
			+ Columns.URI_PATH + " TEXT, "
			+ Columns.URI_QUERY + " TEXT, " 
			+ Columns.URI_FRAGMENT + " TEXT, "
			+ Columns.TAKE_FLAGS + " TEXT, "
	        + Columns.DATE_TAKEN + " TEXT, "
			+ "PRIMARY KEY (" + Columns.UUID + ", " +
								Columns.ACCESS_FOLDER + ")"
			+ ");";
	
	public static void onCreate (SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE);
  	}
  	
	public static void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) { 
  		// Example: 21 runs both ALTERs, 22 adds only DATE_TAKEN, and 23 or above changes nothing.
  		// Below 21 the table is recreated with all columns, and the existing rows are lost.
  		if (oldVersion < 21) {
  			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
  		} else {
  			if (oldVersion < 22) {
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Columns.TAKE_FLAGS + " TEXT;");
  			}
  			// This check is independent of the one above, so a version-21 table goes through both
  			// steps in order.
  			if (oldVersion < 23) {
  				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Columns.DATE_TAKEN + " TEXT;");
  			}
  		}
		
	 }	
}
