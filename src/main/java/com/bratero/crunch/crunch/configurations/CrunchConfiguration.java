/*
 * Holds app-wide settings and constants. Persisted settings go through a single
 * CrunchConfiguration instance that stores them in private SharedPreferences and caches each value
 * in a field after the first read. Setters update the cache and commit at once. Static helpers
 * decide whether a connection type allows backup or needs the proxy, build folder paths under the
 * app's external files directory, and hold runtime flags that ChangeRuntimeActivity sets and the
 * is* accessors read.
 */
package com.bratero.crunch.crunch.configurations;

import android.content.Context;
import android.content.SharedPreferences;

import com.bratero.crunch.crunchuploadclients.ConnectionHelper;

import java.io.File;

public class CrunchConfiguration {
    public static final String WEB_SITE_URL = "http://www.gallery.example";

    public interface PROXY_POST_URL {
        public static final String BASE_URL = "http://proxy.example/";
        public static final String FACEBOOK = BASE_URL + "api/v1/upload/facebook";
        public static final String FLICKR = BASE_URL + "api/v1/upload/flickr";
        public static final String TWITTER = BASE_URL + "api/v1/upload/twitter";
    }

    /**
     * The product is 104,857,600.
     */
    public static final long CRUNCH_LOW_MEMORY_LEVEL = 100*1024*1024;
    private static final String IS_AUTOMATIOC_MODE = "is_automatic_mode";
    private static final String CONFIGURATION_PREFERENCE_NAME =
            "configuration_pref";
    private static final String CONNECTION_TYPE = "connection_type";
    private static final String IS_CRUNCH_ON = "is_crunhc_on";
    private static final String IS_AUTOBACKUP_ON = "is_atoubackup_on";
    private static final String DIALOG_SHOW_PREFERENCE_NAME =
            "dialog_show_pref";
    private static final String LAST_WEEK_SHOW = "last_date_show";
    private Context mContext;
    private Boolean mIsAutoMode;
    private Boolean mIsAutoBackupEnable;
    private Boolean mIsCrunchEnable;
    private static CrunchConfiguration mInstance;
    private int mBackupConnectionType = 0;
    public static final float BATTARY_LOW_LEVEL_PERCENTS = 0.2f;
    public static final String BACKUP_FOLDER = "awaiting backup";
    private static final String IS_TRANSCODE_PAUSE = "is_camera_open";
    public static final String JIFFY_ICE_FOLDER = ".ICE";
    public static final String JIFFY_IJP_FOLDER = ".IJP";
    public static final String JIFFY_LOG_FOLDER = ".Log";
    public static final String JIFFY_VIDEO_FOLDER = ".Video";
    private CrunchConfiguration(Context context) {
        mContext = context;
    }

    /**
     * The first call creates the instance with its context. Later calls return that same instance
     * and ignore their context argument.
     */
    public static CrunchConfiguration from(Context context) {
        if (mInstance == null) {
            mInstance = new CrunchConfiguration(context);
        }
        return mInstance;
    }

    /**
     * A null cache means the preference has not been read yet. If nothing is stored, automatic
     * mode defaults to true.
     */
    public synchronized boolean isAutomaticMode() {
        if (mIsAutoMode == null) {
            mIsAutoMode = mContext.getSharedPreferences(
                    CONFIGURATION_PREFERENCE_NAME, Context.MODE_PRIVATE).
                    getBoolean(IS_AUTOMATIOC_MODE, true);
        }
        return mIsAutoMode.booleanValue();
    }

    public synchronized void setAutomaticMode(boolean automatic) {
        mIsAutoMode = Boolean.valueOf(automatic);
        SharedPreferences sp =
                mContext.getSharedPreferences(CONFIGURATION_PREFERENCE_NAME,
                        Context.MODE_PRIVATE);
        // commit writes synchronously, so a read made right after this call sees the new value
        // even after a restart.
        sp.edit().putBoolean(IS_AUTOMATIOC_MODE, mIsAutoMode.booleanValue())
                .commit();
    }

