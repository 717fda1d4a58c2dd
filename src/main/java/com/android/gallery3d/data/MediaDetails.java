/*
 * Callers fill a MediaDetails with addDetail, can add camera values with extractExifInfo, then
 * iterate it. Every value, whatever its type, is kept under an int index. Adding to an index that
 * already has a value replaces that value.
 */
package com.android.gallery3d.data;

import android.media.ExifInterface;

import com.bratero.crunch.crashlitics.Logger;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * The details of an item shown on its info screen, by key in key order. Values are shown as
 * their text.
 */
public class MediaDetails implements Iterable<Entry<Integer, Object>> {
    private static final Logger logger = Logger.getLogger(MediaDetails.class);

    public static final int INDEX_TITLE = 1;
    public static final int INDEX_PATH = 2;
    public static final int INDEX_DATETIME = 3;
    public static final int INDEX_LOCATION = 4;
    public static final int INDEX_WIDTH = 5;
    public static final int INDEX_HEIGHT = 6;
    public static final int INDEX_ORIENTATION = 7;
    public static final int INDEX_DURATION = 8;
    public static final int INDEX_MIMETYPE = 9;
    public static final int INDEX_SIZE = 10;
    public static final int INDEX_LAST_VIEWED = 13;
    public static final int INDEX_SHARES = 14;
    // from the EXIF data of JPEG files
    public static final int INDEX_MAKE = 100;
    public static final int INDEX_MODEL = 101;
    public static final int INDEX_FLASH = 102;
    public static final int INDEX_FOCAL_LENGTH = 103;
    public static final int INDEX_WHITE_BALANCE = 104;
    public static final int INDEX_APERTURE = 105;
    public static final int INDEX_EXPOSURE_TIME = 106;
    public static final int INDEX_ISO = 107;
    public static final int INDEX_CLOUD_SERVICE = 155;

    /**
     * A TreeMap keeps the entries sorted by index, so the order they were added in doesn't matter.
     * For example, adding INDEX_SIZE (10) before INDEX_TITLE (1) still iterates the title first.
     */
    private final TreeMap<Integer, Object> mDetails = new TreeMap<Integer, Object>();

    public void addDetail(int index, Object value) {
        // Any earlier value at this index is replaced. A null value is stored as given.
        mDetails.put(index, value);
    }

    @Override
    public Iterator<Entry<Integer, Object>> iterator() {
        // This iterates the map's own entry set, so removing through the iterator removes the
        // detail itself.
        return mDetails.entrySet().iterator();
    }

    /**
     * Adds the camera details that the file's EXIF data holds; an unreadable file adds none.
     */
    public static void extractExifInfo(MediaDetails details, String filePath) {
        try {
            // The constructor throws IOException when the file can't be read, so none of the tags
            // below are added.
            ExifInterface exif = new ExifInterface(filePath);
            addExif(details, exif, ExifInterface.TAG_MAKE, INDEX_MAKE);
            addExif(details, exif, ExifInterface.TAG_MODEL, INDEX_MODEL);
            addExif(details, exif, ExifInterface.TAG_FLASH, INDEX_FLASH);
            addExif(details, exif, ExifInterface.TAG_FOCAL_LENGTH, INDEX_FOCAL_LENGTH);
            addExif(details, exif, ExifInterface.TAG_WHITE_BALANCE, INDEX_WHITE_BALANCE);
            // The aperture detail is taken from the EXIF F-number tag.
            addExif(details, exif, ExifInterface.TAG_F_NUMBER, INDEX_APERTURE);
            addExif(details, exif, ExifInterface.TAG_EXPOSURE_TIME, INDEX_EXPOSURE_TIME);
            addExif(details, exif, ExifInterface.TAG_ISO_SPEED_RATINGS, INDEX_ISO);
        } catch (IOException e) {
            logger.warn("extractExifInfo: cannot read " + filePath + ": " + e);
        }
    }

    private static void addExif(MediaDetails details, ExifInterface exif, String tag, int index) {
        String value = exif.getAttribute(tag);
        // A tag the file lacks reads as null and is left out rather than stored as an empty
        // detail.
        if (value != null) {
            details.addDetail(index, value);
        }
    }
}
