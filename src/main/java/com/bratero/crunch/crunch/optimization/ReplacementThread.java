/*
 * Runs a background worker that takes queued IceFile items one at a time and replaces each
 * original media file in place with its smaller light copy, then reports the result to a listener.
 * Callers enqueue with addUri and steer the worker with pause, resume, stop and clear, all of
 * which synchronize on the queue, whose monitor the worker waits on while idle or paused. For each
 * file, optimize checks that it exists, and optimizeLight swaps the files, updates IceManager and
 * the media provider. The freed bytes travel in a Bundle to OptimizationHandler, which calls
 * onSuccess or onFail on the handler's thread.
 */
package com.bratero.crunch.crunch.optimization;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.android.gallery3d.filtershow.tools.SaveImage;
import com.crashlytics.android.Crashlytics;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunch.storage.SAFException;
import com.bratero.crunch.crunch.storage.SafManager;
import com.bratero.crunch.crunch.storage.StorageManager;
import com.bratero.crunch.crunch.storage.StorageVolume;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.crunch.iceutil.UriHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;

class ReplacementThread extends Thread {
    /**
     * Bundle keys written by optimize and read back by OptimizationHandler, so both sides must use
     * these same constants.
     */
    private static final String VACATED_SPACE_BUNDLE = "vacetedSpaceBundle";

    private static final String ORIGINAL_SPACE_BUNDLE = "originalSpaceBundle";

    /**
     * Substring looked for in IOException messages to tell permission failures, raised as
     * ModifyException, apart from other I/O errors.
     */
    private static final String PERMISSION_EXCEPTION_MESSAGE = "EACCES (Permission denied)";

    static Logger logger = Logger.getLogger("ReplacementThread");

    private Context mContext;
    private IceManager mIceManager;
    private Queue<IceFile> mQueue = new LinkedList<IceFile>();
    /**
     * Set while a file is processed outside the queue lock, so isEmpty still reports the thread as
     * busy during that work.
     */
    private IceFile mCurrentIceFile;

    private Handler mHandler;
    private StorageManager mStorageManager;

    /**
     * The flags are volatile because the worker reads them while other threads write them; writers
     * also hold the queue lock so the wait loop sees each change when it is notified.
     */
    private volatile boolean mIsPaused = false;
    /**
     * Kept separately from mQueue.isEmpty(): addUri sets it false, and clear and the start of each
     * loop pass set it true.
     */
    private volatile boolean mIsEmpty = true;
    private volatile boolean mIsStopped = false;
    /**
     * Notified each time a loop pass finds the queue drained, for anything waiting on that lock
     * for the work to finish.
     */
    private Object mEmptyLock = new Object();
    private SafManager mSafManager;

    public ReplacementThread(Context context,IceManager iceManager, OptimizationListener listeners) {
        mIceManager = iceManager;
        mContext = context;

        // A Handler built with no Looper argument binds to the constructing thread's Looper, so
        // listener callbacks run on that thread rather than on this worker.
        mHandler = new OptimizationHandler(listeners);

        mStorageManager = StorageManager.from(context);
        mSafManager = SafManager.from(mContext);
    }

    /**
     * Null items are ignored; notify wakes the worker if it is waiting for work.
     */
    public void addUri(IceFile iceFile) {
        if (iceFile == null) { return; }
        synchronized (mQueue) {
            mQueue.add(iceFile);
            mIsEmpty = false;
            mQueue.notify();
        }
    }

    /**
     * Each dropped file is marked with setProcess(false); the file already being replaced
     * (mCurrentIceFile) is not touched.
     */
    public void clear() {
        synchronized (mQueue) {
            while (!mQueue.isEmpty()) {
                IceFile iceFile = mQueue.remove();
                if (iceFile != null) {
                    iceFile.setProcess(false);
                }
            }
            mIsEmpty = true;
        }
    }

    @Override
    public void run() {
        // Each pass handles at most one file, and the stop flag is checked only between files, so
        // a replacement in progress always runs to the end.
        while (!mIsStopped) {
            optimizeLoop();
        }
        mQueue = null;
    }

    /**
     * No notify is needed: the worker sees the flag at its next wait check, after the current file
     * finishes.
     */
    public void pauseOptimization() {
        synchronized (mQueue) {
            mIsPaused = true;
        }
    }

    /**
     * The notify lets a waiting worker leave its wait loop, return from optimizeLoop and end run.
     */
    public void stopProcessing() {
        synchronized (mQueue) {
            mIsStopped = true;
            mQueue.notify();
        }
    }

