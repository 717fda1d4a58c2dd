/*
 * Coordinates optimization of gallery files through an ordered chain of processing queues. Files
 * arrive either automatically from a gallery observer or manually, one at a time. Each file enters
 * the first queue whose isProcessingNeeded accepts it; when that queue reports completion through
 * MyTaskCompletedListener, the search resumes at the next queue index, and when no queue is left,
 * onOptimizationCompleted records results and statistics. Manual files are serialized: one current
 * file, the rest waiting in mPendingItems, each started by a MSG_PROCESS_MANUAL message, with
 * paths persisted so restoreSavedState can re-queue them. finishIfNeeded reports the session end
 * once all tracking is empty.
 */
package com.bratero.crunch.crunch.optimization;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunch.loaders.CrunchGalleryObserver;
import com.bratero.crunch.crunch.storage.PostponedProcessor;
import com.bratero.crunch.crunch.storage.SafManager;
import com.bratero.crunch.crunch.storage.StorageManager;
import com.bratero.crunch.iceactions.OptimizationAction;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.crunch.iceutil.FlurryHelper;
import com.bratero.crunch.iceutil.MixpanelHelper;
import com.bratero.crunch.messaging.MessagingBroadcastReceiver;
import com.bratero.crunch.messaging.MessagingManager;
import com.bratero.crunch.sessions.OptimizationData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Also receives storage-level changes from the gallery observer and passes them on to the
 * transcoding queue.
 */
public class OptimizationPipeline implements CrunchGalleryObserver.MemoryListener {
    static Logger logger = Logger.getLogger("OptimizationPipeline");
    /**
     * Age threshold in milliseconds below which an image counts as new and goes to the transcoding
     * queue's new-file path instead of the normal chain start.
     */
    private static long DURATION_NEW_FILES = 60000;  // 1  Minute
    private static final int MSG_PROCESS_MANUAL = 1;
    private OptimizationListener mListener;
    private IceManager mIceManager;
    private boolean mEnableMonotoring = false;
    private StorageManager mStorageManager;
    /**
     * Counts files needing SAF permission during one observer scan; reset in the consumer's
     * onStart and reported in its onFinish.
     */
    private int mCantModifiedFiles = 0;
    /**
     * Session totals of original bytes, vacated bytes and file counts, handed to the listener's
     * onFinish.
     */
    private OptimizationData mOptimizationData = new OptimizationData();
    private Handler mManualModeHandler;
    /**
     * The single manual file being crunched now; null means the manual slot is free, so the next
     * processManual call starts its file immediately instead of queuing it.
     */
    private IceFile mCurrentManulIceFile;
    private TranscodingQueue mTranscodingQueue;
    private CrunchGalleryObserver mCrunchGalleryObserver ;
    private ReplacementQueue mReplacementQueue;
    private MessagingManager mMessagingManager;
    private Context mContext;
    private PostponedProcessor mPostponedProcessor;
    private ManulQueueStore mManulQueueStore; //store for files waiting to get optimized

    /**
     * Ordered chain of queues; a queue's index here is the task id given to its
     * MyTaskCompletedListener, so the add order in the constructor defines processing order.
     */
    private ArrayList<CrunchProcessingQueue> mQueues = new ArrayList<>();
    /**
     * Files taken in by automatic mode; going from empty to non-empty fires listener.onStart, and
     * being empty is one of the conditions checked by finishIfNeeded.
     */
    private HashSet<IceFile> mProcessing = new HashSet<>();
    /**
     * Manual files waiting behind mCurrentManulIceFile; this object is also the lock guarding the
     * manual slot and the pending list.
     */
    private Queue<IceFile> mPendingItems = new LinkedList<>();

