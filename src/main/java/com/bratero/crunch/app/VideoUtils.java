package com.bratero.crunch.app;

/**
 * Static checks on video files, made from the file name alone.
 */
public class VideoUtils {

    private static final String[] VIDEO_EXTENSIONS = {"mp4", "3gp", "3gpp", "m4v", "mkv", "webm", "mov", "avi"};

    public static boolean isVideoByExtention(String filePath) {
        return ImgUtils.hasExtension(filePath, VIDEO_EXTENSIONS);
    }
}