    public void resumeOptimization() {
        synchronized (mQueue) {
            mIsPaused = false;
            mQueue.notify();
        }
    }

    public boolean isEmpty() {
        synchronized (mQueue) {
            // True only when nothing is queued and no file is in progress.
            return mQueue.isEmpty() && mCurrentIceFile == null;
        }
    }

    public boolean isPausedOptimization() {
        // An idle thread also counts as paused, so an empty queue reports true even if resume was
        // called.
        return isEmpty() || mIsPaused;
    }

    private void optimizeLoop() {
        synchronized (mQueue) {
            // Resets mIsEmpty once the last item has been taken, because addUri only ever sets it
            // false.
            if (mQueue.isEmpty()) {
                mIsEmpty = true;
                synchronized(mEmptyLock) {
                    mEmptyLock.notify();
                }
            }
            // A loop rather than a single wait: for example, resume with an empty queue clears
            // mIsPaused but leaves mIsEmpty true, so the worker goes back to waiting; it also
            // absorbs spurious wakeups.
            while ((mIsEmpty || mIsPaused) && !mIsStopped) {
                try {
                    logger.debug("optimizeLoop: is empty WAIT");
                    mQueue.wait();
                }
                catch (InterruptedException e) {
                    logger.error("optimizeLoop: " + e.getMessage());
                }
            }
            if (mIsStopped) { return; }

            // The check at the top of each pass and clear keep mIsEmpty true whenever the queue is
            // empty, so remove() finds an element here.
            mCurrentIceFile = mQueue.remove();
        }

        // Runs outside the lock so addUri and the control methods are not blocked during file I/O.
        optimize(mCurrentIceFile);
        mCurrentIceFile = null;
    }

