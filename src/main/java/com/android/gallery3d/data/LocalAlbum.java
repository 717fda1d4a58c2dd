package com.android.gallery3d.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Media store look-ups for the items of local albums.
 */
public class LocalAlbum {

    /**
     * The row with this _id in the table at uri, or null when the provider gives no cursor. The
     * caller closes the cursor.
     */
    public static Cursor getItemCursor(ContentResolver resolver, Uri uri, String[] projection, int id) {
        return resolver.query(uri, projection, "_id=?", new String[]{String.valueOf(id)}, null);
    }
}
