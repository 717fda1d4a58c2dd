/*
 * Describes one storage root: its path, the flags reported by the platform, a write flag set by
 * the manager, and free space measured with StatFs. Free space is cached for two seconds, and the
 * last good measurement is reused when StatFs rejects the path; other failures surface as
 * StorageVolumeException. It also creates the backup and video subfolders under the root and moves
 * files into the backup folder, renaming within this volume and copying across volumes.
 */
package com.bratero.crunch.crunch.storage;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.DocumentsContract;

import com.android.gallery3d.common.Utils;
import com.android.gallery3d.filtershow.tools.SaveImage;
import com.bratero.crunch.crunch.optimization.OptimizationHellper;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class StorageVolume {
    private static Logger logger = Logger.getLogger("StorageVolume");

    /**
     * Bytes that must remain free beyond any request; see hasEnaughtSpace.
     */
    public static final long MIN_SPACE_ON_VOLUME = 5000000;

    private String mRootPath;
    private boolean mIsEmulated;
    private boolean mIsRemovable;
    /**
     * Writable until the manager's write check says otherwise.
     */
    private boolean mCanWrite = true;
    private long mAvaibleMemroy;
    private long mLastTimeMeasured = 0;
    private String mUuid = null;
    /**
     * Last successful measurement, or -1 before any, used as the fallback when StatFs rejects the
     * path.
     */
    private long mPreviousAvaibleMemory = -1;

    /**
     * Plain string prefix test on the root path; null never matches.
     */
    public boolean isMatched(String filePath) {
        boolean result = false;

        if(filePath != null) {
            if(filePath.startsWith(mRootPath)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Video needs twice its size: 10,000,000 bytes must fit as 20,000,000 plus the reserve.
     */
    public boolean hasEnaughtSpaceForVideo(long videoSize) throws StorageVolumeException {
        return hasEnaughtSpace(videoSize * 2);
    }

    public boolean hasEnaughtSpaceForImage(long imageSize) throws StorageVolumeException {
        return hasEnaughtSpace(imageSize);
    }

    public void setWritable(boolean isWritable) {
        mCanWrite = isWritable;
    }

    @SuppressLint("NewApi")
    private static Uri prepareTreeUri(Uri treeUri) {
        return DocumentsContract.buildDocumentUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri));
    }

    public String getUuid() {
        return mUuid;
    }

    public StorageVolume(String rootPath, String uuid, boolean isEmulated, boolean isRemovable) {
        mRootPath = rootPath;
        mIsEmulated = isEmulated;
        mIsRemovable = isRemovable;
        mUuid = uuid;
    }

    public String getRootPath() {
        return mRootPath;
    }

    /**
     * Creates "awaiting backup" with mkdir, so the root itself must already exist; returns null
     * when creation fails.
     */
    public String getAwaitingBackupPath() {
        String resultPath = null;

        File file = new File(mRootPath, "awaiting backup");
        if(!file.exists()) {
            if(!file.mkdir()) {
                return resultPath;
            }
        }

        resultPath = file.getAbsolutePath();

        return resultPath;
    }

    /**
     * Unlike the backup folder, this uses mkdirs, so missing parents are created too.
     */
    public String getVideoFolder() {
        String resultPath = null;

        File file = new File(mRootPath, ".Video");
        if(!file.exists()) {
            if(!file.mkdirs()) {
                return resultPath;
            }
        }

        resultPath = file.getAbsolutePath();

        return resultPath;
    }

    public String moveToAwaitingBackupFolder(String sourcePath) {
        String result = null;

        if(!Utils.isNullOrEmpty(sourcePath)) {
            File backupFolder = new File(mRootPath, "awaiting backup");
            result = moveFile(sourcePath, backupFolder);
        }

        return result;
    }

    /**
     * Remeasures only when more than 2000 ms have passed since the last measurement; the initial
     * time of 0 forces a measurement on the first call.
     */
    public long getAvaibleMemroy() throws StorageVolumeException {
        long curTime = System.currentTimeMillis();
        if(curTime - mLastTimeMeasured > 2000) {
            mAvaibleMemroy = calculateAvaibleMemory();
            mLastTimeMeasured = curTime;
        }

        return mAvaibleMemroy;
    }

    public boolean isIsEmulated() {
        return mIsEmulated;
    }

    public boolean isIsRemovable() {
        return mIsRemovable;
    }

    public boolean isCanWrite() { return mCanWrite; }

    /**
     * Returns the destination path, or null when the source is missing, the folder cannot be made,
     * or the move fails. A source on this volume is renamed; one elsewhere is copied and then the
     * source is deleted.
     */
    private String moveFile(String sourcePath, File destFolder) {
        String resultPath = null;

        File sourceFile = new File(sourcePath);

        if(sourceFile.exists()) {
            if(destFolder.exists() || destFolder.mkdir()) {
                String sourceFileName = sourceFile.getName();

                resultPath = OptimizationHellper.getFreeFilePath(destFolder, sourceFileName);

                File destFile = new File(resultPath);

                if(isMatched(sourcePath)) {
                    if(!sourceFile.renameTo(destFile)) {
                        resultPath = null;
                    }
                } else {
                    try {
                        SaveImage.copyFile(sourceFile, destFile);
                        sourceFile.delete();

                    } catch (IOException e) {
                        logger.error("Can not write to file, because of " + e);
                        resultPath = null;
                    }
                }
            }
        }

        return resultPath;
    }

    /**
     * Strict comparison: needing 10,000,000 bytes requires more than 15,000,000 available.
     */
    private boolean hasEnaughtSpace(long needed) throws StorageVolumeException {
        return needed + MIN_SPACE_ON_VOLUME < getAvaibleMemroy();
    }

    @SuppressLint("NewApi")
    private long calculateAvaibleMemory() throws StorageVolumeException {
        long availableMemory;
        final StatFs statInternal;

        try {
            statInternal = new StatFs(mRootPath);
        } catch (IllegalArgumentException iae) {
            if(mPreviousAvaibleMemory < 0){
                throw new StorageVolumeException("Can not get size of volume " + toString(), iae);
            } else {
                logger.warn("can not get avaible memory, using previous value");
                return mPreviousAvaibleMemory;
            }
        } catch (Exception ex) {
            throw new StorageVolumeException("Can not get size of volume " + toString(), ex);
        }

        if (Build.VERSION.SDK_INT > 18) {
            mPreviousAvaibleMemory = statInternal.getAvailableBlocksLong()
                    * statInternal.getBlockSizeLong();
            availableMemory = mPreviousAvaibleMemory;
        } else {
            // Widening to long before multiplying keeps large volumes from overflowing int:
            // 1,000,000 blocks of 4096 bytes is 4,096,000,000.
            mPreviousAvaibleMemory = ((long) statInternal.getAvailableBlocks())
                    * statInternal.getBlockSize();
            availableMemory = mPreviousAvaibleMemory;
        }

        return availableMemory;
    }

    @Override
    public String toString() {
        return "StorageVolume[" +
                " root = " + mRootPath +
                " isEmulated = " + mIsEmulated +
                " isRemovable = " + mIsRemovable +
                " canWrite = " + mCanWrite +
                "]";

    }
}
