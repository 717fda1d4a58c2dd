/*
 * Transcodes gallery images and videos in the background, one file at a time, through the Jiffy
 * library. Results are recorded through IceManager, and each file's outcome is reported to a
 * TaskCompletedListener. Files wait in three sets ordered by modification date: existing photos,
 * existing videos and new photos. transcode() takes the most recently modified eligible file,
 * starts one asynchronous job, and stops until that job's listener calls onComplete or onFail,
 * which clear the current job and call transcode() again. The switches for existing files, new
 * files, video and low memory, plus a hitting-points throttle, decide in isPaused() whether the
 * loop may start work; a Handler message lifts the throttle after CRUNCH_SLEEP.
 */
package com.bratero.crunch.crunch.optimization;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.gallery3d.common.Utils;
import com.crashlytics.android.Crashlytics;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.storage.SafManager;
import com.bratero.crunch.crunch.storage.StorageManager;
import com.bratero.crunch.crunch.storage.StorageVolume;
import com.bratero.crunch.crunch.storage.StorageVolumeException;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.crunch.iceutil.FlurryHelper;
import com.bratero.crunch.iceutil.MixpanelHelper;
import com.bratero.happ.jiffy.Future;
import com.bratero.happ.jiffy.Jiffy;
import com.bratero.happ.jiffy.TranscodeCompleteListener;
import com.bratero.happ.jiffy.TranscodingException;
import com.bratero.happ.jiffy.core.DualOutput;

import java.io.File;
import java.util.Comparator;
import java.util.TreeSet;

public class TranscodingQueue implements CrunchProcessingQueue {

    /**
     * Length of the throttle pause in milliseconds (20 s). It is used both as the delay of the
     * resume message and as the idle time after which transcode() resets the hitting points
     * itself.
     */
    private static final long CRUNCH_SLEEP = 20 * 1000;
    /**
     * Points at which isPaused() starts reporting true. Each finished image adds 1 and each
     * finished video adds 15, so one video or fifteen images in a row without a 20 s gap trigger
     * the pause.
     */
    private static final int HITTING_LEVEL_TO_START_SLEEP = 15;
    private static final int MSG_RESUME = 1;

    static Logger logger = Logger.getLogger("TranscodingQueue");

    private TaskCompletedListener mListener;

    private boolean mTranscodeExistanceFiles = false;
    private boolean mTranscodeVideoFiles = true;
    private boolean mTranscodeNewFiles = false;
    private boolean mIsLowMemory = false;



    /**
     * Time of the last successful transcode, starting at 0, so the first transcode() call always
     * sees more than CRUNCH_SLEEP elapsed and resets the points.
     */
    private long mLastTimeCrunched;

    /**
     * The running Jiffy job. While it is non-null transcode() starts nothing new; it is cleared by
     * onComplete, onFail, cancelAll or a video abort.
     */
    private Future mCurrentFuture;
    /**
     * File of the running job, kept so a video abort can put it back into mPendingVideos and
     * cancelAll can reset its process flag.
     */
    private IceFile mCurrentIceFile;

    private int mHittingPoints = 0;

    private StorageManager mStorageManager;

    /**
     * One comparator is shared by all three sets and by getLatestIceFile, so items from different
     * sets are ranked the same way.
     */
    private IceFileDataTakenComparator mComparator = new IceFileDataTakenComparator();
    private TreeSet<IceFile> mPendingPhotos = new TreeSet<IceFile>(mComparator);
    private TreeSet<IceFile> mPendingVideos = new TreeSet<IceFile>(mComparator);
    private TreeSet<IceFile> mNewPhotos = new TreeSet<IceFile>(mComparator);

    private SafManager mSafManager;

    private Handler mResumeCrunchingHandler;
    private Context mContext;

    private IceManager mIceManager;
    private Jiffy mJiffy;

    public TranscodingQueue(Context context, IceManager iceManager, TaskCompletedListener callback) {
        this.mContext = context;
        this.mIceManager = iceManager;
        this.mJiffy = Jiffy.getInstance();
        this.mListener = callback;

        this.mStorageManager = StorageManager.from(context);

        // A Handler built without a Looper argument binds to the Looper of the constructing
        // thread, so the queue must be created on a thread that has one.
        mResumeCrunchingHandler = new HittingHandler();

        mSafManager = SafManager.from(mContext);
        mStorageManager = StorageManager.from(mContext);

    }

