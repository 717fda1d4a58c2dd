/*
 * Singleton front end for image and video transcoding. The synchronous calls take the instance
 * lock, mark the transcoder busy, tag log lines with the input file name and delegate to the image
 * or video transcoder. The Async variants queue a Message on a private HandlerThread, with
 * msg.what as a per-call id and arg1 as the operation. WorkerHandler runs the matching synchronous
 * call there and hands the filled WorkerArgs to the client Looper's handler, or straight to
 * processResponse, which calls the listener. init must run before any instance method, since it
 * creates the logger, both transcoders and both handlers.
 */
package com.bratero.happ.jiffy;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.bratero.happ.jiffy.configs.JiffyConfiguration;
import com.bratero.happ.jiffy.core.DualOutput;
import com.bratero.happ.jiffy.core.JiffyImageTranscoder;
import com.bratero.happ.jiffy.core.JiffyUtils;
import com.bratero.happ.jiffy.core.JiffyVideoTranscoder;
import com.bratero.happ.jiffy.logging.LoggerHelper;
import com.bratero.happ.service.TranscodingAbortedException;
import com.bratero.happ.utils.Logger;

import java.io.File;
import java.io.IOException;

public class Jiffy {

    /**
     * Returned by getJiffyVersion; it equals the newest ChangeLog entry that canCrunchAfterUpgrade
     * compares against.
     */
    private static final int JIFFY_VERSION = 4;

    /**
     * Created lazily by getInstance; the class-level lock on that method keeps two threads from
     * each building one.
     */
    private static Jiffy instance;

    private JiffyVideoTranscoder mVideoTranscoder;
    private JiffyImageTranscoder mImageTranscoder;

    private LoggerHelper mLogger;
    private JiffyConfiguration mConfig;


    /**
     * Volatile so that isTranscoderFree on any thread sees the flag the synchronized methods set
     * on entry and clear in finally.
     */
    private volatile boolean mIsFree = true;

    private Jiffy(){}

    public synchronized static Jiffy getInstance(){
        if (instance == null){
            instance = new Jiffy();
        }
        return instance;
    }

    private WorkerHandler mWorkerHandler;
    private ClientThreadHandler mClientThreadHandler;
    /**
     * Message id the worker is running or last ran; -1 before the first message, which no id
     * matches because mWhat starts at 0.
     */
    private int mCurrent = -1;
    /**
     * True only while the current message is a video transcode; abbort needs both this and
     * mCurrent to decide whether to stop running work.
     */
    private boolean mIsCurrentVideo = false;
    /**
     * Next per-call id, incremented under the instance lock in each Async method; it wraps to
     * negative after Integer.MAX_VALUE.
     */
    private int mWhat = 0;

    /**
     * A null configuration throws IllegalArgumentException before any field changes.
     */
    public synchronized void init(JiffyConfiguration configuration){
        if (configuration == null){
           throw new IllegalArgumentException("Configurations can not be null");
        }
        // Must be assigned before the next statement, because createLogFileAndDirsIfNeaded reads
        // the log path from mConfig.
        mConfig = configuration;
        mLogger = new LoggerHelper(mConfig.getLogger(),
                mConfig.writeToLogCat(), mConfig.writeLowPriorityLogs(),
                createLogFileAndDirsIfNeaded());
        Logger.setLogger(mLogger);
        mLogger.debug(configuration.toString());
        mImageTranscoder = new JiffyImageTranscoder(configuration, mLogger);
        mVideoTranscoder = new JiffyVideoTranscoder(configuration, mLogger);
        //init async stuff
        HandlerThread thread = new HandlerThread("Jiffy handler thread");
        // Started before getLooper, which returns null for a HandlerThread that is not alive.
        thread.start();
        mWorkerHandler = new WorkerHandler(thread.getLooper());
        Looper looper = configuration.getLooper();
        // Without a client looper, listeners are called on the worker thread itself by
        // processResponse.
        mClientThreadHandler = null;
        if (looper != null){
            mClientThreadHandler = new ClientThreadHandler(looper);
        }
    }

    /**
     * Downscale image.
     * @param sourceFilePath input source file path
     * @return path to output file
     * @throws TranscodingException
     */
    public synchronized String downscaleImage(String sourceFilePath) throws TranscodingException{
        // Each synchronous method follows this pattern: mark busy and set the log prefix,
        // delegate, then clear both in finally even when the transcoder throws. Because the
        // instance monitor is held, a second caller, including the worker thread, waits until this
        // one returns.
        try {
            mIsFree = false;
            mLogger.setupPrefixAsFileName(sourceFilePath);
            return mImageTranscoder.downscaleImage(sourceFilePath);
        } finally {
            mIsFree = true;
            mLogger.setupPrefix(null);
        }
    }

