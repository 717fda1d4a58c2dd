/*
 * Static front end that sends messages to one shared LoggerHelper given to setLogger. Calls made
 * before that, or after setting null, are dropped. Tags are ignored, and v logs at debug level.
 */
package com.bratero.happ.utils;

import com.bratero.happ.jiffy.logging.LoggerHelper;

public class Logger {

	private static LoggerHelper mLogger;
	public static void setLogger(LoggerHelper loggerHelper){
		mLogger = loggerHelper;
	}

	public static void d(String tag, String msg) {

		if (mLogger != null) {
			mLogger.debug(msg);
			return;
		}
	}
	public static void e(String tag, String msg) {
		if (mLogger != null) {
			mLogger.error(msg);
			return;
		}
	}
	public static void v(String tag, String msg) {
		if (mLogger != null) {
			mLogger.debug(msg);
			return;
		}
	}

	public static void StopLog() {
	}

}
