/*
 * Defines the IceBackup table, which tracks originals waiting for a cloud upload: its name,
 * content Uri, columns and CREATE statement. onUpgrade either creates the table or adds its newest
 * column, depending on the old database version.
 */
package com.bratero.crunch.icedb;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Static schema helpers for the IceBackup table: one row per original kept aside until it is
 * uploaded to the cloud.
 */
public class IceBackupTable {

	static final String TABLE_NAME = "IceBackup";

	public final static Uri CONTENT_URI = Uri.parse("content://com.bratero.crunch.imm.icecontentprovider/" + TABLE_NAME);

	public static final class Columns {
		public static final String ID = BaseColumns._ID;
		public static final String ORIGINAL_FILEPATH = "original_filepath";
		public static final String BACKUP_FILEPATH = "backup_filepath";
		public static final String TIME = "time";
		/**
		 * The counter and exif_cleared both default to 0, so inserts may leave them out.
		 */
		public static final String FAILED_COUNTER = "failed_counter";
		public static final String RESERVED_STRING = "reserved_string";
		public static final String EXIF_CLEARED = "exif_cleared";

		private Columns() {
		}
	}

	public final static String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
			+ Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ Columns.ORIGINAL_FILEPATH + " TEXT, "
			+ Columns.BACKUP_FILEPATH + " TEXT, "
			+ Columns.TIME + " INTEGER, "
			+ Columns.FAILED_COUNTER + " INTEGER DEFAULT 0, "
			+ Columns.RESERVED_STRING + " TEXT, "
			+ Columns.EXIF_CLEARED + " INTEGER DEFAULT 0)";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE);
	}

	/**
	 * The table came with ADDED_TABLE_FOR_BACKUP and got its exif_cleared column with
	 * ADDED_EXIF_CLEARED_ROW; rows waiting for backup are kept.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(IceBackupTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);
		// A database older than the table gets the full CREATE, which already includes
		// exif_cleared. The else keeps the ALTER from then adding that column a second time, which
		// would fail.
		if (oldVersion < IceDatabaseHelper.CHANGE_IN_VERSION.ADDED_TABLE_FOR_BACKUP) {
			onCreate(db);
		} else if (oldVersion < IceDatabaseHelper.CHANGE_IN_VERSION.ADDED_EXIF_CLEARED_ROW) {
			// Rows already in the table get 0 for the new column.
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Columns.EXIF_CLEARED + " INTEGER DEFAULT 0");
		}
	}
}
