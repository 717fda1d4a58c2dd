/*
 * Runs a background service that turns intents and battery, screen and network broadcasts into
 * message codes handled on one handler thread. There, an optimization pipeline transcodes media
 * files and a backup queue uploads them. onStartCommand and the broadcast listeners only record
 * state and post messages. OptimizationHandler builds the pipeline lazily on its first message,
 * then sends each code to a process method that adjusts the transcoding or backup queue. Pipeline
 * callbacks hold a wake lock during runs and batch vacated amounts into one delayed toast or
 * notification. Any throwable while handling a message tears the pipeline down and rebuilds it
 * from the current settings.
 */
package com.bratero.crunch.crunch.optimization;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.gallery3d.util.GalleryUtils;
import com.android.gallery3d.util.UpdateHelper;
import com.crashlytics.android.Crashlytics;
import com.bratero.crunch.R;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunch.storage.PostponedProcessor;
import com.bratero.crunch.crunchuploadclients.ConnectionHelper;
import com.bratero.crunch.crunchuploadclients.ShareClientManager;
import com.bratero.crunch.crunchuploadclients.flickr.FlickrSession;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.crunch.iceservice.BatteryLevelReceiver;
import com.bratero.crunch.iceservice.ConnectionChangedReceiver;
import com.bratero.crunch.iceservice.MediaMountReceiver;
import com.bratero.crunch.iceservice.ScreenStatusReceiver;
import com.bratero.crunch.iceshare.BrateroGalleryService;
import com.bratero.crunch.iceutil.FlurryHelper;
import com.bratero.crunch.iceutil.IceConfig;
import com.bratero.crunch.iceutil.MixpanelHelper;
import com.bratero.crunch.messaging.MessagingBroadcastReceiver;
import com.bratero.crunch.sessions.OptimizationData;
import com.bratero.happ.jiffy.Jiffy;
import com.bratero.happ.jiffy.TranscodeCompleteListener;
import com.bratero.happ.jiffy.TranscodingException;
import com.bratero.happ.jiffy.configs.JiffyConfiguration;

import java.io.File;
import java.util.Collection;

/**
 * Not bindable, because onBind returns null, so callers drive it only through startService intents
 * carrying the action constants below.
 */
public class OptimizationService extends Service {

    /**
     * Message codes for OptimizationHandler. Every code posted in this class needs a case in
     * handleMessage, because unknown codes throw and trigger a pipeline rebuild.
     */
    private static final int MSG_CHARGE = 1;
    private static final int MSG_CONNECTION = 2;
    private static final int MSG_CONFIGURATION = 3;
    private static final int MSG_CRUNCH = 4;
    private static final int MSG_JUST_TRANSCODE = 7;

    private static final int MSG_SHOW_NOTIFICATION = 8;
    private static final int MSG_TRANSCODE_VIDEO_PAUSE = 10;
    private static final int MSG_TRANSCODE_VIDEO_RESUME = 11;
    private static final int MSG_APP_GO_BACKGROUND = 12;
    private static final int MSG_APP_GO_FOREGROUND = 13;
    private static final int MSG_SCREEN_STATUS = 14;
    private static final int MSG_CPU_USAGE = 16;
    private static final int MSG_CLEAN = 19;
    private static final int MSG_CANCEL_OPTIMIZATION = 20;
    private static final int MSG_RESCAN_POSTPONED_FILES = 21;
    /**
     * Intent actions accepted by onStartCommand. All of them except JUST_TRANSCODE_ACTION are
     * matched ignoring case.
     */
    public static final String APP_GO_BACKGROUND = "com.bratero.crunch.crunch.CrunchGoBackground";
    public static final String APP_GO_FOREGROUND = "com.bratero.crunch.crunch.CrunchGoForeground";
    public static final String OPTIMIZE_ACTION = "com.bratero.crunch.crunch.OptimizeAction";
    public static final String JUST_TRANSCODE_ACTION = "com.bratero.crunch.crunch.JustTranscodeAction";
    public static final String TRANSCODE_VIDEO_PAUSE = "com.bratero.crunch.crunch.TranscodeVideoPause";
    public static final String TRANSCODE_VIDEO_RESUME = "com.bratero.crunch.crunch.TranscodeVideoResume";
    public static final String CANCEL_OPTIMIZATION_ACTION = "com.bratero.crunch.crunch.CancelOptimizationAction";
    public static final String SETTINGS_CONFIG_CHANGE = "com.bratero.crunch.crunch.SettingsConfigurationChange";
    /**
     * Boolean extra on the result intent sent to the gallery service after a just-transcode
     * request.
     */
    public static final String WAS_TRANSCODED_KEY = "wasTranscodedBundle";
    /**
     * Quiet period before a savings notification. In automatic mode each newly transcoded file
     * pushes the pending notification back by this much, while manual mode uses no delay (see
     * getDelayForNotification).
     */
    private static final long DELAY_FOR_NOTIFICATIONS_IN_AUTOMATIC_MODE = 5 * 1000;
    private static final long DELAY_TO_RESCAN = 10 * 1000;
    private static final String LOCK_TAG = "OptimizationServiceCPULock";
    private IceManager mIceManager;

