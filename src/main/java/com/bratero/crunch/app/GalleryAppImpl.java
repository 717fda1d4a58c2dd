/*
 * Serves as the process-wide Application: onCreate registers an activity lifecycle handler, starts
 * crash reporting and SDKs, loads configuration and the logger, then builds the storage,
 * postponed, ice and messaging managers in dependency order. When configuration succeeds it also
 * loads ice files, creates the share client manager and starts the gallery and optimization
 * services. The data manager, image cache, thread pool and download cache are created lazily under
 * locks on first request. The lifecycle handler keeps a foreground flag and sends go-foreground
 * and go-background intents to OptimizationService as activities start and stop, and it forwards
 * resume, pause and stop events to the messaging manager.
 */
package com.bratero.crunch.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.android.gallery3d.data.DataManager;
import com.android.gallery3d.data.DownloadCache;
import com.android.gallery3d.data.ImageCacheService;
import com.android.gallery3d.picasasource.PicasaSource;
import com.android.gallery3d.util.GalleryUtils;
import com.android.gallery3d.util.ThreadPool;
import com.android.gallery3d.util.UsageStatistics;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunch.mvp.PresentersHolder;
import com.bratero.crunch.crunch.mvp.PresentersHolderProvider;
import com.bratero.crunch.crunch.optimization.OptimizationHellper;
import com.bratero.crunch.crunch.optimization.OptimizationService;
import com.bratero.crunch.crunch.storage.PostponedProcessor;
import com.bratero.crunch.crunch.storage.SafManager;
import com.bratero.crunch.crunch.storage.StorageManager;
import com.bratero.crunch.crunchuploadclients.ShareClientManager;
import com.bratero.crunch.icedb.IceFilesTable;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.crunch.iceshare.BrateroGalleryService;
import com.bratero.crunch.iceutil.IceConfig;
import com.bratero.crunch.iceutil.SystemUtils;
import com.bratero.crunch.messaging.MessagingManager;
import com.bratero.crunch.messaging.MessagingManagerImpl;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.List;

/**
 * The Actual implementation of Gallery App
 */
public class GalleryAppImpl extends Application implements GalleryApp, PresentersHolderProvider {

    static Logger logger = Logger.getLogger("GalleryAppImpl");

    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes, passed to DownloadCache as its capacity.
     */
    private static final long DOWNLOAD_CAPACITY = 64 * 1024 * 1024; // 64M
    private static final String DOWNLOAD_FOLDER = "download";
    private DataManager mDataManager;
    private ImageCacheService mImageCacheService;
    private ThreadPool mThreadPool;
    private DownloadCache mDownloadCache;
    /**
     * A separate lock lets the possibly blocking image cache creation run without holding the
     * instance monitor used by the synchronized getters.
     */
    private Object mLock = new Object();
    private IceManager mIceManager;
    private StorageManager mStorageManager;
    private PostponedProcessor mPostponedProcessor;
    /**
     * Assigned in onCreate, so getAppInstance returns null before the Application has been
     * created.
     */
    private static GalleryAppImpl mApp;
    private Point mDisplaySize;
    private MessagingManager mMessagingManager;
    private ShareClientManager mShareClientManager;
    private PresentersHolder mPresentersHolder;
    /**
     * True only when config init succeeds, a log path exists and the logger starts. It gates ice
     * file loading, the share client manager and service startup, so mShareClientManager stays
     * null when it is false.
     */
    private boolean mWasConfigurated = false;

    /**
     * Get the only one Application instance
     *
     * @return the only one Application instance
     */
    public static GalleryAppImpl getAppInstance() {
        return mApp;
    }

    /**
     * Send an intent of the given type (foreground or background) to the OptimizationService,
     * unless external storage is not available.
     *
     * @param context    the context used to start the service
     * @param intentType the intent action
     */
    private static void foregroundStatusIntent(Context context, String intentType) {

        if (!GalleryUtils.isExternalStorrageNotAvaible(context)) {

            Intent intent = new Intent(intentType);
            intent.setClass(context, OptimizationService.class);
            context.startService(intent);
        }
    }

