/*
 * Exposes six SQLite tables of the "bratero" database through content URIs, mapping each URI path
 * to one table with sUriMatcher and the table name stored for it. delete, insert, query and update
 * each pass the work to a private worker. If the database is reported corrupt, the wrapper logs it
 * and returns 0 or null. If it is reported locked, the wrapper closes the handle, reopens it and
 * retries once. After a change, the provider notifies observers of the URI, except for some backup
 * and SAF writes. onCreate must run before any other method, because it creates the dbHelper that
 * all the others use.
 */
package com.bratero.crunch.icedb;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bratero.crunch.crashlitics.Logger;

import java.util.HashMap;

/**
 * Content provider for all app tables in the "bratero" database. Every public entry point is
 * synchronized on the provider instance, so calls run one at a time. rawQuery locks the same
 * instance, so it is serialized with them too.
 */
public class IceContentProvider extends ContentProvider {
    /**
     * sUriMatcher registers every table path under this authority, and rawQuery uses it to find
     * the provider instance.
     */
    static final String AUTHORITY = "com.bratero.crunch.imm.icecontentprovider";
    static final Logger logger = Logger.getLogger(IceContentProvider.class);
    
    private static String ICE_FILES_TABLE_NAME = "IceFiles";
    private static String ICE_ACTIONS_TABLE_NAME = "IceActions";
    private static String ICE_SESSIONS_TABLE_NAME = "IceSessions";
    private static String ICE_MANUAL_TABLE_NAME = "IceManual";
    private static String ICE_BACKUP_TABLE_NAME = "IceBackup";
    private static String SAF_PERMISSION_TABLE_NAME = "SafPermission";

    /**
     * insertUnsafe appends the new row id to these URIs to build the URI it returns and notifies.
     */
    public static final Uri ICE_FILES_CONTENT_URI = IceFilesTable.CONTENT_URI;
    public static final Uri ICE_ACTIONS_CONTENT_URI = IceActionsTable.CONTENT_URI;
    public static final Uri ICE_SESSIONS_CONTENT_URI = IceSessionsTable.CONTENT_URI;
    public static final Uri ICE_MANUAL_CONTENT_URI = IceManualTable.CONTENT_URI;
    public static final Uri ICE_BACKUP_CONTENT_URI = IceBackupTable.CONTENT_URI;
    public static final Uri SAF_PERMISSION_CONTENT_URI = SafPermissionTable.CONTENT_URI;

    /**
     * getType returns these types. The manual and backup types are the same string as the files
     * type, so getType cannot tell those three tables apart.
     */
    public static final String ICE_FILES_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512.IceFiles";

    public static final String ICE_ACTIONS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512.IceActions";
    public static final String ICE_SESSIONS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512.IceSessions";
    public static final String ICE_MANUAL_CONTENT_TYPE = ICE_FILES_CONTENT_TYPE;
    public static final String ICE_BACKUP_CONTENT_TYPE = ICE_FILES_CONTENT_TYPE;
    public static final String SAF_PERMISSION_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512.SafFiles";

    /**
     * The match codes only need to be distinct and different from UriMatcher.NO_MATCH (-1).
     */
    private static final int ICE_FILES = 1;
    private static final int ICE_ACTIONS = 2;
    private static final int ICE_SESSIONS = 3;
    private static final int ICE_MANUAL = 4;
    private static final int ICE_BACKUP = 5;
    private static final int SAF_PERMISSION = 6;
    
    /**
     * query passes these maps to SQLiteQueryBuilder, which rewrites each requested column through
     * them. A projection column missing from the map makes the builder throw
     * IllegalArgumentException, and a null projection selects every mapped column.
     */
    private static HashMap<String, String> iceFilesProjectionMap = new HashMap<>();
    private static HashMap<String, String> iceActionsProjectionMap = new HashMap<>();
    private static HashMap<String, String> iceSessionsProjectionMap = new HashMap<>();
    private static HashMap<String, String> iceManualProjectionMap = new HashMap<>();
    private static HashMap<String, String> iceBackupProjectionMap = new HashMap<>();
    private static HashMap<String, String> safPermissionProjectionMap = new HashMap<>();

