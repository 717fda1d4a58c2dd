/*
 * Wraps one MediaStore video row as a gallery media item: the constructors and reload query the
 * external video table for a single id, or read a cursor the caller supplies, and copy the
 * projected columns into inherited fields. Durations are turned from milliseconds into whole
 * seconds, and the file's modification time is taken from disk. Those fields then drive the rest
 * of the class. getIceFile pairs the video with an IceFile record kept by IceManager, and
 * getSupportedOperations and optimize read the optimization flags. moveTo relocates the file and
 * updates both MediaStore and IceManager, while the nested LocalVideoRequest decodes thumbnails
 * from the file path.
 */
package com.android.gallery3d.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.text.TextUtils;

import com.android.gallery3d.common.BitmapUtils;
import com.android.gallery3d.filtershow.tools.SaveImage;
import com.android.gallery3d.util.GalleryUtils;
import com.android.gallery3d.util.ThreadPool;
import com.android.gallery3d.util.UpdateHelper;
import com.bratero.crunch.R;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crunch.optimization.ModifyException;
import com.bratero.crunch.crunch.optimization.OptimizationService;
import com.bratero.crunch.crunch.storage.SafManager;
import com.bratero.crunch.crunch.storage.StorageManager;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.crunch.iceservice.IceActionBroadcastReceiver;
import com.bratero.crunch.iceutil.BitmapRegionDecoderWrapper;
import com.bratero.happ.jiffy.Jiffy;

import java.io.File;

import org.apache.log4j.Logger;

// LocalVideo represents a video in the local storage.
public class LocalVideo extends LocalMediaItem {
    static Logger logger = Logger.getLogger("LocalVideo");

    public static final Path ITEM_PATH = Path.fromString("/local/video/item");

    /**
     * Whole seconds, truncated: a DURATION column of 61500 ms becomes 61.
     */
    public int durationInSec;

    /**
     * Column order here must match the INDEX_ constants below, because loadFromCursor and
     * updateFromCursor read by position; inserting a column shifts every later index.
     */
    public static final String[] PROJECTION = new String[]{
            Video.Media._ID, // 0
            Video.Media.TITLE, // 1
            Video.Media.MIME_TYPE, // 2
            Video.Media.LATITUDE, // 3
            Video.Media.LONGITUDE, // 4
            Video.Media.DATE_TAKEN, // 5
            Video.Media.DATE_ADDED, // 6
            Video.Media.DATE_MODIFIED, // 7
            Video.Media.DATA, // 8
            Video.Media.DURATION, // 9
            Video.Media.BUCKET_ID, // 10
            Video.Media.SIZE, // 11
            Video.Media.RESOLUTION, // 12
    };

    private static final int INDEX_ID = 0;
    private static final int INDEX_CAPTION = 1;
    private static final int INDEX_MIME_TYPE = 2;
    private static final int INDEX_LATITUDE = 3;
    private static final int INDEX_LONGITUDE = 4;
    private static final int INDEX_DATE_TAKEN = 5;
    private static final int INDEX_DATE_ADDED = 6;
    private static final int INDEX_DATE_MODIFIED = 7;
    private static final int INDEX_DATA = 8;
    private static final int INDEX_DURATION = 9;
    private static final int INDEX_BUCKET_ID = 10;
    private static final int INDEX_SIZE = 11;
    private static final int INDEX_RESOLUTION = 12;

    private final GalleryApp mApplication;

    /**
     * Recomputed from StorageManager.isFiltered on every load and update; while true,
     * getSupportedOperations never adds its extra bit and the item is not offered for
     * optimization.
     */
    protected boolean mIsExludedFromOptimization = false;

