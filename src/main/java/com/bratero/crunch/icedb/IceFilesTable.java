/*
 * Defines the IceFiles SQLite table, which has one row per media entry: its column names, the
 * content URI and the CREATE statement. It also migrates existing tables up to the current schema.
 * onUpgrade picks steps by oldVersion. Below 13 it drops and recreates the table. At 13 it adds
 * ORIGINAL_FILE_PATH and clears a consistency flag kept in IceGalleryPreferences. At 13 or 14 it
 * rebuilds the table through a temporary copy. From 15 to 19 it only adds DATE_MODIFIED. The two
 * consistency accessors read and write that same preference flag.
 */
package com.bratero.crunch.icedb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.settings.IceGalleryPreferences;

public class IceFilesTable {

	/**
	 * TABLE_NAME feeds CONTENT_TYPE, the CONTENT_URI path and every SQL statement here, so
	 * changing it changes all of them together.
	 */
	static final String TABLE_NAME = "IceFiles";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512."
			+ TABLE_NAME;

	public static final class Columns {

		public static final String ID = "_id";
		public static final String URI = "IceFiles_Uri";
		public static final String BUCKET_ID = "IceFiles_BucketId";
		public static final String LIGHT_PATH = "IceFiles_LightPath";
		public static final String LIGHT_SIZE = "IceFiles_LightSize";
		public static final String AGGRESSIVE_PATH = "IceFiles_AggressivePath";
		public static final String AGGRESSIVE_SIZE = "IceFiles_AggressiveSize";
		public static final String IS_LOCKED = "IceFiles_IsLocked";
		public static final String LAST_TIME_VIEWED = "IceFiles_LastTimeViewed";
		public static final String LAST_TIME_CLOUD_SHARED = "IceFiles_LastTimeCloudShared";
		public static final String OPTIMIZATION_LEVEL = "IceFiles_OptimizationLevel";
		public static final String ORIGINAL_SIZE = "IceFiles_OriginalSize";
		public static final String VACATEDL_SIZE = "IceFiles_VocatedSize";
		// Photo/Video
		public static final String FILE_TYPE = "IceFiles_FileType";
		// added in 14
		public static final String ORIGINAL_FILE_PATH = "IceFiles_OriginalFilePath";
		// added in 20
		public static final String DATE_MODIFIED = "IceFiles_DateModified";

		/**
		 * Joined by getSQLcolumnsString() as both the target and the source column list of the
		 * upgrade copy, which leaves out DATE_MODIFIED, the one name the copied table lacks.
		 */
		public static final String[] NAMES = { ID, URI, BUCKET_ID, LIGHT_PATH,
				LIGHT_SIZE, AGGRESSIVE_PATH, AGGRESSIVE_SIZE, IS_LOCKED,
				LAST_TIME_VIEWED, LAST_TIME_CLOUD_SHARED,
				OPTIMIZATION_LEVEL, ORIGINAL_SIZE, VACATEDL_SIZE, FILE_TYPE,
				ORIGINAL_FILE_PATH, DATE_MODIFIED };

		private Columns() {
		}
	}

	public final static Uri CONTENT_URI = Uri
			.parse("content://com.bratero.crunch.imm.icecontentprovider/"
					+ TABLE_NAME);

	/**
	 * Holds only the parenthesised column list, so both the CREATE in onCreate and the temporary
	 * table in onUpgrade use it; a rebuilt table therefore matches a freshly created one.
	 * IS_LOCKED and OPTIMIZATION_LEVEL default to 0 when an insert omits them.
	 */
	static final String SQL_TABLE_COLUMNS = " (" + IceFilesTable.Columns.ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ IceFilesTable.Columns.URI + " TEXT, "
			+ IceFilesTable.Columns.BUCKET_ID + " TEXT, "
			+ IceFilesTable.Columns.LIGHT_PATH + " TEXT, "
			+ IceFilesTable.Columns.LIGHT_SIZE + " INTEGER, "
			+ IceFilesTable.Columns.AGGRESSIVE_PATH + " TEXT, "
			+ IceFilesTable.Columns.AGGRESSIVE_SIZE + " INTEGER, "
			+ IceFilesTable.Columns.IS_LOCKED + " INTEGER DEFAULT 0, "
			+ IceFilesTable.Columns.LAST_TIME_VIEWED + " TEXT, "
			+ IceFilesTable.Columns.LAST_TIME_CLOUD_SHARED + " TEXT, "
			+ IceFilesTable.Columns.OPTIMIZATION_LEVEL
			+ " INTEGER DEFAULT 0, " + IceFilesTable.Columns.ORIGINAL_SIZE
			+ " INTEGER, " + IceFilesTable.Columns.VACATEDL_SIZE + " INTEGER, "
			+ IceFilesTable.Columns.FILE_TYPE + " INTEGER, "
			+ IceFilesTable.Columns.ORIGINAL_FILE_PATH + " TEXT, "
			+ IceFilesTable.Columns.DATE_MODIFIED + " TEXT)";
	static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
			+ SQL_TABLE_COLUMNS;

