package com.android.gallery3d.filtershow.tools;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.android.gallery3d.data.BucketHelper;
import com.bratero.crunch.crashlitics.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File work behind moving, replacing and deleting media files: byte copies, a move into another
 * bucket with its media database row, and removal of a picture's auxiliary files.
 */
public class SaveImage {

    private static final Logger logger = Logger.getLogger(SaveImage.class);

    /** Hidden folder beside a picture that holds its auxiliary files. */
    private static final String AUX_DIR_NAME = ".aux";

    private static final String BUCKET_ID = "bucket_id";
    private static final String BUCKET_DISPLAY_NAME = "bucket_display_name";
    private static final String DATE_TAKEN = "datetaken";

    /**
     * Removes the auxiliary files of the media row at uri: the files in the hidden ".aux" folder
     * beside it whose names start with the file's base name. The row must still exist, since the
     * file is found through it.
     */
    public static void deleteAuxFiles(ContentResolver contentResolver, Uri uri) {
        String path = null;
        Cursor cursor = contentResolver.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (path == null) {
            return;
        }
        File file = new File(path);
        final String prefix = baseName(file.getName()) + ".";
        File[] auxFiles = new File(file.getParentFile(), AUX_DIR_NAME).listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isFile() && f.getName().startsWith(prefix);
            }
        });
        if (auxFiles != null) {
            for (File auxFile : auxFiles) {
                if (!auxFile.delete()) {
                    logger.warn("deleteAuxFiles: cannot delete " + auxFile);
                }
            }
        }
    }

    /**
     * Copies sourceFile to destFile and inserts a row for it under baseUri that carries the
     * source row's values with the new path, name, size, bucket and date taken. The source file
     * and its row are left for the caller to remove. Returns the new row's Uri, or null when the
     * copy or the insert failed; then no copy is left behind.
     */
    public static Uri moveFileTo(Context context, Uri baseUri, Uri sourceUri, File sourceFile, File destFile,
            BucketHelper.BucketEntry destBucket, long dateTakenMs) {
        try {
            copyFile(sourceFile, destFile);
        } catch (IOException e) {
            logger.error("moveFileTo: cannot copy " + sourceFile + " to " + destFile + ": " + e);
            destFile.delete();
            return null;
        }
        // A move keeps the file's time, so the dates of the row stay true.
        destFile.setLastModified(sourceFile.lastModified());

        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        Cursor cursor = contentResolver.query(sourceUri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String name = cursor.getColumnName(i);
                        if (BaseColumns._ID.equals(name)) {
                            continue;
                        }
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                values.put(name, cursor.getLong(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                values.put(name, cursor.getDouble(i));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                values.put(name, cursor.getString(i));
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                values.put(name, cursor.getBlob(i));
                                break;
                            default:
                                values.putNull(name);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        values.put(MediaStore.MediaColumns.DATA, destFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, destFile.getName());
        if (values.containsKey(MediaStore.MediaColumns.TITLE)) {
            values.put(MediaStore.MediaColumns.TITLE, baseName(destFile.getName()));
        }
        values.put(MediaStore.MediaColumns.SIZE, destFile.length());
        values.put(BUCKET_ID, destBucket.bucketId);
        values.put(BUCKET_DISPLAY_NAME, destBucket.bucketName);
        values.put(DATE_TAKEN, dateTakenMs);

        Uri result = contentResolver.insert(baseUri, values);
        if (result == null) {
            logger.error("moveFileTo: cannot insert " + destFile + " into " + baseUri);
            destFile.delete();
        }
        return result;
    }

    public static void copyFile(File source, File dest) throws IOException {
        copyFile(source, new FileOutputStream(dest));
    }

    /**
     * Copies the file into the stream and closes the stream.
     */
    public static void copyFile(File source, OutputStream out) throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(source);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            if (in != null) {
                in.close();
            }
        }
    }

    private static String baseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot == -1 ? fileName : fileName.substring(0, dot);
    }
}