    /**
     * Any Throwable becomes a REPLACE_ERROR message, so one bad file cannot end the worker, and
     * exactly one message is sent per file. Errors caught inside optimizeLight do not reach this
     * catch.
     */
    private void optimize(IceFile iceFile) {
        Message msg = null;
        Bundle data = new Bundle();
        try {
            if (OptimizationPipeline.iceFileExists(mContext,iceFile)) {
                long vacetedSpace = optimizeLight(iceFile, data);
                msg = mHandler.obtainMessage(OptimizationErrorCodes.OPTIMIZATION_OK, iceFile);

                // Filled only on the success path; a failure message carries an empty Bundle.
                data.putLong(VACATED_SPACE_BUNDLE, vacetedSpace);
                data.putLong(ORIGINAL_SPACE_BUNDLE, iceFile.getOriginalFileSize());
            }
            else {
                msg = mHandler.obtainMessage(OptimizationErrorCodes.REPLACE_ERROR, iceFile);
                logger.error("optimize: iceFile not exists: " + iceFile);
            }
        }
        catch (Throwable e) {
            msg = mHandler.obtainMessage(OptimizationErrorCodes.REPLACE_ERROR, iceFile);
            logger.error("optimize: get exception for uri " + iceFile + " " + e);
        }
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    /**
     * Returns the bytes freed by putting the light file at the original path, clamped to at least
     * 0.
     */
    private long optimizeLight(IceFile iceFile, Bundle data) throws OptimizationException {
        long deltaSpace = 0;
        try {
            String originalFilepath = iceFile.getOriginalFilepath();
            String aggressiveFilepath = iceFile.getLightFilepath();

            File originalFile = new File(originalFilepath);
            // The light file takes the original's modification time before it takes the original's
            // place.
            if (originalFile.exists()) {
                File aggressiveFile = new File(aggressiveFilepath);
                if (aggressiveFile.exists()) {
                    aggressiveFile.setLastModified(originalFile.lastModified());
                }
            }

            Uri fileUri;
            StorageVolume vol;
            String newFileName;
            int deletedCount;
            int optimizationLevel;
            
            if (iceFile.isVideo()) {

                fileUri = UriHelper.getContentUriByPath(mContext,originalFilepath, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

                newFileName = originalFilepath;

                // Arguments: the light file as source, the path to overwrite, and the path whose
                // size counts as the before size, here the same as the destination.
                deltaSpace = replaceJpegVideo(aggressiveFilepath, originalFilepath, newFileName);
                optimizationLevel = IceFile.OptimizationLevel.LIGHT;

                logger.debug("FILE IS REPLACED " + iceFile);

                mIceManager.setOptimizationLevel(iceFile.getOriginalFilepath(), optimizationLevel, false);

                OptimizationHellper.updateFile(mContext,fileUri, new File(newFileName), true);

                // Removes the provider row for the light file's path, since that file no longer
                // exists there after the move.
                deletedCount = mContext.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[] { aggressiveFilepath });
            }
            else {

                // Image
                fileUri = UriHelper.getContentUriByPath(mContext,originalFilepath, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                newFileName = originalFilepath;

                // With autobackup, the original is first moved to an awaiting-backup folder on a
                // volume with room for its full size, and the provider and pending-backup records
                // point to the new location; if no volume fits or the move fails, nothing is
                // replaced and 0 is returned.
                if (CrunchConfiguration.from(mContext).getAutobackupState()) {
                    long originalFileSize = new File(newFileName).length();
                    boolean wasMoveSuccessFull = false;
                    vol = mStorageManager.getVolumeWithEnaughtSpace(newFileName, originalFileSize,false);
                    if (vol != null) {
                        newFileName = vol.moveToAwaitingBackupFolder(newFileName);
                        if (newFileName != null) {
                            OptimizationHellper.insertNewFilePathInProvider(mContext,fileUri, newFileName);

                            OptimizationHellper.insertPendingBackupFile(mContext,originalFilepath, newFileName);

                            wasMoveSuccessFull = true;
                        }
                    }
                    if (!wasMoveSuccessFull) {
                        logger.error("Move was not successful: " + iceFile);
                        return 0;
                    }
                }
                // With autobackup, newFileName is the moved copy, so the before size is read from
                // it while the light file is written at originalFilepath. Example: 4,000,000 byte
                // original and 1,000,000 byte light file give 3,000,000.
                deltaSpace = replaceJpegVideo(aggressiveFilepath, originalFilepath, newFileName);
                // Continuing the example, a recorded aggressive size of 500,000 leaves 2,500,000;
                // a negative result is clamped to 0 at the end.
                deltaSpace = deltaSpace - iceFile.getAggressiveFilesize();
                optimizationLevel = IceFile.OptimizationLevel.LIGHT;

                logger.debug("FILE IS REPLACED " + iceFile);

                mIceManager.setOptimizationLevel(iceFile.getOriginalFilepath(), optimizationLevel, false);

                OptimizationHellper.updateFile(mContext,fileUri, new File(originalFilepath), false);

                deletedCount = mContext.getContentResolver().delete(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media.DATA + "=?", new String[] { aggressiveFilepath });
            }

            // Falls back to the generic Files table when the typed media table matched no row for
            // the light file's path.
            if (deletedCount == 0) {
                mContext.getContentResolver().delete(
                        MediaStore.Files.getContentUri("external"),
                        MediaStore.Images.Media.DATA + "=?", new String[] { aggressiveFilepath });
            }

            // Clears the light file record because that file has now been consumed.
            mIceManager.setLightFile(iceFile.getOriginalFilepath(), "", 0);
        } catch (ModifyException ex) {
            logger.error("optimize: can't modify file " + ex);
            if (iceFile.haveLightFile()) {
                File aggressiveFile = new File(iceFile.getLightFilepath());
                if (aggressiveFile.exists()) {
                    aggressiveFile.delete();
                    mIceManager.setLightFile(iceFile.getOriginalFilepath(), "", 0);
                }
                Crashlytics.logException(ex);
            }
        } catch (Throwable e) {
            logger.error("optimize: replace Error " + e);
        }
        if (deltaSpace < 0) { deltaSpace = 0; }
        return deltaSpace;
    }

    /**
     * Moves fileOne to fileTwo by renaming, falling back to copy and delete; permission errors
     * become ModifyException, other I/O errors OptimizationException.
     */
    private void moveFile(String fileOne, String fileTwo) throws ModifyException,OptimizationException {
        File moveFile = new File(fileOne);
        if (!moveFile.exists()) { throw new OptimizationException("src file not exist"); }
        File fromFile = new File(fileTwo);
        if (!moveFile.renameTo(fromFile)) {
            try {
                SaveImage.copyFile(moveFile, fromFile);
                moveFile.delete();
            } catch (IOException e) {
                String message = e.getMessage();
                if (message != null && message.contains(PERMISSION_EXCEPTION_MESSAGE)) {
                    throw new ModifyException(e);
                }
                logger.error(e.toString());
                throw new OptimizationException("src file can not be moved", e);
            }
        }
    }

    /**
     * Writes the light file over videoFilePath and returns the size of originalPath before the
     * write minus the light file's size, through direct file access when allowed or through SAF
     * otherwise.
     */
    private long replaceJpegVideo(String aggrFilePath, String videoFilePath, String originalPath) throws OptimizationException,ModifyException {
        File video = new File(originalPath);

        File aggr = new File(aggrFilePath);
        if (!aggr.exists()) { throw new OptimizationException("src file not exist"); }
        long aggrLength = aggr.length();
        long uncompremessedLength = 0;
        // A missing file counts as 0 bytes, which makes the result negative and leads the caller
        // to clamp it to 0.
        if (video.exists()) {
            uncompremessedLength = video.length();
        }
        if (mStorageManager.canWrite(videoFilePath)) {
            File toVideo = new File(videoFilePath);
            // Moved aside first because renameTo onto an existing file can fail on some
            // filesystems. It is put back if the new file cannot be written.
            File backup = new File(videoFilePath + ".bak");
            boolean keptAside = false;
            if (toVideo.exists()) {
                keptAside = toVideo.renameTo(backup);
            }
            // Rename is tried first; copy and delete is the fallback when rename fails, for
            // example across volumes.
            if (!aggr.renameTo(toVideo)) {
                try {
                    SaveImage.copyFile(aggr, toVideo);
                    aggr.delete();
                } catch (IOException e) {
                    // On copy failure the set-aside original is put back so the path is not left
                    // without its file.
                    if (keptAside) {
                        toVideo.delete();
                        backup.renameTo(toVideo);
                    }
                    String message = e.getMessage();
                    if (message != null && message.contains(PERMISSION_EXCEPTION_MESSAGE)) {
                        throw new ModifyException(e);
                    }
                    logger.error(e.toString());
                    throw new OptimizationException("src file can not be moved", e);
                }
            }
            // The set-aside copy is removed only after the new file is fully in place.
            if (keptAside) {
                backup.delete();
            }
        }
        else {
            // For paths that cannot be written directly, the light file's bytes are streamed
            // through a SAF output stream.
            if(mSafManager.canWriteUsingSaf(videoFilePath)) {
                OutputStream os;
                try {
                    os = mSafManager.openOutputStreamUsingSAF(videoFilePath);
                    SaveImage.copyFile(aggr, os);
                } catch (IOException e) {
                    String message = e.getMessage();
                    if (message != null && message.contains(PERMISSION_EXCEPTION_MESSAGE)) {
                        throw new ModifyException(e);
                    }
                    logger.error(e.toString());
                    throw new OptimizationException("src file can not be moved using SAF", e);
                } catch (SAFException e) {
                    logger.error(e.toString());
                    Crashlytics.logException(e);
                    throw new OptimizationException("src file can not be moved using SAF", e);
                }
                // The light file is deleted only after its bytes have been copied.
                aggr.delete();
            }
            else {
                // With neither route writable, ModifyException makes optimizeLight delete the
                // light file.
                throw new ModifyException("Can not write using saf. but file was transcoded");
            }
        }
        return uncompremessedLength - aggrLength;
    }

    /**
     * Drops queued result messages so the listener is not called after teardown.
     */
    public void onDestory() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Static, so queued messages hold no reference to the enclosing thread object.
     */
    private static class OptimizationHandler extends Handler {

        private OptimizationListener mListener;

        public OptimizationHandler(OptimizationListener listener) {
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            // With no listener, results are discarded.
            if (mListener == null) { return; }

            // 0 = success, 3 = failure
            if ((msg.what == OptimizationErrorCodes.OPTIMIZATION_OK) || (msg.what == OptimizationErrorCodes.REPLACE_ERROR)) {
                // Messages with any other code are ignored.
                Bundle data = msg.getData();
                IceFile iceFile = (IceFile) msg.obj;
                if (msg.what == OptimizationErrorCodes.REPLACE_ERROR) {
                    mListener.onFail(iceFile, msg.what);
                }
                else {
                    long vacetedSpace = data.getLong(VACATED_SPACE_BUNDLE);
                    long originalSpace = data.getLong(ORIGINAL_SPACE_BUNDLE);
                    mListener.onSuccess(iceFile, vacetedSpace, originalSpace);
                }
            }
        }
    }

    /**
     * Interface for handling optimization results
     */
    public interface OptimizationListener {

        /**
         * Called on the handler's thread with the bytes freed, clamped at 0, and the original file
         * size from IceFile.
         */
        public void onSuccess(IceFile iceFile, long vacatedSpace,
                              long originalSpace);
        public void onFail(IceFile iceFile, int mode);
    }

}
