package com.bratero.crunch.crashlitics;

import com.crashlytics.android.Crashlytics;

/**
 * The app's named logger. Messages go through log4j, which IceConfig.initLogger sets up to
 * write the log file and logcat. It also serves as Jiffy's logger, so the library's messages
 * land in the same file.
 */
public class Logger implements com.bratero.happ.jiffy.logging.Logger {

    private final org.apache.log4j.Logger mLogger;
    private final boolean mDebugEnabled;
    private final boolean mReportErrors;

    private Logger(String name, boolean debugEnabled, boolean reportErrors) {
        mLogger = org.apache.log4j.Logger.getLogger(name);
        mDebugEnabled = debugEnabled;
        mReportErrors = reportErrors;
    }

    public static Logger getLogger(String name) {
        return new Logger(name, true, false);
    }

    public static Logger getLogger(Class<?> clazz) {
        return getLogger(clazz.getSimpleName());
    }

    /**
     * @param debugEnabled when false, debug(String) is dropped and only debug(String, true) is written
     * @param reportErrors when true, errors are also handed to Crashlytics
     */
    public static Logger getLogger(String name, boolean debugEnabled, boolean reportErrors) {
        return new Logger(name, debugEnabled, reportErrors);
    }

    @Override
    public void debug(String message) {
        debug(message, mDebugEnabled);
    }

    public void debug(String message, boolean write) {
        if (write) {
            mLogger.debug(message);
        }
    }

    @Override
    public void warn(String message) {
        mLogger.warn(message);
    }

    @Override
    public void error(String message) {
        mLogger.error(message);
        if (mReportErrors) {
            Crashlytics.logException(new Exception(mLogger.getName() + ": " + message));
        }
    }
}