    static com.bratero.crunch.crashlitics.Logger logger = com.bratero.crunch.crashlitics.Logger.getLogger("OptimizationService");
    static com.bratero.crunch.crashlitics.Logger jiffyLogs = com.bratero.crunch.crashlitics.Logger.getLogger("JIFFY");

    private CrunchConfiguration mConfiguration;
    private ShareClientManager mShareClientManager;

    private OptimizationPipeline mPipeline;

    /**
     * Last charge and low-battery state seen by the battery listener. They are cached so
     * configuration changes and handler recovery can replay processChargeChange without waiting
     * for a new broadcast.
     */
    private boolean mIsCharging;
    private boolean mIsLowBattary;
    /**
     * Starts true and is overwritten from CrunchConfiguration in onCreate. It chooses between
     * automatic processing and manual resumption of existing files.
     */
    private boolean mIsAutomaticMode = true;
    private boolean mIsCrunchOn;
    private boolean mIsAutobackupOn;
    /**
     * Required network type from the configuration, compared against the active connection's type
     * in processConnectionChanged.
     */
    private int mNetworkForBackup;

    private BatteryLevelReceiver mBatteryLevelReceiver;
    private ConnectionChangedReceiver mConnectionChangedReceiver;
    private ScreenStatusReceiver mScreenStatusReceiver;
    private MediaMountReceiver mMediaMountReceiver;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private PostponedProcessor mPostponedProcessor;
    private BackupQueue mBackupQueue;
    private OptimizationNotificationManager mNotification;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Written on the main thread by onStartCommand and read on the handler thread. It picks toast
     * versus notification and decides whether video transcoding pauses.
     */
    private boolean mIsForeground;
    /**
     * Assumed on until the screen receiver reports otherwise, and only actual changes are
     * forwarded.
     */
    private boolean mIsScreenOn = true;
    /**
     * Vacated amount accumulated since the last flush. The MSG_SHOW_NOTIFICATION case adds the
     * pipeline totals to it, shows it, and resets it to zero.
     */
    private long mSavings;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Shared by every pipeline that createPipeline builds, including ones rebuilt after a crash.
     */
    private OptimizationPipeline.OptimizationListener mCompletedListener = new MyOptimizationCompletedListener();

    @Override
    public void onCreate() {
        super.onCreate();

        logger.debug("onCreate");

        mIceManager = IceManager.from(this);
        mPostponedProcessor = PostponedProcessor.from(this);
        mShareClientManager = new ShareClientManager(this);

        FlickrSession flickrSession = FlickrSession.getActiveSession();
        flickrSession.init(this);

        mConfiguration = CrunchConfiguration.from(this);

        mHandlerThread = new HandlerThread(THREAD_NAME);
        mHandlerThread.start();
        mHandler = new OptimizationHandler(mHandlerThread.getLooper());

        // Must run after mHandler exists because it posts MSG_CPU_USAGE, and that first message is
        // also what makes the handler build the pipeline.
        initFromConfiguration();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. The pipeline listener
        // acquires it in onStart and releases it in onFinish.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);

        // Receivers are registered without a handler, so their callbacks run on the main thread
        // and only post messages to the handler thread. Each one is unregistered in onDestroy.
        mBatteryLevelReceiver = new BatteryLevelReceiver(new MyBatteryLevelReceiverListener());
        registerReceiver(mBatteryLevelReceiver, BatteryLevelReceiver.getIntentFilter());

        mScreenStatusReceiver = new ScreenStatusReceiver(new MyScreenStatusReceiverListener());
        registerReceiver(mScreenStatusReceiver, ScreenStatusReceiver.getIntentFilter());

        mConnectionChangedReceiver = new ConnectionChangedReceiver(new MyConnectionChangedListener());
        registerReceiver(mConnectionChangedReceiver, ConnectionChangedReceiver.getIntentFilter());

        mMediaMountReceiver = new MediaMountReceiver();
        registerReceiver(mMediaMountReceiver, MediaMountReceiver.getIntentFilter());

        mNotification = new OptimizationNotificationManager(this);
        // Cleanup runs on the handler thread. The pipeline is built before any message is
        // dispatched, so if Jiffy cannot be initialized this cleanup message is dropped.
        mHandler.sendEmptyMessage(MSG_CLEAN);
        FlurryHelper.startFlurrySession(this);
    }