    /**
     * Transcode image.
     * @param inputFile input source file path
     * @return path to output file
     * @throws TranscodingException exception contains transcoding error if available
     */
    public synchronized String transcodeImage(String inputFile) throws TranscodingException{
        try {
            mIsFree = false;
            mLogger.setupPrefixAsFileName(inputFile);
            return mImageTranscoder.transcodeImage(inputFile);
        } finally {
            mIsFree = true;
            mLogger.setupPrefix(null);
        }
    }

    /**
     * Downscale and transcode image simultaneously.
     */
    public synchronized DualOutput transcodeAndDownscaleImage(String inputFile) throws TranscodingException{
        try {
            mIsFree = false;
            mLogger.setupPrefixAsFileName(inputFile);
            return mImageTranscoder.transcodeAndDownscaleImage(inputFile);
        } finally {
            mIsFree = true;
            mLogger.setupPrefix(null);
        }
    }

    /**
     * Transcode image to Jpeg2K format.
     * @param inputFile input source file path
     * @return path to output file
     * @throws TranscodingException exception contains transcoding error if available
     */
    public synchronized String convertToJpeg2K(String inputFile) throws TranscodingException{
        try {
            mIsFree = false;
            mLogger.setupPrefixAsFileName(inputFile);
            return mImageTranscoder.convertToJpeg2K(inputFile);
        } finally {
            mIsFree = true;
            mLogger.setupPrefix(null);
        }
    }

    /**
     * Main method for video transcode.
     * @param destenationFolder folder where final result file will be located
     * @param videoFile path for video file
     * @return path to result output video file
     * @throws TranscodingException for transcoding errors
     * @throws TranscodingAbortedException for aborted errors.
     */
    public synchronized String transcodeVideo(String destenationFolder, String videoFile)
            throws TranscodingException, TranscodingAbortedException{
        try {
            mIsFree = false;
            mLogger.setupPrefixAsFileName(videoFile);
            // Unlike the image calls, this one also declares TranscodingAbortedException, for when
            // abbortVideoTranscoding runs from another thread.
            return mVideoTranscoder.transcodeVideo(destenationFolder, videoFile);
        } finally {
            mIsFree = true;
            mLogger.setupPrefix(null);
        }
    }

    /**
     * Not synchronized, so it can run while transcodeVideo holds the instance lock; waiting for
     * that lock would mean waiting for the transcode to end.
     */
    public void abbortVideoTranscoding(){
        mVideoTranscoder.abortTranscoding();
    }

    /**
     * These static checks need no init and only forward to the utility and transcoder classes.
     */
    public static boolean isValidImageExtension(String sourceFilePath){
        return JiffyUtils.matchImageFileExtension(sourceFilePath);
    }

    public static boolean isValidVideoExtension(String sourceFilePath){
        return JiffyUtils.matchVideoFileExtention(sourceFilePath);
    }

    public static boolean isValidImageResolution(String sourceFilePath){
        return JiffyImageTranscoder.isValidImageResolution(sourceFilePath);
    }

    public static boolean isValidResolution(int width, int height){
        return JiffyImageTranscoder.isValidImageResolution(width, height);
    }

    public static boolean isValidVideo(String sourceFilePath){
        return JiffyVideoTranscoder.isValidVideo(sourceFilePath);
    }

    /**
     * @return false if transcoding running, true when transcoder is free
     */
    public boolean isTranscoderFree(){
        // Reads the volatile flag without the lock, so the answer can change as soon as it is
        // returned.
        return mIsFree;
    }

    public static String getFileExtension(String sourceFilePath){
        return JiffyUtils.getFileExtension(sourceFilePath);
    }

    /**
     * Calles {@link #downscaleImage(String)} on the worker thread and returns result to {@link TranscodeCompleteListener#onComplete(Object)}
     */
    public synchronized Future downscaleImageAsync(String sourceFilePath, TranscodeCompleteListener<String> listener){
        // The id doubles as the Message what code, which lets abbort remove exactly this queued
        // message. Being synchronized, this call waits while the worker is inside a transcode,
        // since the worker holds the same lock.
        int what = mWhat++;
        WorkerArgs args = new WorkerArgs();
        args.callback = listener;
        args.inputFile = sourceFilePath;
        // The message targets mWorkerHandler, so sendToTarget queues it on the worker thread
        // behind earlier calls.
        Message msg = mWorkerHandler.obtainMessage(what);
        msg.arg1 = Events.DOWNSCALE_IMAGE;
        msg.obj = args;
        msg.sendToTarget();
        return new Future(what, this);
    }

    /**
     * Calles {@link #transcodeImage(String)} on the worker thread and returns result to {@link TranscodeCompleteListener#onComplete(Object)}
     */
    public synchronized Future transcodeImageAsync(String sourceFilePath, TranscodeCompleteListener<String> listener){
        int what = mWhat++;
        WorkerArgs args = new WorkerArgs();
        args.callback = listener;
        args.inputFile = sourceFilePath;
        Message msg = mWorkerHandler.obtainMessage(what);
        msg.arg1 = Events.TRANSCODE_IMAGE;
        msg.obj = args;
        msg.sendToTarget();
        return new Future(what, this);
    }