    /**
     * Looks up the row by id and throws RuntimeException if the query gives no cursor or no row;
     * the cursor is closed on both the success and the failure path.
     */
    public LocalVideo(Path path, GalleryApp context, int id) {
        super(path, nextVersionNumber());
        mApplication = context;
        ContentResolver resolver = mApplication.getContentResolver();
        Uri baseUri = Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = LocalAlbum.getItemCursor(resolver, baseUri, PROJECTION, id);
        if (cursor == null) {
            throw new RuntimeException("cannot get cursor for: " + path);
        }
        try {
            if (cursor.moveToNext()) {
                loadFromCursor(cursor);
            } else {
                throw new RuntimeException("cannot find data for: " + path);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the cursor's current row without moving or closing it, so the caller must position the
     * cursor first and remains responsible for closing it.
     */
    public LocalVideo(Path path, GalleryApp application, Cursor cursor) {
        super(path, nextVersionNumber());
        mApplication = application;
        loadFromCursor(cursor);
    }

    /**
     * Re-queries the same id and hands the row to updateContent together with the IceManager,
     * SafManager and StorageManager for the app context, then returns mDataVersion as it stands
     * after that call.
     */
    @Override
    public long reload() {
        ContentResolver resolver = mApplication.getContentResolver();
        Uri baseUri = Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = LocalAlbum.getItemCursor(resolver, baseUri, PROJECTION, id);
        if (cursor == null) {
            throw new RuntimeException("cannot get cursor for: " + mPath);
        }
        try {
            if (cursor.moveToNext()) {
                updateContent(cursor, IceManager.from(mApplication.getAndroidContext()), SafManager.from(mApplication.getAndroidContext()), StorageManager.from(mApplication.getAndroidContext()));
            } else {
                throw new RuntimeException("cannot find data for: " + mPath);
            }
        } finally {
            cursor.close();
        }
        return mDataVersion;
    }

    private void loadFromCursor(Cursor cursor) {
        id = cursor.getInt(INDEX_ID);
        caption = cursor.getString(INDEX_CAPTION);
        mimeType = cursor.getString(INDEX_MIME_TYPE);
        latitude = cursor.getDouble(INDEX_LATITUDE);
        longitude = cursor.getDouble(INDEX_LONGITUDE);
        dateAddedInSec = cursor.getLong(INDEX_DATE_ADDED);
        // On first load, the taken and modified dates come from their own columns.
        dateTakenInMs = cursor.getLong(INDEX_DATE_TAKEN);
        dateModifiedInSec = cursor.getLong(INDEX_DATE_MODIFIED);
        // Integer division truncates toward zero: 999 ms yields 0, which getDetails treats as
        // having no duration.
        durationInSec = cursor.getInt(INDEX_DURATION) / 1000;
        bucketId = cursor.getInt(INDEX_BUCKET_ID);
        fileSize = cursor.getLong(INDEX_SIZE);
        filePath = cursor.getString(INDEX_DATA);

        mIsExludedFromOptimization = StorageManager.isFiltered(filePath);

        // mDateModified holds milliseconds: it comes from the file on disk when a path exists,
        // otherwise from the taken date. File.lastModified returns 0 when the file cannot be read,
        // and that 0 is stored as is.
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            mDateModified = file.lastModified();
        } else {
            mDateModified = dateTakenInMs;
        }
        parseResolution(cursor.getString(INDEX_RESOLUTION));
    }

    /**
     * Splits a string such as "1920x1080" at the first 'x' into width 1920 and height 1080. Width
     * and height change only if both halves parse, so a null value, a string without 'x', or a bad
     * number like "abcx720" keeps the previous values; the last case also logs a warning.
     */
    private void parseResolution(String resolution) {
        if (resolution != null) {
            int separatorIndex = resolution.indexOf('x');
            if (separatorIndex != -1) {
                try {
                    int newWidth = Integer.parseInt(resolution.substring(0, separatorIndex));
                    int newHeight = Integer.parseInt(resolution.substring(separatorIndex + 1));
                    width = newWidth;
                    height = newHeight;
                } catch (Throwable t) {
                    logger.warn("parseresolutuin: " + t);
                }
            }
        }
    }

    /**
     * Each uh.update call returns the new value and records whether it differed from the old one,
     * so the method returns true when any field routed through uh changed.
     */
    @Override
    protected boolean updateFromCursor(Cursor cursor) {
        UpdateHelper uh = new UpdateHelper();
        id = uh.update(id, cursor.getInt(INDEX_ID));
        caption = uh.update(caption, cursor.getString(INDEX_CAPTION));
        mimeType = uh.update(mimeType, cursor.getString(INDEX_MIME_TYPE));
        latitude = uh.update(latitude, cursor.getDouble(INDEX_LATITUDE));
        longitude = uh.update(longitude, cursor.getDouble(INDEX_LONGITUDE));
        dateTakenInMs = uh.update(dateTakenInMs, cursor.getLong(INDEX_DATE_TAKEN));
        dateAddedInSec = uh.update(dateAddedInSec, cursor.getLong(INDEX_DATE_ADDED));
        dateModifiedInSec = uh.update(dateModifiedInSec, cursor.getLong(INDEX_DATE_MODIFIED));
        filePath = uh.update(filePath, cursor.getString(INDEX_DATA));
        durationInSec = uh.update(durationInSec, cursor.getInt(INDEX_DURATION) / 1000);
        bucketId = uh.update(bucketId, cursor.getInt(INDEX_BUCKET_ID));
        fileSize = uh.update(fileSize, cursor.getLong(INDEX_SIZE));
        // This flag is not routed through uh, so a change in it alone does not make the method
        // return true.
        mIsExludedFromOptimization = StorageManager.isFiltered(filePath);

        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            mDateModified = uh.update(mDateModified, file.lastModified());
        } else {
            // Assigned directly rather than through uh, so this branch never counts as an update.
            mDateModified = dateTakenInMs;
        }
        return uh.isUpdated();
    }

    /**
     * Returns the IceFile record for this path, creating one when IceManager has none. A new
     * record starts as NON_OPTIMIZED. It becomes CANT_MODIFY when neither direct storage nor SAF
     * allows writing, and NOT_VALID when the file is writable but its extension fails the video
     * check. Write permission is tested first, so an unwritable file with a bad extension gets
     * CANT_MODIFY.
     */
    @Override
    protected IceFile getIceFile(IceManager iceManager, SafManager saf, StorageManager storageManager) {
        IceFile iceFile = iceManager.getIceFile(getFilePath());
        if (iceFile == null) {
            boolean canWriteToFile = storageManager.canWrite(filePath) || saf.canWriteUsingSaf(filePath);
            int optLevel = IceFile.OptimizationLevel.NON_OPTIMIZED;
            if (!canWriteToFile) {
                optLevel = IceFile.OptimizationLevel.CANT_MODIFY;
            } else if (!Jiffy.isValidVideoExtension(getFilePath())) {
                optLevel = IceFile.OptimizationLevel.NOT_VALID;
            }
            // Last argument is the video file type
            iceFile = iceManager.createIceFile(getFilePath(), getContentUri(), bucketId, mDateModified, fileSize, optLevel, IceFile.FileType.VIDEO);
        } else if (iceFile.getDateModified() < mDateModified) {
            boolean canBeOptimized = (storageManager.canWrite(filePath) || saf.canWriteUsingSaf(filePath)) && Jiffy.isValidVideoExtension(getFilePath());
            // A changed file that is writable and has a valid video extension drops back to
            // NON_OPTIMIZED; otherwise the stored level is kept.
            int optLevel = canBeOptimized ? IceFile.OptimizationLevel.NON_OPTIMIZED : iceFile.getOptimizationLevel();

            long originalFileSize = fileSize;

            // For a LIGHT-level record, the stored original size is passed on instead of the
            // current fileSize.
            if (iceFile.getOptimizationLevel() == IceFile.OptimizationLevel.LIGHT) {
                originalFileSize = iceFile.getOriginalFileSize();
            }

            iceManager.updateModifyDate(getFilePath(), mDateModified, originalFileSize, optLevel);
        }

        return iceFile;
    }

    @Override
    public ThreadPool.Job<Bitmap> requestImage(int type) {
        // dateModifiedInSec is passed to ImageCacheRequest as timeModified, along with the file
        // path that the nested request decodes from.
        return new LocalVideoRequest(mApplication, getPath(), dateModifiedInSec, type,
                filePath);
    }

    @Override
    public ThreadPool.Job<BitmapRegionDecoderWrapper> requestLargeImage() {
        throw new UnsupportedOperationException("Cannot regquest a large image to a local video!");
    }

    @Override
    public int getSupportedOperations() {
        // Starts from a fixed base bitmask. The 0x80000 bit is OR-ed in only when all of these
        // hold: the item is not path-filtered, not crunching, not queued, not optimized, its level
        // is not 2, and it is not at CANT_MODIFY.
        int operation = 330885;
        boolean isUnpackQueued = mOptimizationLevel == 2;

        if (!mIsExludedFromOptimization && !isCrunching && !isInQueue && !isOptimized() && !isUnpackQueued && !isOnSDcard()) {
            operation |= 0x80000;
        }

        return operation;
    }

    @Override
    public void delete() {
        // ContentResolver.delete is a synchronous provider call, and the assertion keeps it off
        // the render thread.
        GalleryUtils.assertNotInRenderThread();
        Uri baseUri = Video.Media.EXTERNAL_CONTENT_URI;
        mApplication.getContentResolver().delete(baseUri, Video.Media._ID + "=?",
                new String[]{String.valueOf(id)});

        // After the MediaStore row is removed, the matching IceFile record and the actions keyed
        // by this item's content URI are deleted as well.
        mApplication.getIceManager().deleteIceFile(filePath);
        mApplication.getIceManager().deleteActions(getContentUri());
    }

    @Override
    public void rotate(int degrees) {
        // a no op
    }

    @Override
    public Uri getContentUri() {
        Uri baseUri = Video.Media.EXTERNAL_CONTENT_URI;
        // Appends the numeric id to the external video URI; id 42, for example, gives a URI ending
        // in /42.
        return baseUri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public Uri getPlayUri() {
        return getContentUri();
    }

    @Override
    public int getMediaType() {
        return 4;
    }

    public int getDurationInSec() {
        return durationInSec;
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        // A zero duration, including any clip shorter than one second after truncation, adds no
        // duration detail.
        if (durationInSec > 0) {
            details.addDetail(MediaDetails.INDEX_DURATION,
                    GalleryUtils.formatDuration(mApplication.getAndroidContext(), durationInSec));
        }
        return details;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public long getSize() {
        return fileSize;
    }

    @Override
    public String getFileName() {
        // Null when filePath is null; otherwise the last path segment, so /a/b/clip.mp4 gives
        // clip.mp4.
        String name = null;
        if (filePath != null) {
            File file = new File(filePath);
            name = file.getName();
        }
        return name;
    }

    @Override
    public void moveTo(BucketHelper.BucketEntry destBucket) throws ModifyException {
        ContentResolver contentResolver = mApplication.getContentResolver();
        Uri realUri = MediaStore.Files.getContentUri("external");
        File folder = null;
        boolean deleteFake = false;
        // Items at the CANT_MODIFY level are refused before any folder is created.
        if (isOnSDcard()) {
            throw new ModifyException();
        }
        try {
            if (destBucket.bucketId == 0) {

                String folderName = destBucket.bucketName;
                folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);

                // mkdirs returns false when the folder already exists, so an existing directory
                // still counts as success.
                boolean success = folder.mkdirs();
                if (!success) {
                    success = folder.isDirectory();
                }

                if (!success) {
                    logger.warn("moveTo: can not create folder : " + folder.getAbsolutePath());
                    throw new ModifyException();
                }

                logger.debug("new folder created " + folder.getAbsolutePath());

                String folderAbsPath = folder.getAbsolutePath();
                BucketHelper.fakeInsert(contentResolver, folderAbsPath);
                deleteFake = true;

                BucketHelper.BucketEntry entry = BucketHelper.getBucketFromFilePath(contentResolver, folderAbsPath);
                if (entry == null) {
                    throw new IllegalArgumentException("can not get bucket Id of new folder " + folder.getAbsolutePath());
                }

                destBucket.bucketId = entry.bucketId;
                destBucket.bucketName = entry.bucketName;

            } else {
                // For an existing bucket, the folder path is looked up from the MediaStore files
                // table.
                String folderPath = BucketHelper.getBucketPath(contentResolver, realUri, destBucket.bucketId);
                folder = new File(folderPath);
            }

            // If the folder is missing or is not a directory, nothing is moved and the method
            // returns normally.
            if (folder.exists() && folder.isDirectory()) {
                File sourceFile = new File(filePath);
                Uri sourceUri = getContentUri();

                String fileName = getFileName();
                File destFile = new File(folder, fileName);

                // On a name clash, clip.mp4 tries clip-1.mp4, clip-2.mp4 and so on until a free
                // name is found; a name without a dot gets the suffix at its end, as in clip-1.
                if (destFile.exists()) {

                    int pos = fileName.lastIndexOf(".");
                    String fileNameWithoutExtention;
                    String extention;
                    if (pos == -1) {
                        fileNameWithoutExtention = fileName;
                        extention = "";
                    } else {
                        fileNameWithoutExtention = fileName.substring(0, pos);
                        extention = fileName.substring(pos);
                    }

                    int sufix = 1;
                    do {
                        destFile = new File(folder, fileNameWithoutExtention + "-" + sufix++ + extention);
                    } while (destFile.exists());
                }

                Uri baseUri = Video.Media.EXTERNAL_CONTENT_URI;
                long dateTaken = getDateInMs();

                String oldfilepath = sourceFile.getAbsolutePath();
                String newfilepath = destFile.getAbsolutePath();
                IceManager iceManager = mApplication.getIceManager();

                Uri newUri = SaveImage.moveFileTo(mApplication.getAndroidContext(), baseUri, sourceUri, sourceFile, destFile, destBucket, dateTaken);

                // A null URI from moveFileTo leaves both the source row and IceManager untouched.
                if (newUri != null) {
                    // IceManager is repointed to the new path and URI before the old row is
                    // deleted; a deleted-row count other than one is only logged.
                    iceManager.updateFilePath(oldfilepath, newfilepath, newUri, destBucket.bucketId);
                    logger.debug("moveTO: DELETING sourceuRI FOR" + oldfilepath);
                    int rows = contentResolver.delete(sourceUri, null, null);
                    if (rows != 1) {
                        logger.error("deleted rows" + rows);
                    }
                    // The source file is removed if it still exists after moveFileTo returns.
                    if (sourceFile.exists()) {
                        sourceFile.delete();
                    }
                    iceManager.updateActionsFilepath(oldfilepath, newfilepath);
                }
            }
        } finally {
            if (deleteFake && folder != null) {
                BucketHelper.deleteFakeFile(contentResolver, folder.getAbsolutePath());
            }
        }
    }

    @Override
    public void updateLastTimeViewed(long time) {
        // Only a changed time is stored and broadcast, so repeated calls with the same time send a
        // single view action.
        if (mLastTimeViewed != time) {
            mLastTimeViewed = time;
            IceActionBroadcastReceiver.sendViewAction(mApplication.getAndroidContext(), getContentUri(), getFilePath(), time);
        }
    }

    @Override
    public void optimize() {
        // Does nothing for an item that is already optimized, queued, crunching, or at the
        // CANT_MODIFY level; otherwise it asks OptimizationService to optimize the path passed as
        // EXTRA_STREAM.
        if (!mIsOptimized && !isInQueue && !isCrunching && !isOnSDcard()) {
            Context context = mApplication.getAndroidContext();

            Intent intent = new Intent("com.bratero.crunch.crunch.OptimizeAction");
            intent.setClass(context, OptimizationService.class);
            intent.putExtra(Intent.EXTRA_STREAM, filePath);
            context.startService(intent);
        }
    }

    @Override
    public void cancelOptimization() {
        // Sent with no state check, using the same EXTRA_STREAM path key that optimize uses.
        Context context = mApplication.getAndroidContext();

        Intent intent = new Intent("com.bratero.crunch.crunch.CancelOptimizationAction");
        intent.setClass(context, OptimizationService.class);
        intent.putExtra(Intent.EXTRA_STREAM, filePath);
        context.startService(intent);
    }

    @Override
    public boolean isOnSDcard() {
        // Judged purely by the optimization level: true exactly when it equals CANT_MODIFY, the
        // level getIceFile assigns to files it cannot write.
        return mOptimizationLevel == IceFile.OptimizationLevel.CANT_MODIFY;
    }

    /**
     * Thumbnail job that passes ImageCacheRequest a video placeholder drawable and the target size
     * for the requested type; decoding reads the video file itself.
     */
    public static class LocalVideoRequest extends ImageCacheRequest {
        private String mLocalFilePath;

        LocalVideoRequest(GalleryApp application, Path path, long timeModified,
                          int type, String localFilePath) {
            super(application, path, timeModified, type,
                    MediaItem.getTargetSize(type), R.drawable.video_placeholder);
            mLocalFilePath = localFilePath;
        }

        @Override
        public Bitmap onDecodeOriginal(ThreadPool.JobContext jc, int type) {
            // A null frame and a cancelled job both yield null.
            Bitmap bitmap = BitmapUtils.createVideoThumbnail(mLocalFilePath);
            if (bitmap == null || jc.isCancelled()) return null;
            return bitmap;
        }
    }
}
