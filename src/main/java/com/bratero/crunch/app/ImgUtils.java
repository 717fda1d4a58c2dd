package com.bratero.crunch.app;

import com.bratero.crunch.crunch.configurations.CrunchConfiguration;

import java.io.File;
import java.util.Locale;

/**
 * Static checks on image files and folders, made from the file name alone.
 */
public class ImgUtils {

    /**
     * JPEG 2000 extensions, including ".ice" for the files Jiffy writes (".iCe").
     */
    private static final String[] JP2_EXTENSIONS = {"jp2", "j2k", "jpf", "jpx", "ice"};

    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};

    /**
     * Folders the app itself writes its working files to; their media must not be crunched again.
     */
    private static final String[] EXCLUDED_FOLDERS = {
            CrunchConfiguration.JIFFY_ICE_FOLDER,
            CrunchConfiguration.JIFFY_IJP_FOLDER,
            CrunchConfiguration.JIFFY_LOG_FOLDER,
            CrunchConfiguration.JIFFY_VIDEO_FOLDER
    };

    /**
     * True for a JPEG 2000 file, Jiffy's ".iCe" output included. A null path is not JP2.
     */
    public static boolean isJp2(String filePath) {
        return hasExtension(filePath, JP2_EXTENSIONS);
    }

    public static boolean isImageByExtention(String filePath) {
        return hasExtension(filePath, IMAGE_EXTENSIONS) || isJp2(filePath);
    }

    /**
     * The file's length in bytes; 0 for a null path or a missing file.
     */
    public static long getImageFileSize(String filePath) {
        return filePath == null ? 0 : new File(filePath).length();
    }

    /**
     * True for the bucket names of the app's own working folders.
     */
    public static boolean isFolderExcluded(String bucketName) {
        if (bucketName != null) {
            for (String excluded : EXCLUDED_FOLDERS) {
                if (excluded.equals(bucketName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares the text after the last dot, ignoring case, with the given extensions.
     */
    static boolean hasExtension(String filePath, String[] extensions) {
        if (filePath == null) {
            return false;
        }
        int dot = filePath.lastIndexOf('.');
        if (dot < 0 || dot < filePath.lastIndexOf('/')) {
            return false;
        }
        String extension = filePath.substring(dot + 1).toLowerCase(Locale.US);
        for (String known : extensions) {
            if (known.equals(extension)) {
                return true;
            }
        }
        return false;
    }
}