    /**
     * Calles {@link #transcodeAndDownscaleImage(String)} on the worker thread and returns result to {@link TranscodeCompleteListener#onComplete(Object)}
     */
    public synchronized Future transcodeAndDownscaleImageAsync(String sourceFilePath, TranscodeCompleteListener<DualOutput> listener){
        int what = mWhat++;
        WorkerArgs args = new WorkerArgs();
        // The DualOutput result needs its own listener field; processResponse reads dualCallback
        // for this event only.
        args.dualCallback = listener;
        args.inputFile = sourceFilePath;
        Message msg = mWorkerHandler.obtainMessage(what);
        msg.arg1 = Events.TRANSCODE_AND_DOWNSCALE_IMAGE;
        msg.obj = args;
        msg.sendToTarget();
        return new Future(what, this);
    }

    /**
     * Calles {@link #convertToJpeg2K(String)} on the worker thread and returns result to {@link TranscodeCompleteListener#onComplete(Object)}
     */
    public synchronized Future convertToJpeg2KAsync(String sourceFilePath, TranscodeCompleteListener<String> listener){
        int what = mWhat++;
        WorkerArgs args = new WorkerArgs();
        args.callback = listener;
        args.inputFile = sourceFilePath;
        Message msg = mWorkerHandler.obtainMessage(what);
        msg.arg1 = Events.CONVERT_TO_JPEG_2K;
        msg.obj = args;
        msg.sendToTarget();
        return new Future(what, this);
    }

    /**
     * Calles {@link #transcodeVideo(String, String)} on the worker thread and returns result to {@link TranscodeCompleteListener#onComplete(Object)}
     * An aborted video transcoding calls no listener method.
     */
    public synchronized Future transcodeVideoAsync(String destenationFolder, String videoFile, TranscodeCompleteListener<String> listener){
        int what = mWhat++;
        WorkerArgs args = new WorkerArgs();
        args.callback = listener;
        args.inputFile = videoFile;
        // Only the video event reads destenationFolder.
        args.destenationFolder = destenationFolder;
        Message msg = mWorkerHandler.obtainMessage(what);
        msg.arg1 = Events.TRANSCODE_VIDEO;
        msg.obj = args;
        msg.sendToTarget();
        return new Future(what, this);
    }

    /**
     * Drops a pending async operation; if it is the video transcoding currently running,
     * aborts it through {@link #abbortVideoTranscoding()}.
     */
    void abbort(int what){
        // Not synchronized, so a Future can cancel while the worker holds the lock. removeMessages
        // drops the call if it is still queued. A call already running is stopped only when it is
        // the current video transcode, and a reply already posted to the client handler is still
        // delivered.
        mWorkerHandler.removeMessages(what);
        // Example: transcodeVideoAsync returned id 7, and the worker has set mCurrent to 7 and
        // mIsCurrentVideo to true, so abbort(7) calls abortTranscoding.
        if (mCurrent == what && mIsCurrentVideo){
            abbortVideoTranscoding();
        }
    }

    /**
     * Runs on the client looper's thread, or on the worker thread when no looper was configured. A
     * set ex selects onFailed, otherwise onComplete gets the result. The listener is used without
     * a null check, so it must be non-null.
     */
    private static void processResponse(int event, WorkerArgs args){
        switch (event) {
            case Events.DOWNSCALE_IMAGE:
            case Events.TRANSCODE_IMAGE:
            case Events.CONVERT_TO_JPEG_2K:
            case Events.TRANSCODE_VIDEO:
                if (args.ex != null){
                    args.callback.onFailed(args.ex);
                } else {
                    args.callback.onComplete(args.result);
                }
                break;
            // Only this event fills dualResult and dualCallback, so it is handled apart from the
            // single-result events.
            case Events.TRANSCODE_AND_DOWNSCALE_IMAGE:
                if (args.ex != null){
                    args.dualCallback.onFailed(args.ex);
                } else {
                    args.dualCallback.onComplete(args.dualResult);
                }
                break;
        }
    }