    public OptimizationPipeline(OptimizationListener listener, Context context, IceManager iceManager, PostponedProcessor postponedProcessor) {
        mPostponedProcessor = postponedProcessor;
        mListener = listener;
        mContext = context;
        mIceManager = iceManager;
        mCrunchGalleryObserver = new CrunchGalleryObserver(context, new CrunchItemsConsumer(), this);
        GalleryApp galleryApp = (GalleryApp) context.getApplicationContext();
        mMessagingManager = galleryApp.getMessagingManager();
        mManulQueueStore = new ManulQueueStore(context);
        mStorageManager =  StorageManager.from(context);
        // A Handler created without an explicit Looper binds to the constructing thread's Looper,
        // so manual starts run on that thread. The message marks the current manual file as active
        // and sends it into the chain from queue 0.
        mManualModeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_PROCESS_MANUAL:
                        synchronized (mPendingItems) {
                            if (mCurrentManulIceFile != null) {
                                mIceManager.setManualState(mCurrentManulIceFile.getOriginalFilepath(), false, true);
                                logger.debug("manual start crunching " + mCurrentManulIceFile);
                                addToQueue(mCurrentManulIceFile, 0, 0);
                            }
                        }
                        break;
                }
            }
        };
        // Each listener captures mQueues.size() before its queue is added, giving transcoding id 0
        // and replacement id 1; reordering these lines changes the chain order.
        mTranscodingQueue = new TranscodingQueue(context, iceManager, new MyTaskCompletedListener(mQueues.size()));
        mQueues.add(mTranscodingQueue);
        mReplacementQueue = new ReplacementQueue(context, iceManager, new MyTaskCompletedListener(mQueues.size()));
        mQueues.add(mReplacementQueue);
        // Runs after the handler and queues exist, because processManual may post a start message
        // for a restored file.
        restoreSavedState();
        // Gives the postponed processor the handler and a callback that re-submits deferred files
        // once enough space is available.
        mPostponedProcessor.setupCallbackAndhandler(mManualModeHandler, new CallPostponed());
    }

    public OptimizationData  getOptimizationData() {
        return mOptimizationData;
    }

    /**
     * Queues a file for manual crunching and returns whether it was accepted. Files missing on
     * disk or already optimized are rejected with false. An idle file either takes the free manual
     * slot and is started through the handler, or is marked waiting and appended to mPendingItems.
     * When addToStore is true its path is persisted, and, if it had to wait, the listener is told
     * it was queued.
     */
    public synchronized boolean processManual(IceFile iceFile, boolean addToStore) {
        boolean result = true;
        logger.debug("processManual: " + iceFile);
        if (iceFileExists(mContext, iceFile)) {
            if (iceFile.isNotOptimized()) {
                if (!iceFile.isProcessin()) {
                    synchronized (mPendingItems) {
                        // The flag is set before queuing, so a repeated call for the same file
                        // lands in the processing branch below and returns false.
                        iceFile.setProcess(true);
                        if (addToStore) {
                            logger.debug("added to store");
                            mManulQueueStore.add(iceFile.getOriginalFilepath());
                        }
                        if (mCurrentManulIceFile == null) {
                            mCurrentManulIceFile = iceFile;
                            logger.debug("processManual queue is Empty, start crunching " + iceFile);
                            mManualModeHandler.sendEmptyMessage(MSG_PROCESS_MANUAL);
                        } else {
                            mIceManager.setManualState(iceFile.getOriginalFilepath(), true, false);
                            logger.debug("processManual adding to queue " + iceFile);
                            mPendingItems.add(iceFile);
                            logger.debug("PROCESS MANUAL: pending items = " + mPendingItems.size());
                            if (mListener != null && addToStore) {
                                mListener.onAddToQueue(iceFile);
                            }
                        }
                    }
                } else {
                    logger.debug("processManual: received File that is currently processing");
                    // A processing flag on a file tracked nowhere (not current, not in
                    // mProcessing, not pending) is stale. Clearing it lets the recursive call take
                    // the normal queuing branch, so recursion goes at most one level deep.
                    if (mCurrentManulIceFile != iceFile && !mProcessing.contains(iceFile) && !mPendingItems.contains(iceFile)) {
                        logger.error("File is processing but it is not in any queues");
                        iceFile.setProcess(false);
                        logger.error("Changing state to not processing for " + iceFile + " and trying to reprocess");
                        result = processManual(iceFile, addToStore);
                    } else {
                        result = false;
                    }
                }
            } else {
                logger.error("Processmanual: received " + iceFile + " that do not need processing!: file opt level = " + iceFile.getOptimizationLevel());
                result = false;
            }
        } else {
            logger.debug("process: added uri: " + iceFile + " that is deleted");
            result = false;
        }
        return result;
    }

    /**
     * Sets both the local flag read by onConsume and CallPostponed and the observer's own
     * monitoring state.
     */
    public void enableAutoProcessing(boolean value) {
        mEnableMonotoring = value;
        mCrunchGalleryObserver.setMonitoring(value);
    }

    /**
     * Stops everything: cancels each queue, clears processing flags on automatic and manual files,
     * wipes the persisted manual store and queued handler messages, then lets finishIfNeeded
     * report the session end.
     */
    public synchronized void cancelAll() {
        logger.debug("cancelAll");
        for (CrunchProcessingQueue queue : mQueues) {
            queue.cancelAll();
        }
        for (IceFile file: mProcessing){
            file.setProcess(false);
        }
        mProcessing.clear();
        mManulQueueStore.removeAll();
        synchronized (mPendingItems) {
            // n is read once because poll shrinks the queue; comparing against size() on each pass
            // would stop halfway through.
            for (int i = 0, n = mPendingItems.size(); i < n; i++) {
                IceFile iceFile = mPendingItems.poll();
                iceFile.setProcess(false);
                mIceManager.setManualState(iceFile.getOriginalFilepath(), false, false);
            }
            if (mCurrentManulIceFile != null) {
                mCurrentManulIceFile.setProcess(false);
                mIceManager.setManualState(mCurrentManulIceFile.getOriginalFilepath(), false, false);
                mCurrentManulIceFile = null;
            }
        }
        if (mManualModeHandler != null){
            mManualModeHandler.removeCallbacksAndMessages(null);
        }
        finishIfNeeded();
    }

    /**
     * True only when the file, its path and the file on disk all exist; a null file or null path
     * gives false.
     */
    public static boolean iceFileExists(Context context, IceFile iceFile) {
        boolean result = false;
        if (iceFile != null) {
            String originalFilepath = iceFile.getOriginalFilepath();
            if (originalFilepath != null) {
                File image = new File(originalFilepath);
                if (image.exists()) {
                    result = true;
                }
            }
        }
        return result;
    }

    public TranscodingQueue getTranscodingQueue() {
        return mTranscodingQueue;
    }

    public ReplacementQueue getReplacementQueue() {
        return mReplacementQueue;
    }

    /**
     * Affects only a waiting manual file; the current manual file and files already inside a queue
     * stay as they are, and nothing happens when the file is not pending.
     */
    public void cancel(IceFile iceFile) {
        synchronized (mPendingItems) {
            boolean result = mPendingItems.remove(iceFile);
            if (result) {
                mManulQueueStore.remove(iceFile.getOriginalFilepath());
                logger.debug("cancel: removed item from queue: " + iceFile);
                iceFile.setProcess(false);
                mProcessing.remove(iceFile);
                mIceManager.setManualState(iceFile.getOriginalFilepath(), false, false);
                if (mListener != null){
                    mListener.onRemoveFromQueue(iceFile);
                }
            }
        }
    }

    /**
     * Re-queues persisted manual files at startup only when crunching is on and automatic mode is
     * off; otherwise the store is emptied. Paths unknown to IceManager or refused by processManual
     * are dropped from the store. Passing addToStore false keeps existing entries from being
     * written again.
     */
    private void restoreSavedState() {
        CrunchConfiguration configuration = CrunchConfiguration.from(mContext);
        if (configuration != null) {
            if (!configuration.getCrunchState() || configuration.isAutomaticMode()) {
                mManulQueueStore.removeAll();
            } else {
                synchronized (mPendingItems) {
                    String[] originalFilePathes = mManulQueueStore.getPendingFiles();
                    for (String originalFilePath : originalFilePathes) {
                        IceFile iceFile = mIceManager.getIceFile(originalFilePath);
                        if (iceFile != null) {
                            if (!processManual(iceFile, false)) {// no sense to add item to store if it's not in queue
                                mManulQueueStore.remove(originalFilePath);
                            }
                        } else {
                            mManulQueueStore.remove(originalFilePath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when a file deferred for low space can now fit. The file is reset to non-optimized
     * and, in automatic mode, sent straight into processing.
     */
    private class CallPostponed implements PostponedProcessor.PostponedCallback {

        @Override
        public void onEnaughtSpaceToProcess(IceFile iceFile) {
            if (iceFileExists(mContext, iceFile)) {
                logger.debug("Have enaught space to Crunch file: "+iceFile);
                mIceManager.setOptimizationLevel(iceFile.getOriginalFilepath(), IceFile.OptimizationLevel.NON_OPTIMIZED);
                if (mEnableMonotoring && !iceFile.isProcessin()) {
                    processWithoutCheck(iceFile);
                }
            }
        }
    }


    /**
     * Receives files found by the gallery observer during a scan, bracketed by onStart and
     * onFinish.
     */
    private class CrunchItemsConsumer implements  CrunchGalleryObserver.ItemsConsumer{

        @Override
        public void onConsume(IceFile iceFile) {
            if (mEnableMonotoring) {
                if (checkConsumption(iceFile)) {
                    if (!iceFile.isProcessin()) {
                        logger.debug("find new file that can be processed: file: "+iceFile);
                        processWithoutCheck(iceFile);
                    }
                }
            } else {
                logger.warn("onConsume: received new item but monitoring is set to false");
            }
        }

        @Override
        public boolean checkConsumption(IceFile iceFile) {
            boolean result = false;
            if (SafManager.SAF_API && iceFile.isCantModify()){
                mCantModifiedFiles++;
                logger.debug("need SAF permission for : " + iceFile);
            }
            if (iceFile.isNotOptimized() && !iceFile.isProcessin()) {
                result = true;
            }
            if (result) {
                if (iceFile.isVideo()) {
                    boolean enaughtMemory = mStorageManager.hasEnaughtMemoryToCrunch(iceFile.getOriginalFileSize());
                    if (!enaughtMemory) {
                        mIceManager.setOptimizationLevel(iceFile.getOriginalFilepath(), IceFile.OptimizationLevel.LOW_MEMORY);
                        mPostponedProcessor.add(iceFile);
                        result = false;
                    }
                }
            }
            return result;
        }

        @Override
        public void onStart() {
            mCantModifiedFiles = 0;
        }

        @Override
        public void onFinish() {
            if (SafManager.SAF_API && mCantModifiedFiles > 0) {
                logger.debug("Sending SAF permissions needed. The number of files that we can not midify is "+mCantModifiedFiles);
                MessagingBroadcastReceiver.sendEnableSAFIntent(mContext, mCantModifiedFiles);
            }
        }
    }

    /**
     * Automatic-mode entry that skips eligibility checks, so callers must have already checked the
     * file. A file already in mProcessing is only logged and not re-queued.
     */
    private void processWithoutCheck(IceFile iceFile) {
        // onStart is sent before the add, so the listener sees it once per session, when the set
        // goes from empty to one file.
        if (mProcessing.isEmpty()) {
            mListener.onStart();
            logger.debug("processWithoutCheck: first file in sesstion");
        }
        if (mProcessing.add(iceFile)) {
            iceFile.setProcess(true);
            logger.debug("process: FILE WAS ADDED TO QUEUEU FOR PROCESSING: ICE_FILE = " + iceFile);
            logger.debug("process: PENDING ITEMS = " + mProcessing.size());
            if (isIceFileNew(iceFile)) {
                mTranscodingQueue.processNewFiles(iceFile);
            } else {
                addToQueue(iceFile, 0, 0);
            }
        } else {
            logger.error("added file that is in queue: " +iceFile +" isProcesiing " + iceFile.isProcessin());
        }
    }

    /**
     * Example: an image modified 30000 ms ago is new, while one modified 90000 ms ago, or any
     * video, is not.
     */
    private boolean isIceFileNew(IceFile iceFile) {
        return iceFile.isImage() &&  System.currentTimeMillis() - iceFile.getDateModified() <  DURATION_NEW_FILES;
    }

    /**
     * Walks mQueues from finishedQueueuId and hands the file to the first queue that needs it,
     * returning at once; that queue later reports back through its listener. When no queue from
     * that index on needs the file, it is finished, with vocatedSpace as the last step's value. A
     * start index of 0 begins the chain; id+1 continues it.
     */
    private void addToQueue(IceFile iceFile, int finishedQueueuId, long vocatedSpace) {
        if (iceFile != null) {
            for (int queueId = finishedQueueuId; queueId < mQueues.size(); queueId++) {
                CrunchProcessingQueue queue = mQueues.get(queueId);
                if (queue.isProcessingNeeded(iceFile)) {
                    logger.debug("addToQueue: iceFile: " + iceFile + " was added to  " + queue);
                    queue.process(iceFile);
                    return;
                } else {
                    logger.debug("addToQueue: iceFile: " + iceFile + " doesn't need processing of " + queue);
                }
            }
            onOptimizationCompleted(iceFile, vocatedSpace);
        } else {
            logger.warn("addToQueue: added uri but Ice File for it is null. Current items for processing: " + mProcessing);
            mProcessing.remove(iceFile);
        }

    }

    /**
     * Finishes a file. It sets the optimization level if the file was not optimized, tracks
     * analytics and session totals, and records an OptimizationAction. It then clears processing
     * state, notifies the listener and hands the manual slot to the next pending file.
     */
    private void onOptimizationCompleted(IceFile iceFile, long vocatedSpace) {
        boolean isManual;
        String filePath = iceFile.getOriginalFilepath();

        // A file still not optimized after the whole chain is marked PROCESSED so it is not picked
        // up again, unless it is a file that cannot be modified.
        if (!iceFile.isOptimized()) {
            if (iceFile.isCantModify()) {
                logger.debug("FILE CAN NOT BE MODIFIED ICE_FILE = " + iceFile);
            } else {
                mIceManager.setOptimizationLevel(filePath, IceFile.OptimizationLevel.PROCESSED);
                logger.debug("FILE CAN NOT BE CRUNCHED ICE_FILE + " + iceFile);
            }
        } else {
            mMessagingManager.setLastTimeCrunchActivity();
            logger.debug("FILE IS CRUNCHED ICE_FILE = " + iceFile);
        }
        long originalSize = iceFile.getOriginalFileSize();
        // Must be read before the manual slot is cleared below; otherwise every file would be
        // reported as automatic.
        isManual = mCurrentManulIceFile == iceFile ? true : false;
        if (iceFile.isVideo()) {
            MixpanelHelper.trackCrunchedVideo(mContext, iceFile, vocatedSpace, isManual);
            FlurryHelper.trackCrunchedVideo(mContext, iceFile, vocatedSpace, isManual);
            mOptimizationData.originalVideo += originalSize;
            mOptimizationData.processedVideo += 1;
        }
        if(iceFile.isImage()){
            MixpanelHelper.trackCrunchedPhoto(mContext, iceFile, vocatedSpace, isManual);
            FlurryHelper.trackCrunchedPhoto(mContext, iceFile, vocatedSpace, isManual);
            mOptimizationData.originalPhoto += originalSize;
            mOptimizationData.procesedPhoto += 1;
        }
        mIceManager.setSavedValues(filePath, vocatedSpace);
        mIceManager.addAction(iceFile, new OptimizationAction(System.currentTimeMillis(), vocatedSpace, originalSize, 1));
        iceFile.setProcess(false);
        mProcessing.remove(iceFile);
        mListener.onSuccess(iceFile, vocatedSpace);
        logger.debug("OPTIMIZATION COMPLETED: Finished processing iceFile" + iceFile);
        logger.debug("PENDING ITEMS = " + mProcessing.size());
        synchronized (mPendingItems) {
            if (mCurrentManulIceFile == iceFile) {
                mCurrentManulIceFile = null;

                mIceManager.setManualState(iceFile.getOriginalFilepath(), false, false);

                mManulQueueStore.remove(iceFile.getOriginalFilepath());

                // Polling gives the slot to the next waiting file and the handler message starts
                // it; an empty queue leaves the slot null.
                mCurrentManulIceFile = mPendingItems.poll();
                if (mCurrentManulIceFile != null) {
                    mManualModeHandler.sendEmptyMessage(MSG_PROCESS_MANUAL);
                }
            }
        }
        finishIfNeeded();
    }

    /**
     * Handles a queue failure. A file gone from disk is removed from IceManager along with its
     * actions. Otherwise the error code decides whether to postpone a video, warn about low
     * storage or mark the format invalid. The manual slot then advances as on success, and the
     * listener receives the error code.
     */
    private synchronized void onFail(IceFile iceFile, int errorCode) {
        if (!iceFileExists(mContext, iceFile)) {
            mIceManager.deleteIceFile(iceFile, true);
            mIceManager.deleteActions(iceFile);
            logger.debug("onFail: was processing file that no exist more: " + iceFile);
        } else {
            if (errorCode == OptimizationErrorCodes.INSUFFICIENT_STORAGE_SPACE) {
                logger.debug("Not enaught memory to process IceFile: " + iceFile);
                logger.debug("Sendid low memory intent");
                if (iceFile.isVideo()) {
                    boolean enaughtMemory = mStorageManager.hasEnaughtMemoryToCrunch(iceFile.getOriginalFileSize());
                    if (!enaughtMemory) {
                        mIceManager.setOptimizationLevel(iceFile.getOriginalFilepath(), IceFile.OptimizationLevel.LOW_MEMORY);
                        mPostponedProcessor.add(iceFile);
                    }
                }
                // The warning is also sent for the current manual file when storage is not
                // generally low. needed is the larger of the general requirement and the
                // requirement for this file's size.
                if (mStorageManager.isLowMemory() || mCurrentManulIceFile == iceFile) {
                    long needed = Math.max(mStorageManager.getMemoryNeeded(),
                            mStorageManager.getMemoryNeededForVideo(iceFile.getOriginalFileSize()));
                    MessagingBroadcastReceiver.sendLowMemoryIntent(mContext, needed, false);
                }
            } else if (errorCode == OptimizationErrorCodes.UNSUPPORTED_FORMAT_ERROR) {
                mIceManager.setOptimizationLevel(iceFile.getOriginalFilepath(), IceFile.OptimizationLevel.NOT_VALID);
            } else {
                logger.debug("onFail: failed to process " + iceFile + " errorCode: " + errorCode);
            }
            iceFile.setProcess(false);
        }
        synchronized (mPendingItems) {
            if (mCurrentManulIceFile == iceFile) {
                mCurrentManulIceFile = mPendingItems.poll();
                mManulQueueStore.remove(iceFile.getOriginalFilepath());
                mIceManager.setManualState(iceFile.getOriginalFilepath(), false, false);
                if (mCurrentManulIceFile != null) {
                    mManualModeHandler.sendEmptyMessage(MSG_PROCESS_MANUAL);
                }
            }
        }
        mProcessing.remove(iceFile);
        mListener.onFail(iceFile, errorCode);
        finishIfNeeded();
    }

    /**
     * Adds the space vacated by one queue to the session totals, then continues the chain at the
     * following queue. The vocatedSpace passed on is this step's value, not a running sum.
     */
    private synchronized void onCompleted(IceFile iceFile, long vocatedSpace, int currentTaskId) {
        if (iceFile != null) {
            if (iceFile.isImage()) {
                mOptimizationData.vacatedPhoto += vocatedSpace;
            }
            if (iceFile.isVideo()) {
                mOptimizationData.vacatedVideo += vocatedSpace;
            }
            addToQueue(iceFile, currentTaskId+1, vocatedSpace);
        } else {
           logger.warn("onCompleted: but Ice File is null. Current items for processing: " + mProcessing);
        }
    }

    /**
     * The session ends only when automatic tracking, the manual slot and the pending list are all
     * empty. The second branch only logs the case where files remain tracked while every queue is
     * idle.
     */
    private void finishIfNeeded() {
        if (mProcessing.isEmpty() && mCurrentManulIceFile == null && mPendingItems.isEmpty()) {
            mListener.onFinish(mOptimizationData);
            logger.debug("current processing session is finished");
        } else if (mPendingItems.isEmpty() && mCurrentManulIceFile == null && isEmpty()) { // items are still marked as processing but there are no active queues
            logger.warn("finishIfNeeded: all queues are empty, but current processing is not empty, mProcessing: " + mProcessing);
        }
    }

    /**
     * Returns false as soon as any queue reports work.
     */
    private synchronized boolean isEmpty() {
        for (CrunchProcessingQueue queue : mQueues) {
            if (!queue.isEmpty()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Detaches the postponed callback, drops queued handler messages and lets each queue shut down
     * its worker.
     */
    public void onDestroy() {
        mPostponedProcessor.setupCallbackAndhandler(null, null);
        if (mManualModeHandler != null){
            mManualModeHandler.removeCallbacksAndMessages(null);
        }
        if (mQueues != null) {
            for(CrunchProcessingQueue queue: mQueues){
                queue.onDestroy();
            }
        }
    }


    public interface OptimizationListener {
        void onStart();
        void onSuccess(IceFile iceFile, long vocatedSpace);
        void onFail(IceFile iceFile, int code);
        void onFinish(OptimizationData optimizationData);
        void onNewFileTranscoded(long original);
        void onAddToQueue(IceFile file);
        void onRemoveFromQueue(IceFile file);
    }

    @Override
    public void onMemoryChanged(boolean isLowMemory) {
        // Only the transcoding queue reacts to memory level; the replacement queue is not told.
        getTranscodingQueue().memoryLevelChanged(isLowMemory);
    }

    /**
     * Ties a queue's results to its index in mQueues, so the pipeline knows where to resume the
     * chain.
     */
    private class MyTaskCompletedListener implements CrunchProcessingQueue.TaskCompletedListener {

        private int mCurrentTaskId;

        public MyTaskCompletedListener(int currentTaskId){
            mCurrentTaskId = currentTaskId;
        }

        @Override
        public void onCompleted(IceFile file, long vocatedSpace, int total) {
            int currentTaskId = mCurrentTaskId;
            OptimizationPipeline.this.onCompleted(file, vocatedSpace, currentTaskId);
        }

        @Override
        public void onFail(IceFile file, int code) {
            OptimizationPipeline.this.onFail(file, code);
        }
    }




}
