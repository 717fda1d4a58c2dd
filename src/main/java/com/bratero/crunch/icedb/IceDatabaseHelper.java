/*
 * Opens or creates the "bratero" database at version 23 and hands schema work to the six table
 * classes. SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the stored
 * version is lower.
 */
package com.bratero.crunch.icedb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the "bratero" database and delegates schema creation and upgrades to each table class.
 */
public class IceDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "bratero";
    /**
     * Raising this number makes the next open call onUpgrade with the stored version and this
     * value.
     */
    private static final int DATABASE_VERSION = 23;
    private Context mContext;

    /**
     * These are the versions at which the schema changed. The highest, ADDED_DATE_TAKEN, equals
     * DATABASE_VERSION.
     */
    public interface CHANGE_IN_VERSION {
        int ADDED_ORIGINAL_FILE_PATH  = 13;
        int REMOVED_UNIQUE_CONSTRAINED_URI = 14;
        int ADDED_BACKUP_FILEPATH = 15;
        int ADDED_TABLE_FOR_BACKUP = 16;
        int ADDED_EXIF_CLEARED_ROW = 19;
        int ADDED_DATE_MODIFIED = 20;
        int ADDED_SAF_TABLE = 21;
        int ADDED_SAF_TAKEN_FLAGS = 22;
        int ADDED_DATE_TAKEN = 23;
    }

    /**
     * Constructor
     *
     * @param context to use to open or create the database
     */
    public IceDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        IceFilesTable.onCreate(db);
        IceActionsTable.onCreate(db);
        IceSessionsTable.onCreate(db);
        IceManualTable.onCreate(db);
        IceBackupTable.onCreate(db);
        SafPermissionTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        IceFilesTable.onUpgrade(mContext, db, oldVersion, newVersion);
        IceActionsTable.onUpgrade(db, oldVersion, newVersion);
        IceSessionsTable.onUpgrade(db, oldVersion, newVersion);
        IceManualTable.onUpgrade(db, oldVersion, newVersion);
        IceBackupTable.onUpgrade(db, oldVersion, newVersion);
        SafPermissionTable.onUpgrade(db, oldVersion, newVersion);
    }
}
