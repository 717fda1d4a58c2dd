/*
 * Shared settings for all configurations: context, looper, custom logger, logcat and low-priority
 * log switches, and the native log path.
 */
package com.bratero.happ.jiffy.configs;

import android.content.Context;
import android.os.Looper;

import com.bratero.happ.jiffy.logging.Logger;

public interface BaseConfigurations {

	Logger getLogger();
    Looper getLooper();

    Context getContext();

    boolean writeToLogCat();

    boolean writeLowPriorityLogs();

    String getNativeLogsFilePath();

}
