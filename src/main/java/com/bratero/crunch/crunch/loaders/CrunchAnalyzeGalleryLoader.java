/*
 * Estimates how many bytes could be freed by shrinking the device's photos and videos, using
 * aggregate COUNT and SUM queries against the MediaStore on a loader background thread.
 * loadInBackground first totals every image and video, then counts only the files that pass size
 * and dimension filters and turns their byte sums into a savings estimate. getValidateFoldersWhere
 * builds the extra selection appended to those filtered queries, and isValidResolution screens
 * videos that only carry a resolution string. All totals accumulate into one OptimizedResult that
 * is recreated on each load and returned after an optional padding sleep.
 */
package com.bratero.crunch.crunch.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.android.gallery3d.common.ApiHelper;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.optimization.OptimizationHellper;
import com.bratero.crunch.crunch.storage.StorageManager;

import java.io.File;
import java.util.List;

public class CrunchAnalyzeGalleryLoader extends AsyncTaskLoader<OptimizedResult> {
    private static final Logger logger = Logger.getLogger(CrunchAnalyzeGalleryLoader.class);
    /**
     * Aggregate projection, so each query yields a single row: column 0 is the count and column 1
     * the byte sum.
     */
    private final static String[] PROJECTION = new String[]{"COUNT(*)", "SUM(_size)"};
    /**
     * Adds resolution as column 2 so that rows grouped by resolution can be checked one by one.
     */
    private final static String[] PROJECTION_RESOLUTION = new String[]{"COUNT(*)", "SUM(_size)", "resolution"};

    /**
     * SQL AND binds tighter than OR, so this has two alternatives: both sides over 480 with pixel
     * count under the limit and file over 450600 bytes, or pixel count zero (no dimensions
     * recorded) with file over 550600 bytes.
     */
    private static final String IMAGE_WHERE = "( height > 480 AND width > 480 AND height * width < 24709120 AND _size > 450600 OR height * width = 0 AND _size > 550600 )";
    /**
     * Only videos whose height is between 240 and 1080 and width between 320 and 1920 count as
     * optimizable; isValidResolution applies the same ranges to resolution strings.
     */
    private static final String VIDEO_WHERE = "(height BETWEEN 240 AND 1080 AND width BETWEEN 320 AND 1920 )";
    private static final String TEMP_ANALYZE_LOG = "temp_analyze_log";
    /**
     * Assumed byte size of each photo after optimization; it is subtracted once per qualifying
     * photo in the savings estimate.
     */
    private static final long SIZE_AFTER_OPTIMIZATION = 450600L;
    /**
     * Excludes any path containing an "awaiting backup" or "Android" directory segment, so the
     * photo totals and the filtered queries skip those folders.
     */
    private static final String ALL_IMAGES_WHERE = MediaStore.Images.Media.DATA + " NOT LIKE '%" + File.separator + "awaiting backup" + File.separator +
            "%' AND " + MediaStore.Images.Media.DATA + " NOT LIKE '%" + File.separator + "Android" + File.separator +
            "%'";

    /**
     * Minimum duration in milliseconds that loadInBackground should take; shorter runs are padded
     * with a sleep.
     */
    private final long mAnalyzingTime;
    private OptimizedResult mOptimizedResult;

    public CrunchAnalyzeGalleryLoader(Context context, long analyzeTime) {
        super(context);
        mOptimizedResult = new OptimizedResult();
        this.mAnalyzingTime = analyzeTime;
    }

    /**
     * Returns a fragment that always starts with " AND ", so callers must append it to an existing
     * selection. With one existing unwritable root "/storage/ext1" it yields " AND _data NOT LIKE
     * '/storage/ext1%' AND " followed by ALL_IMAGES_WHERE. Roots that are null or absent on disk
     * add nothing.
     */
    public static String getValidateFoldersWhere(Context context) {
        String result = "";
        if (ApiHelper.CANT_WRITE_TO_SDCARD) {
            // Reads the unwritable-root list while holding the OptimizationHellper class lock.
            synchronized (OptimizationHellper.class) {
                List<String> extStorageList = StorageManager.from(context).getCanNotWriteRootPathsList();
                for (String ext : extStorageList) {
                    if (ext != null && new File(ext).exists()) {
                        result += " AND " + MediaStore.Images.Media.DATA + " NOT LIKE '" + ext + "%'";
                    }
                }
            }
        }
        return result + " AND " + ALL_IMAGES_WHERE;
    }