    public boolean isProcessingNow() {
        // True only while a job is running and at least one of the existing-files or new-files
        // modes is on.
        return mCurrentFuture != null && (mTranscodeExistanceFiles || mTranscodeNewFiles);
    }

    public void resumeTranscodeExistanceFiles() {
        logger.debug("resume");
        mTranscodeExistanceFiles = true;
        transcode();
    }

    /**
     * Turning the mode off only blocks new work for existing files; a running photo keeps going. A
     * running video is aborted and requeued, and transcode() is then called because the slot is
     * free and new files may still be allowed.
     */
    public void pauseTranscodeExistanceFiles() {
        logger.debug("pause");
        mTranscodeExistanceFiles = false;

        if (abbortCurrentVideIfNeeded()) {
            transcode();
        }
    }

    /**
     * Unlike pauseTranscodeExistanceFiles, the running job, video or not, is left to finish; only
     * the next pick is affected.
     */
    public void pauseTranscodeExistanceFilesWithoutAbort() {
        logger.debug("pauseWithoutAbbort");
        mTranscodeExistanceFiles = false;
    }

    /**
     * Acts only on a change. Entering low memory does not stop the running job, it just makes
     * isPaused() block the next one; leaving it restarts the loop.
     */
    public void memoryLevelChanged(boolean isLow) {
        if (mIsLowMemory != isLow) {
            mIsLowMemory = isLow;
            if (!mIsLowMemory) {
                transcode();
            }
        }
    }

    /**
     * Disabling aborts a running video and requeues it, then restarts the loop so a photo can use
     * the free slot. Enabling just restarts the loop.
     */
    public void enableVideoTranscode(boolean enabled) {
        logger.debug("enableVideoTranscode: " + enabled);
        if (enabled != mTranscodeVideoFiles) {
            mTranscodeVideoFiles = enabled;
            if (mTranscodeVideoFiles) {
                transcode();
            } else {
                if (abbortCurrentVideIfNeeded()) {
                    transcode();
                }
            }
        }
    }

    /**
     * Disabling does not stop a running new-file job; it only keeps getNextItem from taking more
     * from mNewPhotos.
     */
    public void enableNewFilesTranscode(boolean enable) {
        this.mTranscodeNewFiles = enable;
        if (mTranscodeNewFiles) {
            transcode();
        }
    }

    /**
     * Swaps in a fresh set with the same comparator and hands the old one to the caller, so files
     * taken this way leave the queue without being cancelled or having their process flag changed.
     */
    public TreeSet<IceFile> getAndClearPendingPhotos() {
        TreeSet<IceFile> result = mPendingPhotos;
        logger.debug("getAndClearPendingPhotos: removed " + mPendingPhotos.size() + " photos rfom queue");

        mPendingPhotos = new TreeSet<IceFile>(mComparator);
        return result;
    }

    @Override
    public boolean isEmpty() {
        // A running job counts as non-empty even when all three sets are drained.
        return mCurrentFuture == null && mPendingPhotos.isEmpty() && mPendingVideos.isEmpty() && mNewPhotos.isEmpty();
    }


    @Override
    public void process(IceFile iceFile) {
        logger.debug("process: " + iceFile);

        // Routed by type. A file that is neither video nor image is reported completed at once
        // with zero sizes, and is silently dropped when there is no listener.
        if (iceFile.isVideo()) {
            logger.debug("added: video to queue " + iceFile);
            mPendingVideos.add(iceFile);
        } else if (iceFile.isImage()) {
            logger.debug("added: image to queue " + iceFile);
            mPendingPhotos.add(iceFile);
        } else if (mListener != null) {
            logger.warn("added: faile that have not setuped type: " + iceFile);
            mListener.onCompleted(iceFile, 0, 0);
        }


        // The counts are taken after the add, so they include this file unless the set already
        // held an equal one.
        int photoCount = mPendingPhotos.size();
        int videoCount = mPendingVideos.size();
        int newPhotosCount = mNewPhotos.size();

        Crashlytics.setInt("pendingTranscodePhotoCount", photoCount);
        Crashlytics.setInt("pendingTranscodeVideoCount", videoCount);
        Crashlytics.setInt("newPhotosCount", newPhotosCount);

        logger.debug("process: LEFT TO TRANSCODE: photos = " + photoCount + " videos = " + videoCount + " newPhotosCount = " + newPhotosCount);

        transcode();
    }


