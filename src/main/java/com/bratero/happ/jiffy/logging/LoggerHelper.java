/*
 * Sends each message to up to three outputs: an optional Logger, logcat under the "jiffy" tag, and
 * an optional log file. debug, warn and error follow the same path: they prepend the prefix if one
 * is set, then pass that same text to each enabled output. Set the prefix before logging.
 * debugLowLevel forwards to debug only when the helper was built in debug mode.
 */
package com.bratero.happ.jiffy.logging;

import android.util.Log;

import com.bratero.happ.jiffy.core.JiffyUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LoggerHelper {

	public static final String LOGCAT_TAG = "jiffy";

	public Logger mLogger;
	public boolean mWriteToLogcat;
	private boolean mIsDebug;
	private String mPrefix;
	private File mLogFile;
	private boolean mCopyLogsToFile = false;

	public LoggerHelper(Logger logger,
			boolean writeToLogcat, boolean isDebug, File logFile) {
		this.mLogger = logger;
		this.mWriteToLogcat = writeToLogcat;
		this.mLogFile = logFile;
		this.mIsDebug = isDebug;
	}

	public void setupPrefix(String prefix) {
		this.mPrefix = prefix;
	}

	/**
	 * Uses only the last path segment, so "/sdcard/a/b.jpg" gives the prefix "file:b.jpg: ".
	 */
	public void setupPrefixAsFileName(String filepath) {
		File file = new File(filepath);
		this.mPrefix = String.format("file:%s: ", file.getName());
	}

	public void debug(String message) {
		if (this.mPrefix != null) {
			// The prefix is added once here, so every output gets the same text; a null prefix
			// leaves the message unchanged.
			message = (this.mPrefix + message);
		}
		if (this.mLogger != null) {
			this.mLogger.debug(message);
		}
		if (this.mWriteToLogcat) {
			Log.d(LOGCAT_TAG, message);
		}
		if (this.mLogFile != null) {
			writeToFile(message);
		}
	}

	public void debugLowLevel(String message) {
		if (this.mIsDebug) {
			// debug() adds the prefix itself
			debug(message);
		}
	}

	public void warn(String message) {
		if (this.mPrefix != null) {
			message = (this.mPrefix + message);
		}
		if (this.mLogger != null) {
			this.mLogger.warn(message);
		}
		if (this.mWriteToLogcat) {
			Log.w(LOGCAT_TAG, message);
		}
		if (this.mLogFile != null) {
			writeToFile(message);
		}
	}

	public void error(String message) {
		if (this.mPrefix != null) {
			message = (this.mPrefix + message);
		}
		if (this.mLogger != null) {
			this.mLogger.error(message);
		}
		if (this.mWriteToLogcat) {
			Log.e(LOGCAT_TAG, message);
		}
		if (this.mLogFile != null) {
			writeToFile(message);
		}
	}

	private void writeToFile(String message) {
		if (this.mCopyLogsToFile) {
			FileWriter fileWriter = null;
			try {
				// Opening with append set to true keeps earlier entries. Each entry is the epoch
				// milliseconds, " : ", the message and a newline.
				fileWriter = new FileWriter(this.mLogFile, true);
				fileWriter.write(System.currentTimeMillis() + " : " + message + "\n");
				fileWriter.flush();
			} catch (IOException e) {
				// failures to write the log file are ignored
				return;
			} finally {
				// Runs after both a successful write and the caught IOException, so the writer is
				// closed either way.
				JiffyUtils.closeSilently(fileWriter);
			}
		}
	}

	public String getLogFilePath() {
		// Returns null when no log file was given, so callers must handle null.
		return this.mLogFile != null ? this.mLogFile.getAbsolutePath() : null;
	}
}
