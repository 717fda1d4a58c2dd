package com.android.gallery3d.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import java.io.File;

/**
 * Media store buckets (folders). A folder with no media yet gets its bucket through a placeholder
 * row: fakeInsert adds it, getBucketFromFilePath reads the bucket the store gave it and
 * deleteFakeFile removes it.
 */
public class BucketHelper {
    private static final Uri FILES_URI = MediaStore.Files.getContentUri("external");
    private static final String FAKE_FILE_NAME = ".crunch_bucket";

    /**
     * A bucket id and its name.
     */
    public static class BucketEntry {
        public int bucketId;
        public String bucketName;

        public BucketEntry(int bucketId, String bucketName) {
            this.bucketId = bucketId;
            this.bucketName = bucketName;
        }
    }

    private static String fakePath(String folderPath) {
        return new File(folderPath, FAKE_FILE_NAME).getAbsolutePath();
    }

    /**
     * Adds the placeholder row for the folder.
     */
    public static void fakeInsert(ContentResolver cr, String folderPath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, fakePath(folderPath));
        cr.insert(FILES_URI, values);
    }

    /**
     * The bucket of the folder given to fakeInsert, or null when its placeholder row is missing.
     */
    public static BucketEntry getBucketFromFilePath(ContentResolver cr, String folderPath) {
        Cursor cursor = cr.query(FILES_URI,
                new String[]{ImageColumns.BUCKET_ID, ImageColumns.BUCKET_DISPLAY_NAME},
                MediaStore.MediaColumns.DATA + "=?", new String[]{fakePath(folderPath)}, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? new BucketEntry(cursor.getInt(0), cursor.getString(1)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The folder of the bucket, taken from a file in it; null when the table at baseUri has none.
     */
    public static String getBucketPath(ContentResolver cr, Uri baseUri, int bucketId) {
        Cursor cursor = cr.query(baseUri, new String[]{MediaStore.MediaColumns.DATA},
                ImageColumns.BUCKET_ID + "=?", new String[]{String.valueOf(bucketId)}, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? new File(cursor.getString(0)).getParent() : null;
        } finally {
            cursor.close();
        }
    }

    public static void deleteFakeFile(ContentResolver cr, String folderPath) {
        cr.delete(FILES_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{fakePath(folderPath)});
    }
}