    /**
     * New files are files which was appeared in gallery after using Crunch
     */
    public void processNewFiles(IceFile iceFile) {

        // Only images are accepted here. Anything else, videos included, is reported completed at
        // once rather than queued.
        if (iceFile.isImage()) {
            logger.debug("added: new image to new images queue " + iceFile);
            mNewPhotos.add(iceFile);
        } else if (mListener != null) {
            logger.warn("added: faile that have not setuped type: " + iceFile);
            mListener.onCompleted(iceFile, 0, 0);
        }

        int newPhotosCount = mNewPhotos.size();

        Crashlytics.setInt("newPhotosCount", newPhotosCount);

        logger.debug("process: LEFT TO TRANSCODE: newPhotosCount = " + newPhotosCount);

        transcode();
    }

    @Override
    public boolean isProcessingNeeded(IceFile iceFile) {
        boolean isProcessingNeeded;
        // A file that already has a light version is never transcoded again.
        if(iceFile.haveLightFile()) { // check that nothing was transcoded yet
            isProcessingNeeded = false;
        } else {
            try {

                String filepath = iceFile.getOriginalFilepath();

                // Videos always qualify. Images qualify only if Jiffy accepts their resolution,
                // and rejected images are tracked as transcode errors. Any Throwable during the
                // check counts as "not needed".
                if (iceFile.isVideo()) {
                    isProcessingNeeded = true;
                } else if (iceFile.isImage()) {
                    isProcessingNeeded = Jiffy.isValidImageResolution(filepath);

                    if(!isProcessingNeeded) {
                        logger.debug("Image file " + iceFile + " is not valid for processing");
                        MixpanelHelper.trackTranscodePhotoError(mContext, iceFile);
                        FlurryHelper.trackTranscodePhotoError(mContext, iceFile);
                    }
                } else {
                    isProcessingNeeded = false;
                }
            } catch (Throwable e) {
                logger.error(e.getMessage());
                Crashlytics.logException(e);
                isProcessingNeeded = false;
            }
        }

        return isProcessingNeeded;
    }