    /**
     * One instance is registered in onCreate; its isForeground flag keeps repeated activity stops
     * from sending more than one background intent per transition.
     */
    private class CrunchLifecycleHandler implements ActivityLifecycleCallbacks {
        /**
         * Starts false, so the first activity start after launch sends the go-foreground intent.
         */
        private boolean isForeground = false;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            logger.debug("onActivityCreated: " + activity.getClass().toString());
        }

        @Override
        public void onActivityStarted(Activity activity) {

            logger.debug("onActivityStarted: " + activity.getClass().toString());
            // Going from background to foreground sends one foreground intent. Starting
            // MovieActivity while already in the foreground sends a background intent and clears
            // the flag, so the next activity start sends foreground again.
            if (!isForeground) {
                isForeground = true;
                foregroundStatusIntent(getApplicationContext(), "com.bratero.crunch.crunch.CrunchGoForeground");
            } else if (activity.getClass().equals(MovieActivity.class)) {
                // starting MovieActivity is treated as going to the background
                isForeground = false;
                foregroundStatusIntent(getApplicationContext(), "com.bratero.crunch.crunch.CrunchGoBackground");
            }
            if (activity.getClass().equals(CrunchSplashActivity.class)) {
                // mMessagingManager is assigned in onCreate, which finishes before any activity
                // callback arrives.
                mMessagingManager.onApplicationStart();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

            logger.debug("onActivityResumed :" + activity.getClass().toString());

            mMessagingManager.onActivityResumed(activity);

        }

        @Override
        public void onActivityPaused(Activity activity) {
            logger.debug("onActivityPaused :" + activity.getClass().toString());

            mMessagingManager.onActivityPaused(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            logger.debug("onActivityStopped :" + activity.getClass().toString());
            // Called on every activity stop, even when the app stays in the foreground.
            mMessagingManager.onAplicationStops();

            boolean background = isApplicationSentToBackground(getApplicationContext());
            // Both checks are needed: the process must really be in the background, and the flag
            // guards against sending the background intent twice when several activities stop.
            if (background && isForeground) {
                isForeground = false;
                foregroundStatusIntent(getApplicationContext(), "com.bratero.crunch.crunch.CrunchGoBackground");

            }

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            logger.debug("onActivitySaveInstanceState :" + activity.getClass().toString());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            logger.debug("onActivityDestroyed :" + activity.getClass().toString());
        }


    }

    /**
     * Check if out application is in Background.
     *
     * @param context the context of the application
     * @return true is app in the background
     */
    @SuppressWarnings("deprecation")
    private static boolean isApplicationSentToBackground(final Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From Lollipop the task list holds only the caller's own tasks, so the importance of this
        // process is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The current process is matched by pid; it counts as background when its importance
            // is anything other than IMPORTANCE_FOREGROUND.
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.pid == android.os.Process.myPid()) {
                        return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    }
                }
            }
            // Reached when the process list is null or this pid is missing, and treated as
            // foreground.
            return false;
        }
        // Before Lollipop only the top task is fetched. The app is in the background when that
        // task's top activity belongs to another package.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler reads mMessagingManager, which is set later in this method; callbacks only
        // arrive once activities start.
        registerActivityLifecycleCallbacks(new CrunchLifecycleHandler());

        mApp = this;

        Crashlytics.start(this);
        try {
            // Clearing leftover notifications is best effort; any exception is only logged, so
            // startup continues.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        } catch (Exception ex) {
            logger.warn("Exception during clearing notifications: " + ex);
        }

        initializeAsyncTask();
        GalleryUtils.initialize(this);

        PicasaSource.initialize(this);
        UsageStatistics.initialize(this);

        FacebookSdk.sdkInitialize(this, 1000);

        mPresentersHolder = new PresentersHolder();


        // Each step can clear the flag. Example: initConfig returns true but getLogFilepath
        // returns null, so the flag becomes false and both the logger init and the system info
        // dump are skipped.
        mWasConfigurated = IceConfig.initConfig(mApp);
        String externalStorage = IceConfig.getLogFilepath();
        mWasConfigurated = mWasConfigurated && externalStorage != null;
        if (mWasConfigurated) {
            mWasConfigurated = IceConfig.initLogger(externalStorage);
            appendLogSystemInfo();
        }
        CrunchConfiguration.from(this);

        mStorageManager = new StorageManager(this);

        // The storage manager must exist before this line, and the IceManager below receives this
        // processor together with the lazily created thread pool.
        mPostponedProcessor = new PostponedProcessor(mStorageManager);

        // log the hash of the app's signing certificates
        try {
            // For each signing certificate a SHA digest is Base64-encoded and logged. A missing
            // package or algorithm is ignored, and then nothing is logged.
            PackageInfo info = getPackageManager().getPackageInfo("com.bratero.crunch", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                logger.debug("MY KEY HASH: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException ignored) {
        }

        // The measured time covers the IceManager and MessagingManager construction.
        long time = System.currentTimeMillis();
        mIceManager = new IceManager(this, getThreadPool(), mPostponedProcessor);

        mMessagingManager = new MessagingManagerImpl(getApplicationContext());

        logger.debug("init of ice Managet take: " + (System.currentTimeMillis() - time));

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Get the screen/bitmap display size
        GalleryAppImpl app = (GalleryAppImpl) getAndroidContext();
        app.setScreenSize(new Point(dm.widthPixels, dm.heightPixels));

        if (mWasConfigurated) {

            // load the ice files only if the database is consistent
            if (IceFilesTable.isDataBaseConsistance(this)) {
                mIceManager.loadIceFiles();
            }

            OptimizationHellper.initExternalStorageList();

            mShareClientManager = new ShareClientManager(this);

            long jiffytime = System.currentTimeMillis();

            logger.debug("init of Jiffy takes: " + (System.currentTimeMillis() - jiffytime));

            // Both services start only on the configured path; OptimizationService also receives
            // the foreground and background intents from the lifecycle handler.
            startService(new Intent(this, BrateroGalleryService.class));
            startService(new Intent(this, OptimizationService.class));

        }

    }

    /**
     * Returns true when configuration failed in onCreate.
     */
    public boolean getExternalCacheNotAvaible() {
        return !mWasConfigurated;
    }

    @Override
    public Context getAndroidContext() {
        return this;
    }

    @Override
    public synchronized DataManager getDataManager() {
        // The first caller creates the manager and fills its source map while holding the instance
        // lock, so later callers get the same fully initialized object.
        if (mDataManager == null) {
            mDataManager = new DataManager(this);
            mDataManager.initializeSourceMap();
        }
        return mDataManager;
    }

    @Override
    public ImageCacheService getImageCacheService() {
        // this method may block during creating ImageCacheService
        synchronized (mLock) {
            if (mImageCacheService == null) {
                mImageCacheService = new ImageCacheService(getAndroidContext());
            }
            return mImageCacheService;
        }
    }

    @Override
    public synchronized ThreadPool getThreadPool() {
        if (mThreadPool == null) {
            mThreadPool = new ThreadPool();
        }
        return mThreadPool;
    }

    @Override
    public synchronized DownloadCache getDownloadCache() {
        if (mDownloadCache == null) {
            // The folder lives under the external cache dir. A single mkdirs attempt is made, and
            // a RuntimeException is thrown if the path is still not a directory afterwards.
            File cacheDir = new File(getExternalCacheDir(), DOWNLOAD_FOLDER);
            if (!cacheDir.isDirectory()) cacheDir.mkdirs();
            if (!cacheDir.isDirectory()) {
                throw new RuntimeException("fail to create: " + cacheDir.getAbsolutePath());
            }
            mDownloadCache = new DownloadCache(this, cacheDir, DOWNLOAD_CAPACITY);
        }
        return mDownloadCache;
    }

    private void initializeAsyncTask() {
        // Force the AsyncTask class to be loaded on the calling thread.
        try {
            // Called early in onCreate, which runs on the main thread, so the AsyncTask class is
            // loaded there before other initializers use it.
            Class.forName(AsyncTask.class.getName());
        } catch (ClassNotFoundException e) {
            // Should never happen
        }
    }

    /**
     * Set the physical display size.
     */
    @Override
    public void setScreenSize(Point displaySize) {
        mDisplaySize = displaySize;
    }

    /**
     * Get the physical display size.
     */
    @Override
    public Point getScreenSize() {
        return mDisplaySize;
    }

    /**
     * Get the instance of the IceManager
     */
    @Override
    public IceManager getIceManager() {
        return mIceManager;
    }

    @Override
    public StorageManager getStorageManager() {
        return mStorageManager;
    }

    public PostponedProcessor getPostponedProcessor() {
        return mPostponedProcessor;
    }

    @Override
    public ShareClientManager getShareClientManager() {
        return mShareClientManager;
    }

    @SuppressLint("NewApi")
    private void appendLogSystemInfo() {
        logger.debug("SystemInfo: Board: " + Build.BOARD);
        logger.debug("SystemInfo: Brand: " + Build.BRAND);
        logger.debug("SystemInfo: Device: " + Build.DEVICE);

        logger.debug("SystemInfo: Model: " + Build.MODEL);
        logger.debug("SystemInfo: Product: " + Build.PRODUCT);
        logger.debug("SystemInfo: CPU instruction set: " + Build.CPU_ABI);

        // is the device rooted
        logger.debug("SystemInfo: Rooted: " + SystemUtils.isDeviceRooted());

        // log android version
        logger.debug("SystemInfo: Android SDK version: " + SystemUtils.getAndroidVersion());
        // log Linux version
        logger.debug("SystemInfo: core: " + SystemUtils.getOsVersion());

        try {
            // log build name
            String buildName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            // log build number
            int buildNumber = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            // Example: versionName "1.2" and versionCode 34 produce "1.2 ( 34 )".
            String build = String.format("%s ( %d )", buildName, buildNumber);
            logger.debug("SystemInfo: build: " + build);
        } catch (Exception e) {
            logger.warn("SystemInfo: can not get build name or/and build number. Because of " + e);
        }

        StatFs statInternal = new StatFs(Environment.getDataDirectory().getPath());

        long total;
        long free;
        long busy;

        // API 19 and above use the long getters. Older APIs cast to long before multiplying to
        // avoid int overflow, e.g. 4,000,000 blocks * 4096 bytes exceeds the int range.
        if (android.os.Build.VERSION.SDK_INT > 18) {
            total = statInternal.getBlockCountLong() * statInternal.getBlockSizeLong();
            free = statInternal.getAvailableBlocksLong() * statInternal.getBlockSizeLong();
        } else {
            total = (long) statInternal.getBlockCount() * statInternal.getBlockSize();
            free = (long) statInternal.getAvailableBlocks() * statInternal.getBlockSize();
        }
        // Used space is derived as total minus the blocks available to the app.
        busy = total - free;

        logger.debug("SystemInfo: Memory total: " + memoryAnalyser(total) + " free: " + memoryAnalyser(free) + " busy: " + memoryAnalyser(busy));
    }

    /**
     * Integer division drops the remainder before formatting, e.g. 1,572,864 bytes / 1,048,576
     * gives 1, so "1 Mb" is shown; values below 1024 are shown in bytes.
     */
    private String memoryAnalyser(long memory) {

        long Kb = 1024;
        long Mb = Kb * 1024;
        if (memory < Kb) {
            return floatForm(memory) + " byte";
        } else if (memory >= Kb && memory < Mb) {
            return floatForm(memory / Kb) + " Kb";
        } else if (memory >= Mb) {
            return floatForm(memory / Mb) + " Mb";
        }
        return "";
    }

    private String floatForm(long d) {
        // The "#.##" pattern shows at most two decimals, but a long argument never has any, so 512
        // prints as "512".
        return new DecimalFormat("#.##").format(d);
    }

    @Override
    public MessagingManager getMessagingManager() {
        return mMessagingManager;
    }

    @Override
    public SafManager getSafManager() {
        // Delegates to SafManager.from on each call instead of keeping a field.
        return SafManager.from(this);
    }

    @Override
    public PresentersHolder getPresentersHolder() {
        return mPresentersHolder;
    }

}