    /**
     * Reloads crunch state, mode, autobackup and required network type into the fields.
     * UpdateHelper sees each old and new pair, and its isUpdated result is returned so
     * processConfigurationChange reports settings to analytics only when it is true. Each call
     * also posts a MSG_CPU_USAGE message, which then reposts itself every 30 seconds.
     */
    private boolean initFromConfiguration() {
        UpdateHelper uh = new UpdateHelper();
        mIsCrunchOn = uh.update(mIsCrunchOn, mConfiguration.getCrunchState());
        mIsAutomaticMode = uh.update(mIsAutomaticMode, mConfiguration.isAutomaticMode());
        mIsAutobackupOn = uh.update(mIsAutobackupOn, mConfiguration.getAutobackupState());
        mNetworkForBackup = uh.update(mNetworkForBackup, mConfiguration.getConnectionType());

        logger.debug("Setting connfigurations: Crunch: " + mIsCrunchOn + " Autobackup " + mIsAutobackupOn + " Network type needed " + mNetworkForBackup);
        logger.debug("Is autorized in flick = " + FlickrSession.getActiveSession().isAuthorized());

        Crashlytics.setBool("Crunch", mIsCrunchOn);
        Crashlytics.setBool("Autobackup", mIsAutobackupOn);

        Message msg = mHandler.obtainMessage(MSG_CPU_USAGE);
        mHandler.sendMessage(msg);

        return uh.isUpdated();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent returns START_STICKY without queueing anything. If external storage is
        // unavailable, the request is ignored and START_NOT_STICKY is returned.
        int result = START_STICKY;
        if (intent != null) {
            if (GalleryUtils.isExternalStorrageNotAvaible(this)) {
                result = START_NOT_STICKY;
            } else {
                String action = intent.getAction();
                Message msg;
                if (OPTIMIZE_ACTION.equalsIgnoreCase(action)) {
                    // The path from EXTRA_STREAM travels as msg.obj. The handler resolves it to an
                    // IceFile and ignores paths with none.
                    String filepath = intent.getStringExtra(Intent.EXTRA_STREAM);
                    msg = mHandler.obtainMessage(MSG_CRUNCH, filepath);
                    mHandler.sendMessage(msg);
                } else if (CANCEL_OPTIMIZATION_ACTION.equalsIgnoreCase(action)) {
                    String filepath = intent.getStringExtra(Intent.EXTRA_STREAM);
                    msg = mHandler.obtainMessage(MSG_CANCEL_OPTIMIZATION, filepath);
                    mHandler.sendMessage(msg);
                } else if (JUST_TRANSCODE_ACTION.equals(action)) {
                    String filePath = intent.getStringExtra(Intent.EXTRA_STREAM);
                    msg = mHandler.obtainMessage(MSG_JUST_TRANSCODE, filePath);
                    mHandler.sendMessage(msg);
                } else if (SETTINGS_CONFIG_CHANGE.equalsIgnoreCase(action)) {
                    msg = mHandler.obtainMessage(MSG_CONFIGURATION, null);
                    mHandler.sendMessage(msg);
                } else if (TRANSCODE_VIDEO_PAUSE.equalsIgnoreCase(action)) {
                    msg = mHandler.obtainMessage(MSG_TRANSCODE_VIDEO_PAUSE, null);
                    mHandler.sendMessage(msg);
                } else if (TRANSCODE_VIDEO_RESUME.equalsIgnoreCase(action)) {
                    msg = mHandler.obtainMessage(MSG_TRANSCODE_VIDEO_RESUME, null);
                    mHandler.sendMessage(msg);
                } else if (APP_GO_BACKGROUND.equalsIgnoreCase(action)) {
                    // The flag is set before the message is posted, so processVideoOptimizeState
                    // already sees the new value when the message runs.
                    mIsForeground = false;
                    msg = mHandler.obtainMessage(MSG_APP_GO_BACKGROUND, null);
                    mHandler.sendMessage(msg);
                } else if (APP_GO_FOREGROUND.equalsIgnoreCase(action)) {
                    mIsForeground = true;
                    msg = mHandler.obtainMessage(MSG_APP_GO_FOREGROUND, null);
                    mHandler.sendMessage(msg);
                }
            }

        }

        return result;
    }

    @Override
    public void onDestroy() {

        logger.debug("On Destroy");

        FlurryHelper.endFlurrySession(this);

        // stop receiving of broadcasting
        unregisterReceiver(mBatteryLevelReceiver);

        unregisterReceiver(mConnectionChangedReceiver);

        unregisterReceiver(mScreenStatusReceiver);

        unregisterReceiver(mMediaMountReceiver);

        // Clearing queued messages first also stops the recurring MSG_CPU_USAGE and any delayed
        // notification. This happens before the pipeline and backup queue are torn down and the
        // thread's looper quits.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mPipeline != null) {
            mPipeline.onDestroy();
        }