    private void transcode() {


        // Loops so that files which end without starting a job (no storage, missing, not needed)
        // are followed at once by the next file. It leaves only when paused, busy, out of items,
        // or after a job has started.
        while (true) {
            // After CRUNCH_SLEEP without a finished transcode the throttle is lifted here, and the
            // pending resume message is dropped because it is no longer needed.
            boolean isTimeToResumeCrunching = System.currentTimeMillis() - mLastTimeCrunched > CRUNCH_SLEEP;
            if (isTimeToResumeCrunching) {
                mHittingPoints = 0;
                mResumeCrunchingHandler.removeMessages(MSG_RESUME);
            }

            // Checked after the reset above, so a long-idle queue that hit the limit can resume on
            // the next call.
            if (isPaused() || mCurrentFuture != null) {
                // skip process if paused for some reason or already crunching do not send messages!
                return;
            }

            final IceFile iceFile = getNextItem();
            if (iceFile == null) {
                // skip process of there is not need to crunch anymore items
                return;
            }

            logger.debug("transcode: file " + iceFile + " was peeked for transcoding");
            logger.debug("transcode: LEFT TO TRANSCODE: photos = " + mPendingPhotos.size() + " videos = " + mPendingVideos.size() + " newPhotos = " + mNewPhotos.size());

            Crashlytics.setString("TranscodingFile", iceFile.toString());

            // This branch leaves mCurrentFuture null and neither breaks nor returns, so while
            // storage stays low every queued item in turn is failed with
            // INSUFFICIENT_STORAGE_SPACE until the eligible sets are empty.
            if (mStorageManager.isLowMemory()) {
                logger.debug("Memory is belowe 100mb limit");
                mListener.onFail(iceFile, OptimizationErrorCodes.INSUFFICIENT_STORAGE_SPACE);
            } else {
                if (OptimizationPipeline.iceFileExists(mContext, iceFile)) {
                    if (isProcessingNeeded(iceFile)) {
                        String filepath = iceFile.getOriginalFilepath();

                        if (iceFile.isImage()) {
                            mCurrentIceFile = iceFile;
                            mCurrentFuture = mJiffy.transcodeAndDownscaleImageAsync(filepath, new ImagesTranscodeListener(iceFile));
                        } else if (iceFile.isVideo()) {
                            mCurrentIceFile = iceFile;

                            // Prefers the application volume when it reports enough space for the
                            // original's size. A StorageVolumeException counts as "not enough",
                            // and either case falls back to any volume the StorageManager finds
                            // with enough space.
                            StorageVolume targetVolume = mStorageManager.getApplicationVolume();

                            if (targetVolume == null) {
                                targetVolume = mStorageManager.getVolumeWithEnaughtSpace(filepath, iceFile.getOriginalFileSize(), true);
                            } else {
                                boolean hasAppFolderEnaughtSpace = false;
                                try {
                                    hasAppFolderEnaughtSpace = targetVolume.hasEnaughtSpaceForVideo(iceFile.getOriginalFileSize());
                                } catch (StorageVolumeException e) {
                                    logger.warn("can not get size of free space in appliction folder, beacause of " + e);
                                }

                                if (!hasAppFolderEnaughtSpace) {
                                    targetVolume = mStorageManager.getVolumeWithEnaughtSpace(filepath, iceFile.getOriginalFileSize(), true);
                                }
                            }

                            if (targetVolume != null) {
                                mCurrentFuture = mJiffy.transcodeVideoAsync(targetVolume.getVideoFolder(), filepath, new VideoTranscodeListener(iceFile));
                            } else {
                                mListener.onFail(iceFile, OptimizationErrorCodes.INSUFFICIENT_STORAGE_SPACE);
                                logger.debug("do not have enught memory to crunch video file " + iceFile);

                                // Cleared because no job started for this file, so cancelAll and
                                // video aborts must not act on it.
                                mCurrentIceFile = null;

                                // continue loop to get next item!
                                continue;
                            }
                        } else if (mListener != null) {
                            mListener.onCompleted(iceFile, 0, 0);
                            logger.warn("transcode: iceFile: " + iceFile + " has not setted type value");
                        }
                    } else {
                        logger.warn("transcode: file don't need transcode, but was sended for transcoding");
                        mListener.onCompleted(iceFile, 0, 0);
                    }
                } else {
                    logger.warn("transcode: current transcoding file don't exist no more");
                    mListener.onFail(iceFile, OptimizationErrorCodes.FILE_NOT_EXIST);
                }

                // Reached when the file was reported without starting a job; the loop then goes to
                // the next item. A started job ends the loop, and its listener restarts it later.
                if (mCurrentFuture == null) {
                    logger.debug("transcode: current transcoding loop was skiped");
                    logger.debug("transcode: will find next file is queue is not empty");
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Returns the argument that ranks highest under the comparator and ignores nulls. Because the
     * test is strictly greater, an earlier argument wins over a later one that does not rank above
     * it.
     */
    private IceFile getLatestIceFile(IceFile... iceFiles) {
        IceFile maxIceFile = null;
        for (int i = 0; i < iceFiles.length; i++) {
            IceFile iceFile = iceFiles[i];
            if(iceFile != null && (maxIceFile == null || mComparator.compare(iceFile, maxIceFile) > 0)) {
                maxIceFile = iceFile;
            }
        }

        return maxIceFile;
    }

    /**
     * Looks only at the tail (newest) element of each set whose mode is on: new photos need
     * mTranscodeNewFiles, and existing photos and videos need mTranscodeExistanceFiles, with
     * videos also needing mTranscodeVideoFiles. The newest of these tails is removed from its own
     * set and returned; null means nothing is eligible. Example: tails dated 300 (new photo), 500
     * (photo) and 400 (video) give the photo.
     */
    private IceFile getNextItem() {
        IceFile iceFile = null;

        IceFile lastPhoto = null;
        IceFile lastVideo = null;
        IceFile lastNewPhoto = null;

        if(mTranscodeNewFiles && !mNewPhotos.isEmpty()) {
            lastNewPhoto = mNewPhotos.last();
            logger.debug("getNextItem: last NEW Photo " + lastNewPhoto);
        }

        if(mTranscodeExistanceFiles && !mPendingPhotos.isEmpty()) {
            lastPhoto = mPendingPhotos.last();
            logger.debug("getNextItem: lastPhoto " + lastPhoto);
        }

        if (mTranscodeExistanceFiles && mTranscodeVideoFiles && !mPendingVideos.isEmpty()) {
            lastVideo = mPendingVideos.last();
            logger.debug("getNextItem: lastVideo " + lastVideo);
        }

        if(lastNewPhoto != null || lastPhoto != null || lastVideo != null) {
            IceFile latestFile = getLatestIceFile(lastNewPhoto, lastPhoto, lastVideo);

            if(latestFile == null) {
                logger.error("problem in calculation latest files " + lastNewPhoto + " " + lastPhoto + " " + lastVideo);
            } else {
                logger.debug("latest file = " + latestFile);
            }

            // Matching uses reference identity against the peeked tails, so pollLast removes
            // exactly the element that was chosen.
            if (latestFile == lastNewPhoto) {
                iceFile = mNewPhotos.pollLast();
            } else if (latestFile == lastVideo) {
                iceFile = mPendingVideos.pollLast();
            } else if(latestFile == lastPhoto) {
                iceFile = mPendingPhotos.pollLast();
            } else {
                logger.error("problem in calculation latest file. Does not match any files" + latestFile + " " + lastNewPhoto + " " + lastPhoto + " " + lastVideo);
            }
        }



        return iceFile;
    }

    public boolean isPaused() {
        // Parsed as (both modes off) or low memory or throttle reached, so either mode alone keeps
        // the queue running.
        return !mTranscodeNewFiles && !mTranscodeExistanceFiles || mIsLowMemory || mHittingPoints >= HITTING_LEVEL_TO_START_SLEEP;
    }

    @Override
    public void cancelAll() {

        if (mCurrentIceFile != null) {
            mCurrentIceFile.setProcess(false);
            mCurrentIceFile = null;
        }

        if (mCurrentFuture != null) {
            mCurrentFuture.abbort();
            mCurrentFuture = null;
        }

        for (IceFile iceFile : mPendingPhotos) {
            iceFile.setProcess(false);
        }
        mPendingPhotos.clear();

        for (IceFile iceFile : mPendingVideos) {
            iceFile.setProcess(false);
        }
        mPendingVideos.clear();

        for (IceFile iceFile : mNewPhotos) {
            iceFile.setProcess(false);
        }
        mNewPhotos.clear();
    }

    @Override
    public void enable(boolean enable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEnabled() {
        throw new UnsupportedOperationException();
    }

    private boolean abbortCurrentVideIfNeeded() {
        boolean aborted;
        // Only a running video is aborted. It goes back into mPendingVideos, and the caller is
        // told via the return value that the slot is now free and transcode() should run.
        if (mCurrentFuture != null && mCurrentIceFile != null && mCurrentIceFile.isVideo()) {
            logger.debug("ABORTING CURRENT VIDEO: " + mCurrentIceFile);
            mCurrentFuture.abbort();

            mPendingVideos.add(mCurrentIceFile); // save for further transcode

            mCurrentFuture = null;
            mCurrentIceFile = null;

            aborted = true;
        } else {
            aborted = false;
        }
        return aborted;
    }

    /**
     * Handles a video job's outcome. Success adds a full throttle level, so any finished video
     * triggers the pause.
     */
    private class VideoTranscodeListener implements TranscodeCompleteListener<String> {

        private final IceFile mIceFile;

        public VideoTranscodeListener(IceFile iceFile) {
            mIceFile = iceFile;
        }

        @Override
        public void onComplete(String lightFilepath) {
            // The points and timestamp are updated before the result is handled, so the resume
            // message is scheduled even if the size check deletes the output.
            mHittingPoints += HITTING_LEVEL_TO_START_SLEEP;
            mLastTimeCrunched = System.currentTimeMillis();
            setupResumeTaskIfNeeded();

            // A light file larger than the original is discarded; otherwise its path and size are
            // recorded against the original path in IceManager.
            final long lightFileSize = new File(lightFilepath).length();

            // A light file equal in size to the original is still recorded; only a strictly larger
            // one is deleted.
            if (lightFileSize > mIceFile.getOriginalFileSize()) {
                logger.debug("iceFile is bigger than original file " + mIceFile);
                delete(lightFilepath);
            } else {
                mIceManager.setLightFile(mIceFile.getOriginalFilepath(), lightFilepath, lightFileSize);
            }

            // Calls the outer method, which frees the slot, reports completion and restarts the
            // loop.
            TranscodingQueue.this.onComplete(mIceFile);
        }

        @Override
        public void onFailed(TranscodingException exception) {
            onFail(mIceFile, exception);
        }
    }

    /**
     * Handles an image job, which yields two outputs: a transcoded image and a downscaled light
     * image.
     */
    private class ImagesTranscodeListener implements TranscodeCompleteListener<DualOutput> {

        private final IceFile mIceFile;

        public ImagesTranscodeListener(IceFile iceFile) {
            mIceFile = iceFile;
        }

        @Override
        public void onComplete(DualOutput dualOutput) {
            mHittingPoints++;
            mLastTimeCrunched = System.currentTimeMillis();
            setupResumeTaskIfNeeded();

            final String aggressiveFilepath = dualOutput.transcodeImage;
            final String lightFilepath = dualOutput.downscaleImage;

            try {
                // Failures while preparing the light file from the original are logged and
                // ignored, so the size checks below still run.
                OptimizationHellper.prepareIjp(mIceFile.getOriginalFilepath(), lightFilepath);
            } catch (Exception e) {
                logger.error("error during copy exif " + e);
            }

            final long lightFileSize = new File(lightFilepath).length();
            final long aggressiveFileSize = new File(aggressiveFilepath).length();

            logger.debug("After copy of EXIF for " + mIceFile
                    + " originalSize = " + mIceFile.getOriginalFileSize() + "b"
                    + "; jpeg2000size = " + aggressiveFileSize + "b"
                    + "; jpeg2MPsize = " + lightFileSize + "b"
                    + "; vacatedSize = " + (mIceFile.getOriginalFileSize() - aggressiveFileSize - lightFileSize) + "b");

            // A zero-length light file counts as damaged. Unlike the video path, a light file
            // equal in size to the original is also rejected: with an original of 3,000,000 b and
            // a light file of 3,000,000 b both outputs are deleted and nothing is recorded.
            final boolean isTranscodedFileDamaged = lightFileSize == 0;

            if (isTranscodedFileDamaged || lightFileSize >= mIceFile.getOriginalFileSize()) {
                if(isTranscodedFileDamaged) {
                    logger.error("transcoded file is damaged!");
                } else {
                    logger.warn("iceFile is bigger than original file " + mIceFile);
                }

                // delete transcoded files
                delete(lightFilepath);
                delete(aggressiveFilepath);
            } else {
                mIceManager.updateTrascodedInformation(mIceFile.getOriginalFilepath(), lightFilepath, lightFileSize, aggressiveFilepath, aggressiveFileSize);
            }

            // Completion is reported whether the outputs were kept or deleted.
            TranscodingQueue.this.onComplete(mIceFile);
        }

        @Override
        public void onFailed(TranscodingException exception) {
            onFail(mIceFile, exception);
        }
    }

    /**
     * The slot is cleared before transcode() runs, because transcode() returns early while
     * mCurrentFuture is non-null.
     */
    private void onComplete(IceFile iceFile) {

        logger.debug("onTranscodeDone: was transcoded " + iceFile);

        mCurrentFuture = null;
        mCurrentIceFile = null;

        mListener.onCompleted(iceFile, 0, 0);

        transcode();
    }

    /**
     * Frees the slot, maps the Jiffy error type to an OptimizationErrorCodes value for the
     * listener, then restarts the loop. Types not listed below are reported as completed instead
     * of failed.
     */
    private void onFail(IceFile iceFile, TranscodingException exception) {
        mCurrentFuture = null;
        mCurrentIceFile = null;

        logger.debug("onTranscodeFail: during transcoding " + iceFile + " reason " + exception.getType());

        // Only video failures are sent to the analytics helpers.
        if(iceFile != null && iceFile.isVideo()) {
            MixpanelHelper.trackTranscodeVideoError(mContext, iceFile, exception);
            FlurryHelper.trackTranscodeVideoError(mContext, iceFile, exception.getType().getErrorCode());
        }

        if (exception.getType() == TranscodingException.Type.INSUFFICIENT_STORAGE_SPACE) {
            mListener.onFail(iceFile, OptimizationErrorCodes.INSUFFICIENT_STORAGE_SPACE);
        } else if (exception.getType() == TranscodingException.Type.SOURCE_FILE_NOT_FOUND) {
            mListener.onFail(iceFile, OptimizationErrorCodes.FILE_NOT_EXIST);
        } else if (
                exception.getType() == TranscodingException.Type.INVALID_AUDIO_CODEC
                        || exception.getType() == TranscodingException.Type.NATIVE_DECODE_EXCEPTION
                        || exception.getType() == TranscodingException.Type.SOURCE_FILE_NOTSUPPORTED_EXTENTION
                        || exception.getType() == TranscodingException.Type.SOURCE_FILE_NAME_IS_NIL_OR_EMPTY
                        || exception.getType() == TranscodingException.Type.INVALID_INPUT_FILE
                ) {
            mListener.onFail(iceFile, OptimizationErrorCodes.UNSUPPORTED_FORMAT_ERROR);
        } else {
            mListener.onCompleted(iceFile, 0, 0);
        }

        transcode();
    }

    private void delete(String filepath) {
        // A null or empty path is skipped; a failed delete is only logged.
        if (!Utils.isNullOrEmpty(filepath)) {
            File file = new File(filepath);
            boolean isRemoved = file.delete();
            if (isRemoved) {
                logger.debug("delete: " + filepath);
            } else {
                logger.debug("can not delete: " + filepath);
            }
        }
    }

    /**
     * Orders by modification date, older first, so last() and pollLast() give the newest file.
     * Equal objects with the same date compare 0, so TreeSet.add ignores a file already queued.
     * Unequal files with the same date never compare 0, so both stay in the set.
     */
    private static class IceFileDataTakenComparator implements Comparator<IceFile> {
        @Override
        public int compare(IceFile lhs, IceFile rhs) {
            int result = -1;
            long dt = lhs.getDateModified() - rhs.getDateModified();
            if(dt > 0) {
                result = 1;
            } else if (dt >= 0 && lhs.equals(rhs)) {
                result = 0;
            }
            return result;
        }
    }

    /**
     * Called after each success. Once the limit is reached, any pending resume is removed before a
     * new one is posted, so only one resume waits and it fires CRUNCH_SLEEP after the latest
     * success.
     */
    private void setupResumeTaskIfNeeded() {
        if (mHittingPoints >= HITTING_LEVEL_TO_START_SLEEP) {
            mResumeCrunchingHandler.removeMessages(MSG_RESUME);
            mResumeCrunchingHandler.sendEmptyMessageDelayed(MSG_RESUME, CRUNCH_SLEEP);
        }
    }

    @Override
    public void onDestroy() {
        // Drops every pending message so that no delayed resume runs transcode() after teardown.
        mResumeCrunchingHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Resets the hitting points and restarts the loop when the delayed resume arrives; any other
     * message is ignored.
     */
    private class HittingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_RESUME) {
                mHittingPoints = 0;
                transcode();
            }
        }
    }

}