    private static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, ICE_FILES_TABLE_NAME, ICE_FILES);
        sUriMatcher.addURI(AUTHORITY, ICE_ACTIONS_TABLE_NAME, ICE_ACTIONS);
        sUriMatcher.addURI(AUTHORITY, ICE_SESSIONS_TABLE_NAME, ICE_SESSIONS);
        sUriMatcher.addURI(AUTHORITY, ICE_MANUAL_TABLE_NAME, ICE_MANUAL);
        sUriMatcher.addURI(AUTHORITY, ICE_BACKUP_TABLE_NAME, ICE_BACKUP);
        sUriMatcher.addURI(AUTHORITY, SAF_PERMISSION_TABLE_NAME, SAF_PERMISSION);

        iceFilesProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        iceFilesProjectionMap.put("IceFiles_Uri", "IceFiles_Uri");
        iceFilesProjectionMap.put("IceFiles_BucketId", "IceFiles_BucketId");
        iceFilesProjectionMap.put("IceFiles_LightPath", "IceFiles_LightPath");
        iceFilesProjectionMap.put("IceFiles_LightSize", "IceFiles_LightSize");
        iceFilesProjectionMap.put("IceFiles_AggressivePath", "IceFiles_AggressivePath");
        iceFilesProjectionMap.put("IceFiles_AggressiveSize", "IceFiles_AggressiveSize");
        iceFilesProjectionMap.put("IceFiles_IsLocked", "IceFiles_IsLocked");
        iceFilesProjectionMap.put("IceFiles_LastTimeViewed", "IceFiles_LastTimeViewed");
        iceFilesProjectionMap.put("IceFiles_LastTimeCloudShared", "IceFiles_LastTimeCloudShared");
        iceFilesProjectionMap.put("IceFiles_OptimizationLevel", "IceFiles_OptimizationLevel");
        iceFilesProjectionMap.put("IceFiles_OriginalSize", "IceFiles_OriginalSize");
        iceFilesProjectionMap.put("IceFiles_VocatedSize", "IceFiles_VocatedSize");
        iceFilesProjectionMap.put("IceFiles_FileType", "IceFiles_FileType");
        iceFilesProjectionMap.put("IceFiles_OriginalFilePath", "IceFiles_OriginalFilePath");
        iceFilesProjectionMap.put("IceFiles_DateModified", "IceFiles_DateModified");

        iceActionsProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        iceActionsProjectionMap.put("IceActions_IceActionType", "IceActions_IceActionType");
        iceActionsProjectionMap.put("IceActions_IceActionTime", "IceActions_IceActionTime");
        iceActionsProjectionMap.put("IceActions_IceActionServiceName", "IceActions_IceActionServiceName");
        iceActionsProjectionMap.put("IceActions_IceActionOptimizationType", "IceActions_IceActionOptimizationType");
        iceActionsProjectionMap.put("IceActions_IceActionOriginalSize", "IceActions_IceActionOriginalSize");
        iceActionsProjectionMap.put("IceActions_IceActionVocatedSize", "IceActions_IceActionVocatedSize");
        // Keys must equal the names callers put in projections, spelled exactly as here, or query
        // rejects the column.
        iceActionsProjectionMap.put("IceActioms_IceActionVocatedTime", "IceActioms_IceActionVocatedTime");
        iceActionsProjectionMap.put("IceActions_IceActionData", "IceActions_IceActionData");
        iceActionsProjectionMap.put("IceActions_IceActionReservedInt", "IceActions_IceActionReservedInt");
        iceActionsProjectionMap.put("IceActions_IceActionReservedStr", "IceActions_IceActionReservedStr");
        iceActionsProjectionMap.put("IceActions_IceFileUri", "IceActions_IceFileUri");
        iceActionsProjectionMap.put("IceActions_IceFileFilePath", "IceActions_IceFileFilePath");
        iceActionsProjectionMap.put("IceActions_IceFileType", "IceActions_IceFileType");

        iceSessionsProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        // These columns of the IceSessions table carry the IceFiles_ prefix, so callers must
        // request them by these exact names.
        iceSessionsProjectionMap.put("IceFiles_OriginalPhotoSize", "IceFiles_OriginalPhotoSize");
        iceSessionsProjectionMap.put("IceFiles_SavedPhotoSize", "IceFiles_SavedPhotoSize");
        iceSessionsProjectionMap.put("IceFiles_OriginalVideoSize", "IceFiles_OriginalVideoSize");
        iceSessionsProjectionMap.put("IceFiles_SavedVideoSize", "IceFiles_SavedVideoSize");
        iceSessionsProjectionMap.put("IceFiles_PhotoCount", "IceFiles_PhotoCount");
        iceSessionsProjectionMap.put("IceFiles_VideoCount", "IceFiles_VideoCount");
        iceSessionsProjectionMap.put("IceFiles_SessionTime", "IceFiles_SessionTime");

        iceManualProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        iceManualProjectionMap.put("time", "time");
        iceManualProjectionMap.put("original_filepath", "original_filepath");

        iceBackupProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        iceBackupProjectionMap.put("original_filepath", "original_filepath");
        iceBackupProjectionMap.put("backup_filepath", "backup_filepath");
        iceBackupProjectionMap.put("time", "time");
        iceBackupProjectionMap.put("failed_counter", "failed_counter");
        iceBackupProjectionMap.put("reserved_string", "reserved_string");
        iceBackupProjectionMap.put("exif_cleared", "exif_cleared");


        // This map is built from SafPermissionTable.Columns.PROJECTION, so any column listed there
        // can be queried without editing this block.
        for (String column : SafPermissionTable.Columns.PROJECTION) {
            safPermissionProjectionMap.put(column, column);
        }
    }

    /**
     * The context is ignored, and every caller gets the same constant.
     */
    public static String getAuthority(Context context) {
        return AUTHORITY;
    }

    /**
     * Set only in onCreate. Every entry point and rawQuery dereference it without a null check.
     */
    private IceDatabaseHelper dbHelper;

    @Override
    synchronized public boolean onCreate() {
        dbHelper = new IceDatabaseHelper(getContext());
        // Opening a writable handle here makes SQLiteOpenHelper create or upgrade the schema when
        // the provider starts, not on the first request.
        dbHelper.getWritableDatabase();
        return true;
    }

    @Override
    synchronized public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleteCount = 0;
        try {
            // A corrupt database leaves deleteCount at 0. A second locked exception during the
            // retry is not caught and reaches the caller.
            deleteCount = deleteUnsafe(db, uri, selection, selectionArgs);
        } catch (SQLiteDatabaseCorruptException sqliteException) {
            logger.error("DATA BASE IS CORRUPTED" + sqliteException);
        } catch (SQLiteDatabaseLockedException e) {
            logger.error("DATA BASE IS LOCKED" + e);
            // Closing the handle makes the next getWritableDatabase call open a fresh one for the
            // single retry.
            db.close();
            db = dbHelper.getWritableDatabase();
            deleteCount = deleteUnsafe(db, uri, selection, selectionArgs);
        }
        return deleteCount;
    }

    private int deleteUnsafe(SQLiteDatabase db, Uri uri, String selection,
                             String[] selectionArgs) {
        int count;
        // Cleared for tables whose deletes should not notify observers. Cursors registered on
        // those URIs then do not re-query after a delete.
        boolean observerChange = true;

        switch (sUriMatcher.match(uri)) {
            case ICE_FILES:
                count = db.delete(ICE_FILES_TABLE_NAME, selection, selectionArgs);
                break;
            case ICE_ACTIONS:
                count = db.delete(ICE_ACTIONS_TABLE_NAME, selection, selectionArgs);
                break;
            case ICE_SESSIONS:
                count = db.delete(ICE_SESSIONS_TABLE_NAME, selection, selectionArgs);
                break;
            case ICE_MANUAL:
                count = db.delete(ICE_MANUAL_TABLE_NAME, selection, selectionArgs);
                break;
            case ICE_BACKUP:
                // Backup and SAF deletes skip notification, even though inserts into the same
                // tables do notify.
                observerChange = false;
                count = db.delete(ICE_BACKUP_TABLE_NAME, selection, selectionArgs);
                break;
            case SAF_PERMISSION:
                observerChange = false;
                count = db.delete(SAF_PERMISSION_TABLE_NAME, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (observerChange) {
            // The notification goes to the URI the caller passed, which is the whole-table URI,
            // not individual rows.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    synchronized public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case ICE_FILES:
                return ICE_FILES_CONTENT_TYPE;
            case ICE_ACTIONS:
                return ICE_ACTIONS_CONTENT_TYPE;
            case ICE_SESSIONS:
                return ICE_SESSIONS_CONTENT_TYPE;
            case ICE_MANUAL:
                return ICE_MANUAL_CONTENT_TYPE;
            case ICE_BACKUP:
                return ICE_BACKUP_CONTENT_TYPE;
            case SAF_PERMISSION:
                return SAF_PERMISSION_CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    synchronized public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri resultUri = null;
        try {
            // null means either a corrupt database or an insert that matched a table but returned
            // -1.
            resultUri = insertUnsafe(db, uri, initialValues);
        } catch (SQLiteDatabaseCorruptException sqliteException) {
            logger.error("DATA BASE IS CORRUPTED" + sqliteException);
        } catch (SQLiteDatabaseLockedException e) {
            logger.error("DATA BASE IS LOCKED" + e);
            db.close();
            db = dbHelper.getWritableDatabase();
            resultUri = insertUnsafe(db, uri, initialValues);
        }
        return resultUri;
    }

    /**
     * The URI is matched again in each branch. On success it returns the table URI with the row id
     * appended and notifies that URI. For example, row id 7 in IceFiles gives
     * ICE_FILES_CONTENT_URI/7. db.insert returns -1 on failure, which falls through to the logging
     * below.
     */
    private Uri insertUnsafe(SQLiteDatabase db, Uri uri, ContentValues cv) {

        // Validate the requested uri
        if (sUriMatcher.match(uri) == ICE_FILES) {
            long rowId = db.insert(ICE_FILES_TABLE_NAME, null, cv);
            if (rowId >= 0) {
                Uri insertedUri = ContentUris.withAppendedId(ICE_FILES_CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(insertedUri, null);
                return insertedUri;
            }
        } else if (sUriMatcher.match(uri) == ICE_ACTIONS) {
            long rowId = db.insert(ICE_ACTIONS_TABLE_NAME, null, cv);
            if (rowId >= 0) {
                Uri insertedUri = ContentUris.withAppendedId(ICE_ACTIONS_CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(insertedUri, null);
                return insertedUri;
            }
        } else if (sUriMatcher.match(uri) == ICE_SESSIONS) {
            long rowId = db.insert(ICE_SESSIONS_TABLE_NAME, null, cv);
            if (rowId >= 0) {
                Uri insertedUri = ContentUris.withAppendedId(ICE_SESSIONS_CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(insertedUri, null);
                return insertedUri;
            }
        } else if (sUriMatcher.match(uri) == ICE_MANUAL) {
            long rowId = db.insert(ICE_MANUAL_TABLE_NAME, null, cv);
            if (rowId >= 0) {
                Uri insertedUri = ContentUris.withAppendedId(ICE_MANUAL_CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(insertedUri, null);
                return insertedUri;
            }
        } else if (sUriMatcher.match(uri) == ICE_BACKUP) {
            long rowId = db.insert(ICE_BACKUP_TABLE_NAME, null, cv);
            if (rowId >= 0) {
                Uri insertedUri = ContentUris.withAppendedId(ICE_BACKUP_CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(insertedUri, null);
                return insertedUri;
            }
        } else if (sUriMatcher.match(uri) == SAF_PERMISSION) {
            long rowId = db.insert(SAF_PERMISSION_TABLE_NAME, null, cv);
            if (rowId >= 0) {
                Uri insertedUri = ContentUris.withAppendedId(SAF_PERMISSION_CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(insertedUri, null);
                return insertedUri;
            }
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Reached only when a known table's insert returned -1. An unknown URI has already thrown.
        logger.error("Failed to insert row into " + uri);
        logger.error(cv.toString());
        return null;
    }

    @Override
    synchronized public int bulkInsert(Uri uri, ContentValues[] values) {
        int numValues = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tableName;
        // Validate the requested uri
        if (sUriMatcher.match(uri) == ICE_FILES) {
            tableName = ICE_FILES_TABLE_NAME;
        } else if (sUriMatcher.match(uri) == ICE_ACTIONS) {
            tableName = ICE_ACTIONS_TABLE_NAME;
        } else if (sUriMatcher.match(uri) == ICE_SESSIONS) {
            tableName = ICE_SESSIONS_TABLE_NAME;
        } else if (sUriMatcher.match(uri) == ICE_MANUAL) {
            tableName = ICE_MANUAL_TABLE_NAME;
        } else if (sUriMatcher.match(uri) == ICE_BACKUP) {
            tableName = ICE_BACKUP_TABLE_NAME;
        } else if (sUriMatcher.match(uri) == SAF_PERMISSION) {
            tableName = SAF_PERMISSION_TABLE_NAME;
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // All rows go into one transaction. If the second of three rows fails, insertOrThrow or
        // the SQLException ends the loop before setTransactionSuccessful. endTransaction then
        // rolls back the first row too, and nothing is committed.
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                // insertOrThrow throws on constraint errors itself. The check treats any
                // non-positive id as a failure as well.
                if (db.insertOrThrow(tableName, null, cv) > 0) {
                    numValues++;
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // There is one notification for the whole batch, sent only after the commit. An empty
        // array leaves numValues at 0, so the call throws instead of returning 0.
        if (numValues > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            return numValues;
        } else {
            throw new SQLException("Failed to insert row into " + uri);
        }
    }

    @Override
    synchronized public Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {

        // The table and projection map are set before the database is opened, so an unknown URI
        // throws without touching the database.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
            case ICE_FILES:
                qb.setTables(ICE_FILES_TABLE_NAME);
                qb.setProjectionMap(iceFilesProjectionMap);
                break;
            case ICE_ACTIONS:
                qb.setTables(ICE_ACTIONS_TABLE_NAME);
                qb.setProjectionMap(iceActionsProjectionMap);
                break;
            case ICE_SESSIONS:
                qb.setTables(ICE_SESSIONS_TABLE_NAME);
                qb.setProjectionMap(iceSessionsProjectionMap);
                break;
            case ICE_MANUAL:
                qb.setTables(ICE_MANUAL_TABLE_NAME);
                qb.setProjectionMap(iceManualProjectionMap);
                break;
            case ICE_BACKUP:
                qb.setTables(ICE_BACKUP_TABLE_NAME);
                qb.setProjectionMap(iceBackupProjectionMap);
                break;
            case SAF_PERMISSION:
                qb.setTables(SAF_PERMISSION_TABLE_NAME);
                qb.setProjectionMap(safPermissionProjectionMap);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            // A corrupt database makes query return null rather than a cursor, so callers must
            // check for null.
            c = queryUnsage(qb, db, uri, projection, selection, selectionArgs, sortOrder);
        } catch (SQLiteDatabaseCorruptException sqliteException) {
            logger.error("DATA BASE IS CORRUPTED" + sqliteException);
        } catch (SQLiteDatabaseLockedException e) {
            logger.error("DATA BASE IS LOCKED" + e);
            db.close();
            db = dbHelper.getReadableDatabase();
            // The builder is reused for the retry because it holds only the table and map
            // configuration.
            c = queryUnsage(qb, db, uri, projection, selection, selectionArgs, sortOrder);
        }

        return c;
    }

    private Cursor queryUnsage(SQLiteQueryBuilder qb, SQLiteDatabase db, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        // groupBy and having are always null, so callers can filter and sort but not aggregate
        // through this provider.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null /* groupBy */, null /* having */, sortOrder);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    synchronized public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int updateCount = 0;
        try {
            // Same pattern as delete: 0 on corruption, and a single retry after a locked database.
            updateCount = updateUnsafe(db, uri, values, selection, selectionArgs);
        } catch (SQLiteDatabaseCorruptException sqliteException) {
            logger.error("DATA BASE IS CORRUPTED" + sqliteException);
        } catch (SQLiteDatabaseLockedException e) {
            logger.error("DATA BASE IS LOCKED" + e);
            db.close();
            db = dbHelper.getWritableDatabase();
            updateCount = updateUnsafe(db, uri, values, selection, selectionArgs);
        }
        return updateCount;
    }

    private int updateUnsafe(SQLiteDatabase db, Uri uri, ContentValues values, String selection,
                             String[] selectionArgs) {

        int count;
        boolean observerChange = true;

        switch (sUriMatcher.match(uri)) {
            case ICE_FILES:
                count = db.update(ICE_FILES_TABLE_NAME, values, selection, selectionArgs);
                break;
            case ICE_ACTIONS:
                count = db.update(ICE_ACTIONS_TABLE_NAME, values, selection, selectionArgs);
                break;
            case ICE_SESSIONS:
                count = db.update(ICE_SESSIONS_TABLE_NAME, values, selection, selectionArgs);
                break;
            case ICE_MANUAL:
                count = db.update(ICE_MANUAL_TABLE_NAME, values, selection, selectionArgs);
                break;
            // Only backup updates skip notification. SAF updates notify even though SAF deletes do
            // not.
            case ICE_BACKUP:
                observerChange = false;
                count = db.update(ICE_BACKUP_TABLE_NAME, values, selection, selectionArgs);
                break;
            case SAF_PERMISSION:
                count = db.update(SAF_PERMISSION_TABLE_NAME, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (observerChange) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Runs SQL directly on the provider's database. It bypasses the URI matcher, the projection
     * maps and change notifications, and sets no notification URI on the cursor.
     */
    public static Cursor rawQuery(Context context, String query, String[] selectionArgs) {
        ContentProviderClient providerClient = context.getContentResolver().acquireContentProviderClient(AUTHORITY);
        try {
            // getLocalContentProvider returns the instance only when the provider runs in the
            // caller's process. Otherwise the cast target is null, and the synchronized block
            // throws NullPointerException.
            IceContentProvider contentProvider = (IceContentProvider) providerClient.getLocalContentProvider();
            // Locking the provider instance keeps this query from overlapping the synchronized
            // entry points while it gets the handle and runs.
            synchronized (contentProvider) {
                SQLiteDatabase db = contentProvider.dbHelper.getReadableDatabase();
                return db.rawQuery(query, selectionArgs);
            }
        } finally {
            // The client is released in finally on both the return path and the exception path.
            // The cursor returned is read after this point.
            providerClient.release();
        }
    }
}