    @Override
    public OptimizedResult loadInBackground() {
        // Replaces the result set up in the constructor, so a repeated load never adds to the
        // previous run's totals.
        mOptimizedResult = new OptimizedResult();
        String extWhereString = getValidateFoldersWhere(getContext());
        long time = System.currentTimeMillis();

        long canOptimizePhotoCount = 0L;
        // Photo totals use only the folder exclusions, not the unwritable-root exclusions, so they
        // can include files the filtered query below leaves out.
        Cursor allImages = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, ALL_IMAGES_WHERE, null, null);
        if (allImages != null) {
            try {
                if (allImages.moveToFirst()) {
                    // Adds to the result object created at the start of this load, so each load
                    // starts from empty totals.
                    mOptimizedResult.mPhotoOriginalSize += allImages.getLong(1);
                    mOptimizedResult.mPhotoCount += allImages.getLong(0);
                }
            } finally {
                allImages.close();
            }
        } else {
            logger.warn("allImages is null");
        }
        // Video totals have no selection at all and count every external video.
        Cursor allVideos = getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null, null);
        if (allVideos != null) {
            try {
                if (allVideos.moveToFirst()) {
                    mOptimizedResult.mVideoOriginalSize += allVideos.getLong(1);
                    mOptimizedResult.mVideoCount += allVideos.getLong(0);
                }
            } finally {
                allVideos.close();
            }
        } else {
            logger.warn("allVideos is null");
        }

        Cursor imageCursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, IMAGE_WHERE + extWhereString, null,
                null);
        logger.debug("Image where: " + IMAGE_WHERE + extWhereString);
        if (imageCursor != null) {
            try {
                if (imageCursor.moveToFirst()) {
                    canOptimizePhotoCount = imageCursor.getLong(0);
                    long originalSize = imageCursor.getLong(1);
                    // Savings is the qualifying bytes minus the assumed optimized size for each
                    // photo: 10 photos totalling 10,000,000 bytes give 10,000,000 - 450600 * 10 =
                    // 5,494,000.
                    mOptimizedResult.mVocatedPhotoSize += originalSize - SIZE_AFTER_OPTIMIZATION * canOptimizePhotoCount;
                    logger.debug("ANALYZE IMAGES RESULT: totalImages = " + mOptimizedResult.mPhotoCount + " canBeCrunched = " + canOptimizePhotoCount + " originalSize = " + mOptimizedResult.mPhotoOriginalSize + " canBeVacated = " + mOptimizedResult.mVocatedPhotoSize);
                }
            } finally {
                imageCursor.close();
            }
        } else {
            logger.warn("image cursor is null");
        }
        // When photos exist but none qualify, the first 20 rows are logged with their raw
        // dimensions and size to show why the filter matched nothing.
        if (canOptimizePhotoCount == 0L && mOptimizedResult.mPhotoCount != 0) {
            String[] NEW_IMAGE_PROJECTION = new String[]{
                    MediaStore.Images.Media.HEIGHT,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATA
            };
            // The sort order string is appended after ORDER BY, which is how LIMIT is passed
            // through the resolver.
            Cursor logImageCursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, NEW_IMAGE_PROJECTION, null, null, BaseColumns._ID + " LIMIT 20");

            if (logImageCursor != null) {
                try {
                    if (logImageCursor.moveToFirst()) {

                        do {
                            String height = logImageCursor.getString(0);
                            String width = logImageCursor.getString(1);
                            String size = logImageCursor.getString(2);
                            String data = logImageCursor.getString(3);
                            logger.debug(TEMP_ANALYZE_LOG + " image: height: " + height + " width: " + width + " size: " + size + " data: " + data);
                        } while (logImageCursor.moveToNext());
                    }
                } finally {
                    if (logImageCursor != null)
                        logImageCursor.close();
                }
            } else {
                logger.warn("logImageCursor is null");
            }
        }
        Cursor videoCursor = getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, VIDEO_WHERE + extWhereString, null,
                null);
        logger.debug("Video where: " + VIDEO_WHERE + extWhereString);
        long canOptimizeVideoCount = 0L;
        if (videoCursor != null) {
            try {
                if (videoCursor.moveToFirst()) {
                    canOptimizeVideoCount = videoCursor.getLong(0);
                    long videoCanBeOptimizedSize = videoCursor.getLong(1);
                    // Assumes optimization frees 40% of a video's bytes. Multiplying before
                    // dividing keeps precision: 1,000,000 bytes gives 2,000,000 / 5 = 400,000.
                    mOptimizedResult.mVocatedVideoSize += 2L * videoCanBeOptimizedSize / 5L;
                    logger.debug("ANALYZE VIDEOS RESULT: totalVIdeos = " + mOptimizedResult.mVideoCount + " canBeCrunched = " + canOptimizeVideoCount + " originalSize = " + mOptimizedResult.mVideoOriginalSize + " canBeVacated = " + mOptimizedResult.mVocatedVideoSize);
                }
            } finally {
                videoCursor.close();
            }
        } else {
           logger.warn("Video curso is null");
        }

        logger.debug("Was not able to find videos by width and height");
        // The resolver wraps the selection in parentheses, so the closing one here lets GROUP BY be appended
        videoCursor = getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION_RESOLUTION,
                MediaStore.Video.Media.HEIGHT + " IS NULL AND " + MediaStore.Video.Media.WIDTH + " IS NULL"
                        + extWhereString + ") GROUP BY (resolution", null, null);
        if (videoCursor != null) {
            try {
                // A fresh cursor sits before the first row, so moveToNext visits every group,
                // including the first.
                while (videoCursor.moveToNext()) {
                    String resolution = videoCursor.getString(2);
                    logger.debug("found resolution " + resolution);
                    if (isValidResolution(resolution)){
                        logger.debug("resolution " + resolution + " is valid");
                        canOptimizeVideoCount += videoCursor.getLong(0);
                        long videoCanBeOptimizedSize = videoCursor.getLong(1);
                        mOptimizedResult.mVocatedVideoSize += 2L * videoCanBeOptimizedSize / 5L;
                    }
                    }
            }finally {
                videoCursor.close();
            }
        } else {
            logger.warn("videoCursor is null");
        }
        // Same diagnostic dump as for photos; it runs only when neither video pass found a
        // qualifying file but videos exist.
        if (canOptimizeVideoCount == 0L && mOptimizedResult.mVideoCount != 0) {
            String[] NEW_VIDEO_PROJECTION = new String[]{
                    MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.RESOLUTION
            };
            Cursor logVideoCursor = getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, NEW_VIDEO_PROJECTION, null, null, BaseColumns._ID + " LIMIT 20");

            if (logVideoCursor != null) {
                try {
                    if (logVideoCursor.moveToFirst()) {

                        do {
                            String height = logVideoCursor.getString(0);
                            String width = logVideoCursor.getString(1);
                            String size = logVideoCursor.getString(2);
                            String data = logVideoCursor.getString(3);
                            String resolution = logVideoCursor.getString(4);
                            logger.debug(TEMP_ANALYZE_LOG + " video: height: " + height + " width: " + width + " size: " + size + " data: " + data + " resolution: " + resolution);
                        } while (logVideoCursor.moveToNext());
                    }
                } finally {
                    logVideoCursor.close();
                }
            } else {
                logger.warn("logVideoCursor is null");
            }
        }
        logger.debug("ANALYZE VIDEOS RESULT BY RESOLUTION: totalVIdeos = " + mOptimizedResult.mVideoCount + " canBeCrunched = " + canOptimizeVideoCount + " originalSize = " + mOptimizedResult.mVideoOriginalSize + " canBeVacated = " + mOptimizedResult.mVocatedVideoSize);
        long analyzingTime = System.currentTimeMillis() - time;
        logger.debug("analyzing takes: " + analyzingTime + " milis");
        // wait so that the analysis lasts at least the requested time
        long waitTime = mAnalyzingTime - analyzingTime;
        // For example, a requested 3000 ms against 1200 ms of work sleeps 1800 ms. If the sleep is
        // interrupted, the interruption is only logged and the result is returned early.
        if (waitTime > 0L) {
            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                logger.error(e.toString());
            }
        }
        return mOptimizedResult;
    }

    /**
     * Parses "WIDTHxHEIGHT", so "1280x720" is valid and "3840x2160" is rejected by the range
     * check. A null string, a string with no "x", or non-numeric parts fall through to true, so
     * such groups are counted.
     */
    private boolean isValidResolution(String resolution) {

        if (resolution != null && resolution.contains("x")){
            String[] widthHeight = resolution.split("x");
            try {
                int width = Integer.parseInt(widthHeight[0]);
                int height = Integer.parseInt(widthHeight[1]);

                if (width < 320 || width > 1920 || height < 240 || height > 1080){
                    return false;
                }
                return true;
            }catch (NumberFormatException ex){
                logger.debug(ex.getMessage());
            }
        }
        return true;
    }

}
