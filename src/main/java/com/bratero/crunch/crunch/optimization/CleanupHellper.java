/*
 * Deletes old or unneeded files from the app's configured folders. The ice, ijp and log cleaners
 * each delete the plain files whose last-modified time is earlier than now minus the folder's age
 * limit. The video cleaner deletes every entry regardless of age and reports any failure to
 * Crashlytics instead of throwing it. A null path, a missing folder or a failed listing is
 * skipped.
 */
package com.bratero.crunch.crunch.optimization;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;

import java.io.File;

public class CleanupHellper {
	/**
	 * 4 * 7 * 24 * 60 * 60 is 2,419,200 and fits in an int; only the final multiply by 1000L is
	 * done in long, giving 2,419,200,000 ms, or 28 days.
	 */
	private static final long CLENUP_TIME_ICE =  4 * 7 * 24 * 60 * 60 * 1000L;
	/**
	 * 7 days is 604,800,000 ms.
	 */
	private static final long CLENUP_TIME_IJP = 7L * 24L * 60L * 60L * 1000L;
	/**
	 * 3 days is 259,200,000 ms.
	 */
	private static final long CLENUP_TIME_LOGS = 3L * 24 * 60 * 60 * 1000L;
	private static final long JIFFY_CACHE_FOLDER_MAX_SIZE = 500L * 1024 * 1024;
	private static final long JIFFY_LOG_FOLDER_MAX_SIZE = 10L * 1024 * 1024;
	
	static Logger logger = Logger.getLogger(CleanupHellper.class);
	 
	public static void cleanVideosFolder(Context context) {
		try {
			String videoFolder = CrunchConfiguration.getJiffyVideoFolder(context);
			if (videoFolder != null) {
				File videoFile = new File(videoFolder);
				if (videoFile.exists() && videoFile.isDirectory()) {
					File[] videos = videoFile.listFiles();
					if (videos == null) {
						logger.debug("can not get list of files for " + videoFolder);
					}
					else {
						for (File video : videos) {
							// File.delete fails on a non-empty subdirectory, so nested content is
							// left in place and only logged.
							if (!video.delete()) {
								logger.debug("can not deleted iceFile = " + video);
							}
						}
					}
				}
			}
		}
		catch (Exception ex) {
			logger.error("can not clean video folder because of " + ex);
			Crashlytics.logException(ex);
		}
		
	}

	public static void clenIceFiles(Context context) {
		String iceFolder = CrunchConfiguration.getJiffyICEFolder(context);
		// The cutoff is computed once, so every file in the pass is judged against the same
		// instant.
		long finishCleanDate = System.currentTimeMillis()-CLENUP_TIME_ICE;
		if (iceFolder != null) {
			File iceDir = new File(iceFolder);
			if (iceDir.exists() && iceDir.isDirectory()) {
				File[] iceFiles = iceDir.listFiles();
				if (iceFiles == null) {
					logger.debug("can not get list of files for " + iceFolder);
				}
				else {
					for (File iceFile : iceFiles) {
						if (iceFile != null  && iceFile.exists() && iceFile.isFile()) {
							if (isOldEnaughtToClean(iceFile, finishCleanDate)) {
								if (iceFile.delete()) {
									logger.debug("deleted iceFile = " + iceFile);
								}
								else {
									logger.debug("can not deleted iceFile = " + iceFile);
								}
							}
						}
					}
				}
			}
		}
	}

	public static void cleanIjpFolder(Context context) {
		String ijpPath = CrunchConfiguration.getJiffyIJPFolder(context);
		long finishCleanDate = System.currentTimeMillis()-CLENUP_TIME_IJP;
		
		if (ijpPath != null) {
			logger.debug("path of ijp = " + ijpPath);
			File ijpFolder = new File(ijpPath);
			if (ijpFolder.exists() && ijpFolder.isDirectory()) {
				File[] iceFiles = ijpFolder.listFiles();
				if (iceFiles == null) {
					logger.debug("can not get list of files for " + ijpPath);
				}
				else {
					for (File iceFile : iceFiles) {
						if (iceFile != null  && iceFile.exists() && iceFile.isFile()) {
							if (isOldEnaughtToClean(iceFile, finishCleanDate)) {
								if (iceFile.delete()) {
									logger.debug("deleted ijpFile = " + iceFile);
									}
							}
						}
					}
				}
			}
		}
	}

	public static void cleanLoggsFolder(Context context) {
		String logPath = CrunchConfiguration.getJiffyLogFolder(context);
		long finishCleanDate = System.currentTimeMillis()-CLENUP_TIME_LOGS;
		
		if (logPath != null) {
			logger.debug("path of logs = " + logPath);
			File logFolder = new File(logPath);
			if (logFolder.exists() && logFolder.isDirectory()) {
				File[] logFiles= logFolder.listFiles();
				if (logFiles == null) {
					logger.debug("can not get list of files for " + logPath);
				}
				else {
					for (File logFile : logFiles) {
						if (logFile != null  && logFile.exists() && logFile.isFile()) {
							if (CleanupHellper.isOldEnaughtToClean(logFile, finishCleanDate)) {
								if (logFile.delete()) {
									logger.debug("deleted logFile = " + logFile);
									}
							}
						}
					}
				}
			}
		}
		
	}

	private static boolean isOldEnaughtToClean(File file, long finishCleanDate) {
		// File.lastModified returns 0 on an I/O error, and 0 is older than any cutoff, so such a
		// file is deleted.
		long creatingDate = file.lastModified();
		return creatingDate < finishCleanDate;
	}
}
