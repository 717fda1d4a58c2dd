package com.android.gallery3d.exif;

/**
 * One EXIF entry to be written by {@link ExifInterface}: the attribute name as
 * android.media.ExifInterface knows it, and its value as text. Built with
 * {@link ExifInterface#buildTag(int, Object)}.
 */
public class ExifTag {

    private final String mName;
    private final String mValue;

    ExifTag(String name, String value) {
        mName = name;
        mValue = value;
    }

    String getName() {
        return mName;
    }

    String getValue() {
        return mValue;
    }
}
