/*
 * Tests the content provider and the database helper under Robolectric. The first test goes
 * through a table of URI, column and value triples: it inserts each value through the
 * application's ContentResolver and queries it back by equality on that same column. The second
 * test builds an in-memory database by hand with the version-13 IceFiles schema and stores one row
 * in it. It then runs the helper's onUpgrade from 13 to 23 on that database and reads the row
 * back.
 */
package com.bratero.crunch.icedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each of the provider's six tables takes a row and gives it back through a ContentResolver; an
 * old database keeps its files when the app is updated.
 */
@RunWith(RobolectricTestRunner.class)
public class IceContentProviderTest {

    @Test
    public void eachTableStoresAndReturnsARow() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Each entry is {content URI, column name, value}; every value is a String, so one put and
        // one selection argument serve all tables, numeric columns included.
        Object[][] rows = {
                { IceContentProvider.ICE_FILES_CONTENT_URI, "IceFiles_OriginalFilePath", "/sdcard/DCIM/a.jpg" },
                { IceActionsTable.CONTENT_URI, "IceActioms_IceActionVocatedTime", "1234" },
                { IceSessionsTable.CONTENT_URI, "IceFiles_PhotoCount", "7" },
                { IceManualTable.CONTENT_URI, "original_filepath", "/sdcard/DCIM/b.jpg" },
                { IceBackupTable.CONTENT_URI, "exif_cleared", "1" },
                { SafPermissionTable.CONTENT_URI, SafPermissionTable.Columns.UUID, "1234-ABCD" },
        };
        for (Object[] row : rows) {
            Uri uri = (Uri) row[0];
            String column = (String) row[1];
            ContentValues values = new ContentValues();
            values.put(column, (String) row[2]);
            if (uri.equals(SafPermissionTable.CONTENT_URI)) {
                // the table's key is (uuid, access_folder), both NOT NULL
                values.put(SafPermissionTable.Columns.ACCESS_FOLDER, "DCIM");
            }
            // A null result means the provider refused the row; the URI as the message tells which
            // table did.
            assertTrue(uri.toString(), resolver.insert(uri, values) != null);

            // A count of exactly one assumes the table held no earlier row with this value, so
            // each value appears once in the array.
            Cursor cursor = resolver.query(uri, new String[] { column }, column + "=?",
                    new String[] { (String) row[2] }, null);
            assertEquals(uri.toString(), 1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(row[2], cursor.getString(0));
            cursor.close();
        }
    }

    @Test
    public void aVersion13DatabaseKeepsItsFilesOnUpgrade() {
        // Passing null to create gives an in-memory database, so onUpgrade works on this hand-made
        // schema and not on the provider's own file.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE IceFiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, IceFiles_Uri TEXT UNIQUE,"
                + " IceFiles_BucketId TEXT, IceFiles_LightPath TEXT, IceFiles_LightSize INTEGER,"
                + " IceFiles_AggressivePath TEXT, IceFiles_AggressiveSize INTEGER, IceFiles_IsLocked INTEGER DEFAULT 0,"
                + " IceFiles_LastTimeViewed TEXT, IceFiles_LastTimeCloudShared TEXT,"
                + " IceFiles_OptimizationLevel INTEGER DEFAULT 0, IceFiles_OriginalSize INTEGER,"
                + " IceFiles_VocatedSize INTEGER, IceFiles_FileType INTEGER)");
        ContentValues file = new ContentValues();
        file.put(IceFilesTable.Columns.URI, "content://media/external/images/media/7");
        file.put(IceFilesTable.Columns.ORIGINAL_SIZE, 2048);
        db.insert("IceFiles", null, file);

        new IceDatabaseHelper(RuntimeEnvironment.getApplication()).onUpgrade(db, 13, 23);
        // DATE_MODIFIED is absent from the version-13 CREATE statement, so this query throws
        // unless the upgrade added that column.
        Cursor cursor = db.query("IceFiles", new String[] { IceFilesTable.Columns.URI, IceFilesTable.Columns.ORIGINAL_SIZE,
                IceFilesTable.Columns.DATE_MODIFIED }, null, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("content://media/external/images/media/7", cursor.getString(0));
        // The size 2048 put in before the upgrade must come back unchanged, alongside the URI,
        // proving the row was carried over and not recreated empty.
        assertEquals(2048, cursor.getLong(1));
        cursor.close();
    }
}