	static Logger logger = Logger.getLogger(IceFilesTable.class);

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE);
	}

	/**
	 * Nothing runs unless newVersion is greater. Example: 13 to 20 adds ORIGINAL_FILE_PATH and
	 * then rebuilds, with DATE_MODIFIED arriving through the rebuild. 16 to 20 only adds
	 * DATE_MODIFIED. From 20 on, no step runs.
	 */
	public static void onUpgrade(Context context, SQLiteDatabase db,
			int oldVersion, int newVersion) {
		logger.debug("Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		if (newVersion > oldVersion) {

			if (oldVersion < 13) {
				// Below 13 every existing row is discarded; no data is carried over.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
				onCreate(db);
			} else {

				if (oldVersion == 13) {
					// Only a version-13 table gets this flag set to false; isDataBaseConsistance
					// reads it back.
					IceGalleryPreferences.setDatabaseConsistance(context, false);
					logger.debug("Adding column: "
							+ IceFilesTable.Columns.ORIGINAL_FILE_PATH);
					// Runs before the rebuild so that the copy below finds ORIGINAL_FILE_PATH in a
					// version-13 table; otherwise its SELECT would name a column that does not
					// exist.
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
							+ IceFilesTable.Columns.ORIGINAL_FILE_PATH
							+ " TEXT");
				}

				if (oldVersion <= 14) {
					logger.debug("Removing constraint UNIQUE for "
							+ IceFilesTable.Columns.URI);
					// The temporary name is "IceFiles2". The CREATE has no IF NOT EXISTS, so the
					// step fails if a table of that name is already present.
					String tmpTable = TABLE_NAME + "2";
					logger.debug("creating temporary table " + tmpTable);
					db.execSQL("CREATE TABLE " + tmpTable + SQL_TABLE_COLUMNS);
					logger.debug("copying old data to table " + tmpTable);
					// The table of version 13 or 14 has every column but DATE_MODIFIED, which the
					// copy already has.
					String sqlColumns = getSQLcolumnsString().replace(", " + IceFilesTable.Columns.DATE_MODIFIED, "");
					// _id is part of the column list, so row ids keep their values; DATE_MODIFIED
					// stays null in the copied rows.
					db.execSQL("INSERT INTO " + tmpTable + " (" + sqlColumns
							+ ") SELECT " + sqlColumns + " FROM " + TABLE_NAME);
					logger.debug("deleting old table: " + TABLE_NAME);
					// The old table must be dropped before the rename, because its name is still
					// taken until then.
					db.execSQL("DROP TABLE " + TABLE_NAME);
					logger.debug("renaming tmpTable " + tmpTable + " TO "
							+ TABLE_NAME);
					db.execSQL("ALTER TABLE " + tmpTable + " RENAME TO "
							+ TABLE_NAME);
				}

				// The rebuild above already made the column, so only a table kept from 15 on is
				// altered.
				if (oldVersion > 14 && oldVersion < 20) {
					logger.debug("Adding column: "
							+ IceFilesTable.Columns.DATE_MODIFIED);
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
							+ IceFilesTable.Columns.DATE_MODIFIED + " TEXT");
				}
			}
		}
	}

	/**
	 * Joins NAMES with ", " and no leading separator, giving "_id, IceFiles_Uri, …,
	 * IceFiles_DateModified"; an empty array would give "". The replace in onUpgrade depends on
	 * DATE_MODIFIED being preceded by ", ", so it must not become the first entry.
	 */
	public static String getSQLcolumnsString() {
		StringBuilder sqlColumns = new StringBuilder();
		boolean first = true;
		for (String column : IceFilesTable.Columns.NAMES) {
			if (first) {
				first = false;
				sqlColumns.append(column);
			} else {
				sqlColumns.append(", " + column);
			}
		}
		return sqlColumns.toString();
	}
	
	/**
	 * Delegates to IceGalleryPreferences; the flag lives in preferences, not in the database.
	 */
	public static boolean isDataBaseConsistance(Context context) {
		return IceGalleryPreferences.isDatabaseConsistance(context);
	}
	
	public static void setDataBaseConsistance(Context context, boolean value) {
		IceGalleryPreferences.setDatabaseConsistance(context, value);
	}
}