        if (mBackupQueue != null) {
            mBackupQueue.onDestroy();
        }

        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }

        super.onDestroy();
    }

    /**
     * Turns battery level and plug state into charging and low-battery flags. They are forwarded
     * only on the first report or when either flag flips.
     */
    private class MyBatteryLevelReceiverListener implements BatteryLevelReceiver.ChargeLevelReceiverListener {

        /**
         * False until the first report, so that report is always forwarded but never counts as a
         * plug-in transition.
         */
        private boolean wasCharingSet = false;

        @Override
        public void onCharginglevelChange(float persentage, boolean isCharging) {
            boolean isLowBattary = OptimizationHellper.isLowBattery(persentage);

            if (!wasCharingSet || isCharging != mIsCharging || mIsLowBattary != isLowBattary ) {
                logger.debug("onCharginglevelChange persentage = " + persentage + " value =  " + persentage + " isLowBattary = " + isLowBattary + " isCharging = " + isCharging);

                // The low-battery prompt is sent only on a plug-in transition while low. For
                // example, an unplugged report followed by a charging, low report sends it, but a
                // first report that is already charging and low does not.
                if (wasCharingSet && !mIsCharging && isCharging && isLowBattary) {
                    sendLowBatteryIntent();
                }

                // The prompt is withdrawn as soon as the device is unplugged or no longer low, so
                // it stays only while charging on low battery.
                if (!isCharging || !isLowBattary) {
                    cancelLowBatteryIntent();
                }

                wasCharingSet = true;
                mIsCharging = isCharging;
                mIsLowBattary = isLowBattary;

                // Unplugging schedules a savings notification unless one is already pending. It
                // uses the mode delay: 5000 ms in automatic mode, immediate in manual mode.
                if (!isCharging && !mHandler.hasMessages(MSG_SHOW_NOTIFICATION)) {
                    Message msg = mHandler.obtainMessage(MSG_SHOW_NOTIFICATION);
                    mHandler.sendMessageDelayed(msg, getDelayForNotification());
                }

                // arg1 and arg2 carry the two flags as 1 or 0, and the MSG_CHARGE case decodes
                // them back into booleans.
                Message msg = mHandler.obtainMessage(MSG_CHARGE, isCharging ? 1 : 0, isLowBattary ? 1 : 0);
                mHandler.sendMessage(msg);
            }
        }
    };

    private class MyConnectionChangedListener implements ConnectionChangedReceiver.ConnectionChangedListener {

        @Override
        public void onConnectionChanged() {
            Message msg = mHandler.obtainMessage(MSG_CONNECTION);
            mHandler.sendMessage(msg);
        }
    }

    private class MyScreenStatusReceiverListener implements ScreenStatusReceiver.ScreenStatusReceiverListener {

        @Override
        public void onScreenStatusChange(boolean isScreenOn) {
            logger.debug("onScreenStatusChange:" + isScreenOn);

            // Repeated reports of the same state are dropped. Only a real change posts
            // MSG_SCREEN_STATUS, which re-evaluates video pausing.
            if (mIsScreenOn != isScreenOn) {
                mIsScreenOn = isScreenOn;

                Message msg = mHandler.obtainMessage(MSG_SCREEN_STATUS, isScreenOn);
                mHandler.sendMessage(msg);
            }
        }
    }

    private class MyOptimizationCompletedListener implements OptimizationPipeline.OptimizationListener {

        /**
         * Starts at zero, so the first add always passes the one-second check and shows a toast.
         */
        private long mLastTimeShownQueueToast = 0;

        @Override
        public void onStart() {
            if (mWakeLock != null) {
                try {
                    // Failures are logged and swallowed so a wake lock problem never stops the
                    // optimization run.
                    mWakeLock.acquire();
                } catch (Throwable e) {
                    logger.error("MyOptimizationCompletedListener.onStart: mWakeLock.acquire() fail");
                }
            }
        }

        @Override
        public void onSuccess(IceFile iceFile, long vacated) {

        }

        @Override
        public void onFail(IceFile iceFile, int errorCode) {

        }

        @Override
        public void onFinish(OptimizationData data) {

            // Released only if held. Afterwards a savings notification is scheduled with the mode
            // delay.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                try {
                    mWakeLock.release();
                }
                catch (Throwable e) {
                    logger.error("MyOptimizationCompletedListener.onFinish: mWakeLock.release() fail");
                }
            }

            Message msg = mHandler.obtainMessage(MSG_SHOW_NOTIFICATION);
            mHandler.sendMessageDelayed(msg, getDelayForNotification());
        }

        @Override
        public void onAddToQueue(IceFile iceFile) {
            long time = System.currentTimeMillis();
            // Throttles the queue toast: it shows only if more than 1000 ms passed since the
            // previous add. The timestamp moves on every add, so after a toast, adds arriving 600
            // ms apart show no further toast until a gap longer than a second.
            if (time - mLastTimeShownQueueToast > 1000) {
                int resourceId = R.string.added_to_queueu;

                Toast.makeText(OptimizationService.this, resourceId, Toast.LENGTH_SHORT).show();
            }

            mLastTimeShownQueueToast = time;
        }

        @Override
        public void onRemoveFromQueue(IceFile iceFile) {
            int resourceId = R.string.removed_photo_from_queue;
            if (iceFile.isVideo()) {
                resourceId = R.string.removed_video_from_queue;
            }
            Toast.makeText(OptimizationService.this, resourceId, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onNewFileTranscoded(long vacated) {
            // Debounces notifications. Any pending one is removed, the vacated amount is added to
            // mSavings, and a new one is posted 5000 ms out, so a burst of transcodes ends in one
            // notification covering all of them.
            if (mHandler.hasMessages(MSG_SHOW_NOTIFICATION)) {
                mHandler.removeMessages(MSG_SHOW_NOTIFICATION);
            }

            mSavings += vacated;

            Message msg = mHandler.obtainMessage(MSG_SHOW_NOTIFICATION);
            mHandler.sendMessageDelayed(msg, DELAY_FOR_NOTIFICATIONS_IN_AUTOMATIC_MODE);
        }

    }

    /**
     * Builds the backup queue and pipeline only after initJiffy succeeds. It is called only from
     * handleMessage, so everything is created on the handler thread. A false result makes
     * handleMessage drop the current message.
     */
    private boolean createPipeline() {
        boolean result = false;

        // initilize Jiffy
        boolean initializingResult = initJiffy();
        if (initializingResult) {
            mBackupQueue = new BackupQueue(this, mIceManager, mShareClientManager);
            logger.debug("createPipeline: start");
            mPipeline = new OptimizationPipeline(mCompletedListener, this, mIceManager, mPostponedProcessor);
            TranscodingQueue transcodingQueue = mPipeline.getTranscodingQueue();

            // The backup queue is toggled only when its state differs from the autobackup setting.
            final boolean enable = mIsAutobackupOn;
            if (mBackupQueue.isEnabled() != enable) {
                mBackupQueue.enable(enable);
            }

            // In manual mode existing files are resumed immediately. In automatic mode
            // processChargeChange decides from the charge state instead.
            if (!mIsAutomaticMode) {
                transcodingQueue.resumeTranscodeExistanceFiles();
            }

            // New-file transcoding and auto processing are enabled only when automatic mode and
            // crunch are both on.
            mPipeline.getTranscodingQueue().enableNewFilesTranscode(mIsAutomaticMode && mIsCrunchOn);
            mPipeline.enableAutoProcessing(mIsAutomaticMode && mIsCrunchOn);

            logger.debug("createPipeline: finished");
            result = true;
        }

        return result;
    }
    /**
     * Applies charge state to both queues. In automatic mode, charging and not low resumes
     * existing-file transcoding, unplugged pauses it, and charging but low pauses without abort.
     * Manual mode leaves transcoding alone. Backup runs only while charging, whatever the battery
     * level.
     */
    private void processChargeChange(boolean isCharging, boolean isLowBattary) {
        TranscodingQueue transcodingQueue = mPipeline.getTranscodingQueue();

        logger.debug("charging changed: currently isCharging: " + isCharging + " isLowBattary " + isLowBattary);

        Crashlytics.setBool("Charging", isCharging);
        Crashlytics.setBool("isLowBattary", isLowBattary);

        if (mIsAutomaticMode) {
            if (isCharging && !isLowBattary) {
                transcodingQueue.resumeTranscodeExistanceFiles();
            } else if (!isCharging){
                transcodingQueue.pauseTranscodeExistanceFiles();
            } else {
                transcodingQueue.pauseTranscodeExistanceFilesWithoutAbort();
            }
        }

        if (isCharging) {
            mBackupQueue.resume();
        } else {
            mBackupQueue.pause();
        }
    }

    /**
     * Does nothing when autobackup is off. Otherwise the active network's type is checked against
     * the configured backup type, and a null network or a mismatch tells the backup queue there is
     * no usable network.
     */
    private void processConnectionChanged() {
        if (mIsAutobackupOn) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            int connectType = ConnectionHelper.getConnectionType(activeNetwork);

            if (activeNetwork != null && CrunchConfiguration.isFineConnectionTypeToBackup(connectType, mNetworkForBackup)) {
                logger.debug(activeNetwork.toString());
                logger.debug("network connection apears");

                Crashlytics.setBool("Network connection", true);

                mBackupQueue.apearsNetwork();
            } else {
                if (activeNetwork != null) {
                    logger.debug(activeNetwork.toString());
                } else {
                    logger.debug("no default network. activeNetwork = null");
                }

                Crashlytics.setBool("Network connection", false);

                logger.debug("network connection disapears");
                mBackupQueue.noNetwork();
            }
        }
    }

    /**
     * Configures the transcoder with both image output folders, the native log file and a
     * downscale quality of 90. If any of the three paths is null it initializes nothing and
     * returns false, which blocks pipeline creation.
     */
    private boolean initJiffy() {

        logger.debug("initJiffy started");
        boolean result = false;

        String jiffyLogFile = IceConfig.getJiffyFilePath();
        String ijpFolder = CrunchConfiguration.getJiffyIJPFolder(this);
        String iceFolder = CrunchConfiguration.getJiffyICEFolder(this);

        // Initialize Jiffy only when the log file and output folders are known.
        if (jiffyLogFile != null && ijpFolder != null && iceFolder != null) {
            JiffyConfiguration.Builder builder = new JiffyConfiguration.Builder(this);
            // Looper.myLooper() here is the handler thread's looper, since initJiffy runs only
            // inside createPipeline called from handleMessage.
            builder.destinationDownsclaleImageFolderPath(ijpFolder)
                    .destinationTranscodeImageFolderPath(iceFolder)
                    .writeNativeLogs(jiffyLogFile)
                    .compressionImageDownsaceQuality(90)
                    .writeLowPriorityLogs()
                    .writeCustomLogs(jiffyLogs)
                    .useLooperForAsyncCalls(Looper.myLooper());

            // Video hardware acceleration is requested only on API level 18 and above.
            if (Build.VERSION.SDK_INT >= 18) {
                builder.useVideoHardwareAcceleration();
            }

            JiffyConfiguration configs = builder.build();

            Jiffy.getInstance().init(configs);
            logger.debug("inittJIffy finished");
            result = true;
        }

        return result;
    }

    /**
     * Returns 5000 ms in automatic mode and 0 in manual mode, so manual runs report savings right
     * away.
     */
    private long getDelayForNotification() {
        return mIsAutomaticMode ? DELAY_FOR_NOTIFICATIONS_IN_AUTOMATIC_MODE : 0;
    }

    /**
     * Reloads settings and reconciles the running pipeline with them. The mode is captured before
     * the reload so that a switch between automatic and manual can be detected.
     */
    private void processConfigurationChange() {
        boolean previousCrunchMode = mIsAutomaticMode;

        if (initFromConfiguration()) {
            MixpanelHelper.trackSettings(this, mIsCrunchOn, mIsAutobackupOn, mNetworkForBackup, !mIsAutomaticMode);
            FlurryHelper.trackSettings(mIsCrunchOn, mIsAutobackupOn, mNetworkForBackup, !mIsAutomaticMode);
        }

        // Turning crunch off or switching mode cancels all pipeline work before the queues are
        // reconfigured.
        if (!mIsCrunchOn) {
            logger.debug("Crunch is Off");
            mPipeline.cancelAll();
        }
        else if (previousCrunchMode != mIsAutomaticMode) {
            logger.debug("changed mode of crunching to " + (mIsAutomaticMode ? " Automatic" : "Manual"));
            mPipeline.cancelAll();
        }

        TranscodingQueue transcodingQueue = mPipeline.getTranscodingQueue();

        final boolean enable = mIsAutobackupOn;
        if (mBackupQueue.isEnabled() != enable) {
            mBackupQueue.enable(enable);
        }

        if (!mIsAutomaticMode) {
            transcodingQueue.resumeTranscodeExistanceFiles();
        }

        // The low-battery prompt is withdrawn when crunch is off or the mode is manual, the same
        // conditions under which sendLowBatteryIntent would not send it.
        if (!mIsCrunchOn || !mIsAutomaticMode) {
            cancelLowBatteryIntent();
        }

        mPipeline.getTranscodingQueue().enableNewFilesTranscode(mIsAutomaticMode && mIsCrunchOn);
        mPipeline.enableAutoProcessing(mIsAutomaticMode && mIsCrunchOn);

        logger.debug("Configuration have chaged: Crunch: " + mIsCrunchOn + " Autobackup " + mIsAutobackupOn + " Network type needed " + mNetworkForBackup);

        // Replays the cached charge and network state so the reconfigured queues pause or resume
        // now instead of at the next broadcast.
        processChargeChange(mIsCharging, mIsLowBattary);
        processConnectionChanged();

        Crashlytics.setBool("Crunch", mIsCrunchOn);
        Crashlytics.setBool("Autobackup", mIsAutobackupOn);
    }

    /**
     * Paths without an IceFile are ignored. Otherwise the file is handed to the pipeline's manual
     * processing.
     */
    private void processOptimize(String filepath) {
        IceFile iceFile = mIceManager.getIceFile(filepath);

        if (iceFile != null) {
            mPipeline.processManual(iceFile, true);
        }
    }

    private void processCancelCrunching(String filepath) {
        IceFile iceFile = mIceManager.getIceFile(filepath);

        if (iceFile != null) {
            mPipeline.cancel(iceFile);
        }
    }

    /**
     * Reports the outcome of a just-transcode request to the gallery service via startService. The
     * success flag goes under WAS_TRANSCODED_KEY and the path under EXTRA_STREAM.
     */
    private void sendJustTranscodeIntent(String filePath, boolean success) {
        logger.debug("sendJustTranscodeIntent: uri " + filePath + " success " + success);
        final Intent intent = new Intent(OptimizationService.JUST_TRANSCODE_ACTION);
        intent.setClass(this, BrateroGalleryService.class);
        intent.putExtra(OptimizationService.WAS_TRANSCODED_KEY, success);
        intent.putExtra(Intent.EXTRA_STREAM, filePath);
        startService(intent);
    }

    /**
     * Starts an async image transcode only when crunch is on, the path maps to an IceFile, and
     * that file is an image with no aggressive file yet. JustTranscodeCompleteListener then
     * reports the result. Every other case reports failure at once for the given path.
     */
    private void processJustTranscode(String filePath) {
        logger.debug("processJustTranscode: file " + filePath);
        IceFile iceFile = mIceManager.getIceFile(filePath);

        if (mIsCrunchOn) {
            if (iceFile != null) {
                if (iceFile.isImage() && !iceFile.haveAggresiveFile()) {
                    Jiffy.getInstance().transcodeImageAsync(iceFile.getOriginalFilepath(), new JustTranscodeCompleteListener(iceFile));
                    return;
                }
            } else {
                logger.warn("processJustTranscode: received fileFor that ICE_FILE not exists yet. filePath " + filePath);
            }
        }

        sendJustTranscodeIntent(filePath, false);
    }

    /**
     * Video transcoding pauses only while the screen is on and the app is in the background. For
     * example, screen on with the app backgrounded pauses it, while screen off or app in
     * foreground resumes it.
     */
    private void processVideoOptimizeState() {
        logger.debug("processVideoOptimizeState mIsScreenOn: " + mIsScreenOn + " mIsForeground: " + mIsForeground);

        if (mIsScreenOn && !mIsForeground) {
            processVideoPause();
        } else {
            processVideoResume();
        }
    }

    private void processVideoPause() {
        logger.debug("processVideoPause");
        mPipeline.getTranscodingQueue().enableVideoTranscode(false);
    }

    private void processVideoResume() {
        logger.debug("processVideoResume");
        mPipeline.getTranscodingQueue().enableVideoTranscode(true);
    }

    /**
     * Logs CPU and memory use only while the transcoding queue is busy, then reposts itself 30
     * seconds later. The chain ends when onDestroy clears the handler's messages.
     */
    private void processCPUloading() {
        TranscodingQueue queue = mPipeline.getTranscodingQueue();
        if (queue.isProcessingNow()){
            CrunchUtils.printCPUanmMemotyUsage(this);
        }

        Message msg = mHandler.obtainMessage(MSG_CPU_USAGE);
        mHandler.sendMessageDelayed(msg, 30 * 1000);
    }

    private class OptimizationHandler extends Handler {

        public OptimizationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // The pipeline is built lazily on the first message. If building fails, this
                // message is dropped without processing.
                if (mPipeline == null) {
                    boolean success = createPipeline();
                    if (!success) {
                        return;
                    }
                }

                switch (msg.what) {
                case MSG_CHARGE: {
                    boolean isCharging = (msg.arg1 == 1);
                    boolean isLowBattery = (msg.arg2 == 1);

                    processChargeChange(isCharging, isLowBattery);
                }
                break;

                case MSG_CONNECTION: {
                    processConnectionChanged();
                }
                break;

                case MSG_CONFIGURATION: {
                    processConfigurationChange();
                }
                break;

                case MSG_CRUNCH: {
                    String filePath = (String) msg.obj;
                    processOptimize(filePath);
                }
                break;

                case MSG_JUST_TRANSCODE: {
                    String filePath = (String) msg.obj;
                    processJustTranscode(filePath);
                }
                break;

                // Folds the pipeline's vacated photo and video totals into mSavings and zeroes
                // them so they are counted only once. A positive total shows a toast when the app
                // is in the foreground and a notification otherwise. When getOptimizationData
                // returns null, mSavings is kept for the next flush.
                case MSG_SHOW_NOTIFICATION: {
                    OptimizationData optimizationData = mPipeline.getOptimizationData();
                    if (optimizationData != null) {
                        mSavings += optimizationData.vacatedPhoto + optimizationData.vacatedVideo;
                        optimizationData.vacatedPhoto = 0;
                        optimizationData.vacatedVideo = 0;

                        if (mSavings > 0) {
                            if (mIsForeground) {
                                String text = mNotification.getCrunchedText(mSavings);
                                Toast.makeText(OptimizationService.this, text, Toast.LENGTH_SHORT).show();
                            } else {
                                mNotification.showCompletedNotification(mSavings);
                            }
                        }

                        mSavings = 0;
                    }
                }
                break;

                case MSG_TRANSCODE_VIDEO_PAUSE:
                    processVideoPause();
                    break;

                case MSG_TRANSCODE_VIDEO_RESUME:
                    processVideoResume();
                    break;

                // All three cases re-derive video state from mIsScreenOn and mIsForeground, which
                // were set before the message was posted.
                case MSG_APP_GO_BACKGROUND:
                case MSG_APP_GO_FOREGROUND:
                case MSG_SCREEN_STATUS:
                    processVideoOptimizeState();
                    break;

                case MSG_CPU_USAGE: {
                    processCPUloading();
                }
                break;

                case MSG_CLEAN:
                    logger.debug("Cleaning old FIles");
                    CleanupHellper.clenIceFiles(OptimizationService.this);
                    CleanupHellper.cleanIjpFolder(OptimizationService.this);
                    CleanupHellper.cleanLoggsFolder(OptimizationService.this);
                    CleanupHellper.cleanVideosFolder(OptimizationService.this);
                    break;

                case MSG_CANCEL_OPTIMIZATION: {
                    String filePath = (String) msg.obj;
                    processCancelCrunching(filePath);
                }
                break;

                default:
                    logger.debug("OptimizationHandler: handleMessage = " + msg.what);
                    // Unknown codes throw, so they pass through the recovery path below.
                    throw new IllegalArgumentException();
                }
            } catch (Throwable th) {
                // Recovery reports the throwable, then cancels and destroys the pipeline. If even
                // that fails, it clears each IceFile's process flag directly through IceManager.
                Crashlytics.logException(th);

                logger.warn("Crash of processing thread. Restarting thread " + th);

                try {
                    mPipeline.cancelAll();
                    mPipeline.onDestroy();
                    logger.debug("Processing files have cleaned succesfuly");

                } catch (Throwable th2) {
                    logger.warn("Can't free processing files." + th2);

                    logger.debug("Try to cancel using IceManager");
                    Collection<? extends IceFile> iceFiles = mIceManager.getAllIceFiles();
                    for (IceFile iceFile : iceFiles) {
                        iceFile.setProcess(false);
                    }

                    logger.debug("Processing files have cleaned succesfuly by IceManager");
                }

                logger.debug("Begin reinit");
                // A fresh pipeline is built, and settings, charge state and video state are
                // re-applied from the cached fields.
                boolean success = createPipeline();
                if (success) {
                    processConfigurationChange();
                    processChargeChange(mIsCharging, mIsLowBattary);
                    processVideoOptimizeState();

                    logger.debug("reinit success.");
                }
            }
        }
    }

    /**
     * Receives the async result of a just-transcode request and always answers the gallery service
     * with success or failure.
     */
    private class JustTranscodeCompleteListener implements TranscodeCompleteListener<String> {

        private final IceFile iceFile;

        public JustTranscodeCompleteListener(IceFile iceFile) {
            this.iceFile = iceFile;
        }

        @Override
        public void onComplete(String aggressiveFilePath) {

            if (TextUtils.isEmpty(aggressiveFilePath)) {
                sendJustTranscodeIntent(iceFile.getOriginalFilepath(), false);
                logger.warn("JustTranscodeCompleteListener : nil or empty aggresive file from jiffy");
            } else {
                File aggresiveFile = new File(aggressiveFilePath);
                long aggresiveSize = aggresiveFile.length();

                // Output is kept only if it is non-empty and smaller than the original, and
                // File.length returns 0 for a missing file, so that case is rejected too. For
                // example, with a 2,000,000-byte original, a 1,400,000-byte output is recorded as
                // the aggressive file, while a 2,100,000-byte output is deleted and failure is
                // reported.
                if (aggresiveSize != 0 && aggresiveSize < iceFile.getOriginalFileSize()) {
                    mIceManager.setAggressiceFile(iceFile.getOriginalFilepath(), aggressiveFilePath, aggresiveSize);

                    sendJustTranscodeIntent(iceFile.getOriginalFilepath(), true);
                } else {
                    sendJustTranscodeIntent(iceFile.getOriginalFilepath(), false);
                    logger.warn("JustTranscodeCompleteListener : received aggressive file with bad filesize. filesize = " + aggresiveSize);
                    aggresiveFile.delete();
                }
            }
        }

        @Override
        public void onFailed(TranscodingException exception) {
            logger.error("JustTranscodeFailed " + exception);
            sendJustTranscodeIntent(iceFile.getOriginalFilepath(), false);
        }
    }

    /**
     * Name of the handler thread started in onCreate.
     */
    private static final String THREAD_NAME = "ThreadHandler";

    private void sendLowBatteryIntent() {
        // Reads the stored configuration rather than the cached fields, so the prompt requires
        // crunch on and automatic mode at the moment of plug-in.
        if (mConfiguration.getCrunchState() && mConfiguration.isAutomaticMode()) {

            logger.debug("sendLowBatteryIntent");
            MessagingBroadcastReceiver.sendLowBatteryIntent(this);
        }
    }

    private void cancelLowBatteryIntent() {
        logger.debug("removing low battery intent");
        MessagingBroadcastReceiver.removeLowBatteryIntent(this);
    }
}
