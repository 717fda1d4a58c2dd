package com.android.gallery3d.exif;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the EXIF block of a JPEG file and rewrites its tags, handing the file work on to
 * android.media.ExifInterface.
 */
public class ExifInterface {

    /** The EXIF tag number of the orientation. */
    public static final int TAG_ORIENTATION = 0x0112;

    private android.media.ExifInterface mExif;
    private final List<ExifTag> mTags = new ArrayList<ExifTag>();

    /**
     * Throws FileNotFoundException for a missing file, IOException for one that can't be read.
     */
    public void readExif(String inFileName) throws IOException {
        mExif = new android.media.ExifInterface(inFileName);
    }

    /**
     * The thumbnail embedded in the EXIF block that {@link #readExif} read, or null.
     */
    public byte[] getThumbnail() {
        return mExif == null ? null : mExif.getThumbnail();
    }

    /**
     * A tag to pass to {@link #setTag}, or null when the tag is not one this class writes or the
     * value does not fit it. Only {@link #TAG_ORIENTATION} is written, with values 1 to 8.
     */
    public ExifTag buildTag(int tagId, Object value) {
        if (tagId != TAG_ORIENTATION || !(value instanceof Number)) {
            return null;
        }
        int orientation = ((Number) value).intValue();
        if (orientation < android.media.ExifInterface.ORIENTATION_NORMAL
                || orientation > android.media.ExifInterface.ORIENTATION_ROTATE_270) {
            return null;
        }
        return new ExifTag(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
    }

    /**
     * The EXIF orientation value of a clockwise rotation in degrees, e.g. 90 gives 6; a
     * rotation that is not a multiple of 90 gives the normal orientation.
     */
    public static int getOrientationValueForRotation(int degrees) {
        degrees %= 360;
        if (degrees < 0) {
            degrees += 360;
        }
        switch (degrees) {
            case 90:
                return android.media.ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return android.media.ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return android.media.ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return android.media.ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Keeps the tag for the next {@link #forceRewriteExif}; it replaces a kept tag of the same
     * name.
     */
    public void setTag(ExifTag tag) {
        for (int i = 0; i < mTags.size(); i++) {
            if (mTags.get(i).getName().equals(tag.getName())) {
                mTags.set(i, tag);
                return;
            }
        }
        mTags.add(tag);
    }

    /**
     * Writes the kept tags into the file's EXIF block, rewriting the file.
     */
    public void forceRewriteExif(String filename) throws IOException {
        android.media.ExifInterface exif = new android.media.ExifInterface(filename);
        for (ExifTag tag : mTags) {
            exif.setAttribute(tag.getName(), tag.getValue());
        }
        exif.saveAttributes();
    }
}
