/*
 * Wraps a background ReplacementThread as one stage of the pipeline's queue chain. The thread is
 * started on construction, process hands files to it, and its success and failure results are
 * forwarded to the TaskCompletedListener.
 */
package com.bratero.crunch.crunch.optimization;

import android.content.Context;

import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.crunch.icemanagement.IceManager;

public class ReplacementQueue implements CrunchProcessingQueue {

    private ReplacementThread mReplacementThread;
    private TaskCompletedListener mTaskCompletedListener;
    static Logger logger = Logger.getLogger("ReplacementQueue");

    public ReplacementQueue(Context context, IceManager iceManager, TaskCompletedListener callback) {
        mReplacementThread = new ReplacementThread(context, iceManager, new MyOptimizationListener());
        mReplacementThread.start();
        mTaskCompletedListener = callback;
    }

    @Override
    public void process(IceFile iceFile) {
        logger.debug("process: "+iceFile);
        mReplacementThread.addUri(iceFile);
    }

    @Override
    public boolean isProcessingNeeded(IceFile iceFile) {
        boolean result = true;
        if (iceFile.haveLightFile()) {
            if (iceFile.getLightFilesize() >= iceFile.getOriginalFileSize()) {
                logger.debug("Original file is smaller than transcoded "+iceFile);
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void enable(boolean value) {
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public boolean isEnabled() {
        throw new java.lang.UnsupportedOperationException();
    }

    public void pause() {
        mReplacementThread.pauseOptimization();
    }

    public boolean isPaused() {
        return mReplacementThread.isPausedOptimization();
    }

    public void resume() {
        mReplacementThread.resumeOptimization();
    }

    @Override
    public void cancelAll() {
        mReplacementThread.clear();
    }

    @Override
    public boolean isEmpty() {
        return mReplacementThread.isEmpty();
    }

    @Override
    public void onDestroy() {
        if (mReplacementThread != null){
            mReplacementThread.onDestory();
        }
    }


    /**
     * Adapts the thread's callbacks to the queue-level TaskCompletedListener.
     */
    private class MyOptimizationListener implements ReplacementThread.OptimizationListener {

        @Override
        public void onSuccess(IceFile iceFile, long vacated, long original) {
            // The third argument is 0 here; the pipeline's listener ignores it and uses its own
            // task id.
            mTaskCompletedListener.onCompleted(iceFile, vacated, 0);
        }

        @Override
        public void onFail(IceFile iceFile, int code) {
            mTaskCompletedListener.onFail(iceFile, code);
        }
    }
}
