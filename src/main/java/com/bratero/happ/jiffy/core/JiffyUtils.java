/*
 * Static, stateless helpers shared by the transcoders: name and extension parsing on path strings,
 * extension checks that decide which sources are accepted, EXIF orientation to degrees, and small
 * null and close helpers.
 */
package com.bratero.happ.jiffy.core;

import android.media.ExifInterface;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class JiffyUtils {

	/**
	 * Returns its argument so the check can be used inline.
	 */
	public static <T> T checkNotNull(T object) {
        if (object == null) throw new NullPointerException();
        return object;
    }

    /**
     * Strips the directory and the last extension, so "/sdcard/a/photo.v2.jpg" gives "photo.v2".
     */
    public static String getNameWithoutExtention(String filePath) {
        File file = new File(filePath);
        String fileName = file.getName();
        return fileName.substring(0, fileName.lastIndexOf("."));
    }

    /**
     * Looks only at the text after the last dot, and only in all-lower or all-upper case, so
     * ".jpeg" and ".JPG" pass but ".Jpg" does not; a dot at index 0 does not count because the
     * index must be above 0.
     */
    public static boolean matchImageFileExtension(String path) {

        if (path.lastIndexOf('.') > 0) {
            int lastIndexOf = path.lastIndexOf('.');
            String extension = path.substring(lastIndexOf);
            if (extension.equals(".jpg") || extension.equals(".JPG")
                   || extension.equals(".jpeg")
                   || extension.equals(".JPEG")) {
                return true;
            }
        }
        return false;
    }

 
    /**
     * Only the three pure-rotation orientations map to degrees; normal, undefined and mirrored
     * orientations all give 0.
     */
    public static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        } else
            return 0;
    }

    /**
     * Same rule as the image check but case-insensitive, accepting .mp4 and .3gp in any case.
     */
    public static boolean matchVideoFileExtention(String path) {

        if (path.lastIndexOf('.') > 0) {
            int lastIndexOf = path.lastIndexOf('.');
            String extension = path.substring(lastIndexOf);
            if (extension.equalsIgnoreCase(".mp4")
                    || extension.equalsIgnoreCase(".3gp")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the other extension checks, a null path returns false instead of throwing.
     */
    public static boolean match3gpFileExtention(String path) {
        if (path!=null && path.lastIndexOf('.') > 0) {
            int lastIndexOf = path.lastIndexOf('.');
            String extension = path.substring(lastIndexOf);
            if (extension.equalsIgnoreCase(".3gp")) {
                return true;
            }
        }
        return false;
    } 	

    /**
     * Only IOException is swallowed; other exceptions from close still propagate.
     */
    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException t) {
            // do nothing
        }
    }
    
    /**
     * The result keeps the leading dot, as in ".jpg".
     */
    public static String getFileExtension(String sourceFile) {    	
    	int lastIndexOf = sourceFile.lastIndexOf('.');
    	
        return  sourceFile.substring(lastIndexOf);
    }
}