    /**
     * This uses a separate preference file from the other settings.
     */
    public synchronized void setLastDialogShow(int dayOfYear) {
        SharedPreferences sharedPref =
                mContext.getSharedPreferences(DIALOG_SHOW_PREFERENCE_NAME,
                        Context.MODE_PRIVATE);
        sharedPref.edit().putInt(LAST_WEEK_SHOW, dayOfYear).commit();
    }

    public synchronized int getLastDialogShow() {
        SharedPreferences sharedPref =
                mContext.getSharedPreferences(DIALOG_SHOW_PREFERENCE_NAME,
                        Context.MODE_PRIVATE);
        // Returns -1 when no day has been stored, so callers can tell "never shown" apart from a
        // real day.
        return sharedPref.getInt(LAST_WEEK_SHOW, -1);
    }

    public synchronized void setCrunchState(boolean isEnable) {
        mIsCrunchEnable = Boolean.valueOf(isEnable);
        SharedPreferences sp =
                mContext.getSharedPreferences(CONFIGURATION_PREFERENCE_NAME,
                        Context.MODE_PRIVATE);
        sp.edit().putBoolean(IS_CRUNCH_ON, mIsCrunchEnable.booleanValue())
                .commit();
    }

    /**
     * Defaults to false when nothing is stored. Later calls return the cached value without
     * reading the preference again.
     */
    public synchronized boolean getCrunchState() {
        if (mIsCrunchEnable == null) {
            mIsCrunchEnable = mContext.getSharedPreferences(
                    CONFIGURATION_PREFERENCE_NAME, Context.MODE_PRIVATE).
                    getBoolean(IS_CRUNCH_ON, false);
        }
        return mIsCrunchEnable.booleanValue();
    }

    /**
     * Defaults to false when nothing is stored.
     */
    public synchronized boolean getAutobackupState() {
        if (mIsAutoBackupEnable == null) {
            mIsAutoBackupEnable = mContext.getSharedPreferences(
                    CONFIGURATION_PREFERENCE_NAME, Context.MODE_PRIVATE).
                    getBoolean(IS_AUTOBACKUP_ON, false);
        }
        return mIsAutoBackupEnable.booleanValue();
    }

    public synchronized void setAutobackupState(boolean isEnable) {
        mIsAutoBackupEnable = Boolean.valueOf(isEnable);
        SharedPreferences sp =
                mContext.getSharedPreferences(CONFIGURATION_PREFERENCE_NAME,
                        Context.MODE_PRIVATE);
        sp.edit().putBoolean(IS_AUTOBACKUP_ON, mIsAutoBackupEnable.booleanValue())
                .commit();
    }

    /**
     * Values of 0 or less count as not cached. The field is first set to 1 so that 1 becomes the
     * default when nothing is stored. A stored value of 0 or less is returned but read again on
     * every call.
     */
    public synchronized int getConnectionType() {
        if (mBackupConnectionType > 0) {
            return mBackupConnectionType;
        } else {
            mBackupConnectionType = 1;
            SharedPreferences sharedPref =
                    mContext.getSharedPreferences(CONFIGURATION_PREFERENCE_NAME,
                            Context.MODE_PRIVATE);
            mBackupConnectionType =
                    sharedPref.getInt(CONNECTION_TYPE, mBackupConnectionType);
            return mBackupConnectionType;
        }
    }

    public synchronized void setConnectionType(int connectionType) {
        mBackupConnectionType = connectionType;
        SharedPreferences sharedPref =
                mContext.getSharedPreferences(CONFIGURATION_PREFERENCE_NAME,
                        Context.MODE_PRIVATE);
        sharedPref.edit().putInt(CONNECTION_TYPE, mBackupConnectionType)
                .commit();
    }

    /**
     * Checks whether the current connection type is allowed by the permitted type.
     *
     * @param currentConnection - current connection type.
     * @param permissionType - permitted connection type.
     */
    public static boolean isFineConnectionTypeToBackup(
            int currentConnection, int permissionType) {
        // Permission 2 allows cellular or Wi-Fi, and permission 1 allows Wi-Fi only. For example,
        // Wi-Fi with permission 1 gives true, and cellular with permission 1 gives false. Any
        // other permission value gives false.
        return (permissionType == 2
                && (currentConnection == ConnectionHelper.ConnectionType.CELULAR_CONNECTION
                || currentConnection == ConnectionHelper.ConnectionType.WI_FI_CONNECTION))
                || (permissionType == 1 && currentConnection
                == ConnectionHelper.ConnectionType.WI_FI_CONNECTION);
    }

