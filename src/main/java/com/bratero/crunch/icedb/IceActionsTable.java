/*
 * Holds the IceActions table's name, its content Uri, its column constants and the CREATE
 * statement built from them, plus the onCreate and onUpgrade hooks the database helper calls.
 * IceAction subclasses read and write their values through the IceActionColumns constants, so
 * changing a constant's string moves that value to another column.
 */
package com.bratero.crunch.icedb;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Static schema helpers for the IceActions table: one row per recorded action (view, share,
 * optimization, cloud share ...) on an ice file. The column names are the keys of
 * IceContentProvider's projection map, spelling included.
 */
public class IceActionsTable {

	static final String TABLE_NAME = "IceActions";

	/**
	 * The provider serves this table under a path equal to TABLE_NAME.
	 */
	public final static Uri CONTENT_URI = Uri.parse("content://com.bratero.crunch.imm.icecontentprovider/" + TABLE_NAME);

	public static final class IceActionColumns {
		public static final String ID = BaseColumns._ID;
		public static final String TYPE = "IceActions_IceActionType";
		/** In milliseconds. */
		public static final String TIME = "IceActions_IceActionTime";
		public static final String SERVICE_NAME = "IceActions_IceActionServiceName";
		public static final String OPTIMIZATION_TYPE = "IceActions_IceActionOptimizationType";
		public static final String ORIGINAL_SIZE = "IceActions_IceActionOriginalSize";
		public static final String VOCATED_SIZE = "IceActions_IceActionVocatedSize";
		public static final String VOCATED_TIME = "IceActioms_IceActionVocatedTime";
		public static final String DATA = "IceActions_IceActionData";
		public static final String RESERVED_INT = "IceActions_IceActionReservedInt";
		public static final String RESERVED_STR = "IceActions_IceActionReservedStr";
		public static final String FILE_URI = "IceActions_IceFileUri";
		public static final String FILE_PATH = "IceActions_IceFileFilePath";
		public static final String FILE_TYPE = "IceActions_IceFileType";

		/**
		 * Lists all 14 column constants in the order of the CREATE statement.
		 */
		public static final String[] NAMES = { ID, TYPE, TIME, SERVICE_NAME, OPTIMIZATION_TYPE,
				ORIGINAL_SIZE, VOCATED_SIZE, VOCATED_TIME, DATA, RESERVED_INT, RESERVED_STR,
				FILE_URI, FILE_PATH, FILE_TYPE };

		private IceActionColumns() {
		}
	}

	/**
	 * AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows.
	 */
	public final static String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
			+ IceActionColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ IceActionColumns.TYPE + " INTEGER, "
			+ IceActionColumns.TIME + " INTEGER, "
			+ IceActionColumns.SERVICE_NAME + " TEXT, "
			+ IceActionColumns.OPTIMIZATION_TYPE + " INTEGER, "
			+ IceActionColumns.ORIGINAL_SIZE + " INTEGER, "
			+ IceActionColumns.VOCATED_SIZE + " INTEGER, "
			+ IceActionColumns.VOCATED_TIME + " INTEGER, "
			+ IceActionColumns.DATA + " TEXT, "
			+ IceActionColumns.RESERVED_INT + " INTEGER, "
			+ IceActionColumns.RESERVED_STR + " TEXT, "
			+ IceActionColumns.FILE_URI + " TEXT, "
			+ IceActionColumns.FILE_PATH + " TEXT, "
			+ IceActionColumns.FILE_TYPE + " INTEGER)";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE);
	}

	/**
	 * The table has kept its columns through every database version, so upgrades keep its rows.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(IceActionsTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);
		// The substring keeps everything after "CREATE TABLE", so the statement becomes "CREATE
		// TABLE IF NOT EXISTS IceActions (...)". It creates the table only when it is missing and
		// leaves existing rows untouched.
		db.execSQL("CREATE TABLE IF NOT EXISTS" + SQL_CREATE_TABLE.substring("CREATE TABLE".length()));
	}
}