    /**
     * Non-static so that it can call the enclosing instance's synchronized transcode methods on
     * the worker thread.
     */
    @SuppressLint("HandlerLeak")
    private class WorkerHandler extends Handler{
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Cleared first so that a new id is not paired with the flag left by a previous video
            // message.
            mIsCurrentVideo = false;
            mCurrent = msg.what;
            int event = msg.arg1;
            WorkerArgs args = (WorkerArgs) msg.obj;
            // Stays true on success and on TranscodingException; only an abort suppresses the
            // reply, so aborted video calls reach no listener.
            boolean sendReply = true;
            try {
                switch (event) {
                    case Events.DOWNSCALE_IMAGE:
                        args.result = downscaleImage(args.inputFile);
                        break;
                    case Events.TRANSCODE_IMAGE:
                        args.result = transcodeImage(args.inputFile);
                        break;
                    case Events.TRANSCODE_AND_DOWNSCALE_IMAGE:
                        args.dualResult = transcodeAndDownscaleImage(args.inputFile);
                        break;
                    case Events.CONVERT_TO_JPEG_2K:
                        args.result = convertToJpeg2K(args.inputFile);
                        break;
                    case Events.TRANSCODE_VIDEO:
                        mIsCurrentVideo = true;
                        args.result = transcodeVideo(args.destenationFolder, args.inputFile);
                        break;
                }
            } catch (TranscodingException e){
                // The error travels in args to processResponse, which routes it to onFailed.
                args.ex = e;
            } catch (TranscodingAbortedException e){
                sendReply = false;
            }
            if (sendReply){
                if (mClientThreadHandler != null){
                    // The reply reuses the call id and event code; ClientThreadHandler reads arg1
                    // to pick the listener and obj for the args.
                    Message reply = mClientThreadHandler.obtainMessage(msg.what);
                    reply.arg1 = msg.arg1;
                    reply.obj = args;
                    reply.sendToTarget();
                } else {
                    processResponse(event, args);
                }
            }
        }
    }

    /**
     * Static because it only relays WorkerArgs to processResponse on the client looper's thread.
     */
    private static class ClientThreadHandler extends Handler{
        public ClientThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int event = msg.arg1;
            WorkerArgs args = (WorkerArgs) msg.obj;
            processResponse(event, args);
        }
    }

    /**
     * Operation codes carried in Message.arg1, leaving what free for the per-call id.
     */
    private interface Events{
        int DOWNSCALE_IMAGE = 1;
        int TRANSCODE_IMAGE = 2;
        int TRANSCODE_AND_DOWNSCALE_IMAGE = 3;
        int CONVERT_TO_JPEG_2K = 4;
        int TRANSCODE_VIDEO = 5;
    }

    /**
     * Jiffy versions at which support was added; canCrunchAfterUpgrade compares a previous version
     * against them.
     */
    private interface ChangeLog {
        int SUPPRT_3GP = 3;
        int SUPPORT_HIGHER_VIDEO_RESOLUTION = 4;
    }

    /**
     * True for a video file that the given previous crunch version did not support:
     * 3gp files before version 3, new video resolutions before version 4.
     */
    public static boolean canCrunchAfterUpgrade(String filePath, int prevCrunchVersion, boolean isImage){
        // && binds tighter than ||, so these are two separate video checks. Example:
        // prevCrunchVersion 2 with a 3gp video gives true, since 2 < 3. With prevCrunchVersion 3
        // the same file fails the first check, and the result depends on matchNewVideoResolution.
        // Any image, or a previous version of 4 or more, gives false.
        return prevCrunchVersion < ChangeLog.SUPPRT_3GP && !isImage && JiffyUtils.match3gpFileExtention(filePath) ||
                prevCrunchVersion < ChangeLog.SUPPORT_HIGHER_VIDEO_RESOLUTION
                        && !isImage && JiffyVideoTranscoder.matchNewVideoResolution(filePath);
    }

    public static int getJiffyVersion(){
        return JIFFY_VERSION;
    }

    private File createLogFileAndDirsIfNeaded(){
        // Returns null when no path is configured or creation fails, and LoggerHelper then
        // receives a null file.
        String baseLogFilePath = mConfig.getNativeLogsFilePath();
        if (baseLogFilePath != null){
            try {
                File file = new File(baseLogFilePath);
                File parrent = file.getParentFile();
                if (parrent != null){
                    // The mkdirs result is ignored; if the directories are missing, createNewFile
                    // throws IOException and the catch leads to null.
                    parrent.mkdirs();
                }
                // An existing file is kept: createNewFile returns false and the same file is still
                // returned.
                file.createNewFile();
                return file;
            } catch (IOException e){
                // The configured logger may be null, and mLogger does not exist yet at this point
                // in init.
                if (mConfig.getLogger() != null){
                    mConfig.getLogger().error("exception during creating log file = " + e);
                }
            }
        }
        return null;
    }

    /**
     * Per-call mailbox passed between threads: the Async method fills the input and listener, the
     * worker fills result, dualResult or ex, and processResponse reads them.
     */
    private static class WorkerArgs{
        TranscodeCompleteListener<String> callback;
        TranscodeCompleteListener<DualOutput> dualCallback;
        DualOutput dualResult;
        String inputFile;
        String result;
        TranscodingException ex;
        String destenationFolder;
    }
}