    public static final boolean needToUseProxyWithGivenConnectionType(
            int currentConnection) {
        // Only a cellular connection returns true.
        return ConnectionHelper.ConnectionType.CELULAR_CONNECTION == currentConnection;
    }

    /**
     * Unlike the instance settings, this flag is not cached: every get reads the preference file,
     * which it shares with the other settings, and it defaults to false.
     */
    public static void setIsTranscodePause(Context context, boolean isPause) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                CONFIGURATION_PREFERENCE_NAME, Context.MODE_PRIVATE);
        sharedPref.edit().putBoolean(IS_TRANSCODE_PAUSE, isPause).commit();
    }

    public static boolean getIsTranscodePause(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                CONFIGURATION_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(IS_TRANSCODE_PAUSE, false);
    }

    /**
     * These are compile-time constants, so code guarded by them is fixed when the app is built.
     */
    public static final boolean SUPPORT_JP2 = false;
    public static final boolean ALWAYS_USE_PROXY_FOR_BACKUP = false;
    public static final boolean FAILED_FROM_GENERAL_UPLOAD = true;
    public static final boolean DEBUG = false;
    public static final boolean DISABLE_CRASHLITICS = false;
    public static final boolean PRINT_TOKEN_TO_LOGS = false;
    public static final boolean SHOW_GODLIKE_MODE = false;
    public static final boolean DISABLE_ZERO_ALBUMS_TOAST = true;
    public static final boolean DISABLE_SHARE_PROXY = true;

    /**
     * getExternalFilesDir(null) returns null when external storage is not available, and this
     * method then returns null too. Building the File only forms the path; it does not create the
     * directory. The folder getters below work the same way.
     */
    public static final String getJiffyVideoFolder(Context context) {
        File sdCard = context.getExternalFilesDir(null);
        if (sdCard != null) {
            File directory = new File(sdCard, JIFFY_VIDEO_FOLDER);
            return directory.getAbsolutePath();
        }
        return null;
    }

    /**
     * Returns the external files directory itself, with no subfolder.
     */
    public static final String getJiffyPicturesFolder(Context context) {
        File sdCard = context.getExternalFilesDir(null);
        return (sdCard != null)?sdCard.getAbsolutePath():null;
    }

    public static final String getJiffyICEFolder(Context context) {
        File sdCard = context.getExternalFilesDir(null);
        if (sdCard != null) {
            File directory = new File(sdCard, JIFFY_ICE_FOLDER);
            return directory.getAbsolutePath();
        }
        return null;
    }

    public static final String getJiffyIJPFolder(Context context) {
        File sdCard = context.getExternalFilesDir(null);
        if (sdCard != null) {
            File directory = new File(sdCard, JIFFY_IJP_FOLDER);
            return directory.getAbsolutePath();
        }
        return null;
    }

    public static final String getJiffyLogFolder(Context context) {
        File sdCard = context.getExternalFilesDir(null);
        if (sdCard != null) {
            File directory = new File(sdCard, JIFFY_LOG_FOLDER);
            return directory.getAbsolutePath();
        }
        return null;
    }

    /**
     * These package-private flags are written only by ChangeRuntimeActivity in this package. They
     * are not persisted, so each is false again after the process restarts.
     */
    static boolean alwaysLowMemory = false;
    static boolean alwaysLowMemoryVideosOnly = false;
    static boolean alwaysLowBattery = false;
    static boolean alwaysDischarging = false;
    static boolean alwaysCharging = false;

    public static boolean isAlwaysLowMemory() {return alwaysLowMemory;}
    public static boolean isAlwaysLowMemoryVideosOnly() {return alwaysLowMemoryVideosOnly;}
    public static boolean isAlwaysLowBattery() {return alwaysLowBattery;}
    public static boolean isAlwaysDischarging() {return alwaysDischarging;}
    public static boolean isAlwaysCharging() {return alwaysCharging;}

}
