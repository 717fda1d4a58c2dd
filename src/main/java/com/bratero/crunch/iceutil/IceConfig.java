/*
 * Loads app-wide settings from a JSON config file into static fields, and builds dated file paths
 * for logs and crash reports. initConfig stores the app in mApp. getConfigFile, getLogFilepath and
 * getJiffyFilePath pass mApp to CrunchConfiguration to find their folders, so initConfig has to
 * run before them. initConfig reads the file through IceConfigBundle, writes default values when
 * no bundle can be read, and copies the bundle into the static fields. initLogger reads isDebug,
 * so calling it after initConfig lets the file's flag pick the log level.
 */
package com.bratero.crunch.iceutil;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.bratero.crunch.app.GalleryAppImpl;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Level;
import org.json.JSONException;
import org.json.JSONObject;

public class IceConfig {
	
	public static final String BRATERO_LOG_FILE_NAME = "gallery";
	
	public static final String JIFFY_LOG_FILE_NAME = "jiffy";
	
	public static final String BRATERO_CRASH_FILE_NAME = "gallery_crash";
	
	/**
	 * 5*1024*1024 = 5,242,880 bytes, passed to the log configurator as the largest size of a log
	 * file.
	 */
	public static final long BRATERO_LOG_FILE_MAX_SIZE = 5*1024*1024;
	
	public static final String BRATERO_LOG_FOLDER = "brateRo/Logs/Gallery";
	
	public static final  String BRATERO_CONFIG_FOLDER = "brateRo";
	public static final  String ICE_CONFIG_FILE_NAME = "icegallery.cfg";
	
	private static final boolean IS_DEBUG_DEFAULT_VALUE = true;
	private static boolean isDebug = IS_DEBUG_DEFAULT_VALUE;
	
	private static final boolean IS_ICE_FILES_HIDDEN_DEFAULT_VALUE = true;
	private static boolean isIceFilesHidded = IS_ICE_FILES_HIDDEN_DEFAULT_VALUE;
	
	/**
	 * 1000*60*60*24*7 = 604,800,000 milliseconds, one week; the int product still fits, so nothing
	 * overflows before it widens to long.
	 */
	private static final long AUTOMATIC_OPTIMIZATION_INTERVAL_DEFAULT_VALUE = 1000*60*60*24*7;
	private static long automaticOptimizationInterval = AUTOMATIC_OPTIMIZATION_INTERVAL_DEFAULT_VALUE;
	
	/**
	 * Set only by initConfig; before that call the path helpers hand null to CrunchConfiguration.
	 */
	private static GalleryAppImpl mApp; 
	
	public static class IceConfigBundle {
		
		private static final String IS_DEBUG = "IsDebug";
		private static final String IS_ICE_FILES_HIDDEN  = "IsIceFilesHidded";
		private static final String AUTOMATIC_OPTIMIZATION_INTERVAL = "AutomaticOptimizationInterval";
		
		private boolean isDebug;
		private boolean isIceFilesHidded;
		private long automaticOptimizationInterval;
		
		public IceConfigBundle() {
			
		}
		
		/**
		 * Missing keys are not an error: optBoolean gives false and optLong gives 0, so a file
		 * holding only IsDebug yields hidden files false and an interval of 0, not the class
		 * defaults.
		 */
		public IceConfigBundle(JSONObject json) throws JSONException {
			if (json == null) {
				throw new JSONException("Json is null");
			}
			
			this.isDebug = json.optBoolean(IS_DEBUG);
			this.isIceFilesHidded = json.optBoolean(IS_ICE_FILES_HIDDEN);
			this.automaticOptimizationInterval = json.optLong(AUTOMATIC_OPTIMIZATION_INTERVAL);
		}
		
		public void setDebug(boolean isDebug) {
			this.isDebug = isDebug;
		}
		
		public boolean isDebug() {
			return this.isDebug;
		}
		
		public void setIceFilesHidded(boolean isIceFilesHidded) {
			this.isIceFilesHidded = isIceFilesHidded;
		}
		
		public boolean isIceFilesHidded() {
			return this.isIceFilesHidded;
		}
		
		public void setAutomaticOptimizationInterval(long automaticOptimizationInterval) {
			this.automaticOptimizationInterval = automaticOptimizationInterval;
		}
		
		public long getAutomaticOptimizationInterval() {
			return this.automaticOptimizationInterval;
		}
		
		/**
		 * Any JSONException from put is swallowed, so the caller always gets an object, though
		 * later keys may be missing.
		 */
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put(IS_DEBUG, isDebug());
				json.put(IS_ICE_FILES_HIDDEN, isIceFilesHidded());
				json.put(AUTOMATIC_OPTIMIZATION_INTERVAL, getAutomaticOptimizationInterval());
			} catch (JSONException e) {
				
			}
			
			return json;
		}
		
	}
	
	public static boolean isDebug() {
		return isDebug;
	}	
	
	public static boolean isIceFilesHidded() {
		return isIceFilesHidded;
	}
	
	public static long getAutomaticOptimizationInterval() {
		return automaticOptimizationInterval;
	}
	
	/**
	 * Returns null when CrunchConfiguration gives no folder; otherwise it creates the folder if
	 * needed and names the file gallery-yyyy-MM-dd.log, so all runs on one calendar day share one
	 * file.
	 */
	public static String getLogFilepath() {
		
		String logFolderPath = CrunchConfiguration.getJiffyLogFolder(mApp);
		
		if (logFolderPath == null) {
			return null;
		}
		
		File logFolder = new File(logFolderPath);
		if (logFolder != null) {
			if (!logFolder.exists()) {
				logFolder.mkdirs();
			}
		}
		
		String dateString = getDateString();
		
		File logFile = new File(logFolderPath, BRATERO_LOG_FILE_NAME + "-" +  dateString + ".log");
		return logFile.getAbsolutePath();
	}
	
	/**
	 * Same folder and date steps as getLogFilepath, but with the jiffy prefix.
	 */
	public static String getJiffyFilePath() {
		
		String logFolderPath = CrunchConfiguration.getJiffyLogFolder(mApp);
		
		if (logFolderPath == null) {
			return null;
		}
		
		File logFolder = new File(logFolderPath);
		if (logFolder != null) {
			if (!logFolder.exists()) {
				logFolder.mkdirs();
			}
		}
		
		String dateString = getDateString();
		
		File logFile = new File(logFolderPath, JIFFY_LOG_FILE_NAME + "-" + dateString + ".log");
		return logFile.getAbsolutePath();
	}
	
	private static String getDateString() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		// Date takes years since 1900 and a zero-based month, which is what Calendar returns, so
		// the time of day is dropped and only the local date is formatted.
		Date date = new Date(year-1900, month, day);
		
	
		return format.format(date);
	}
	
	/**
	 * Returns false if configuring throws. The root level is DEBUG when isDebug is set and WARN
	 * otherwise, while org.apache loggers are held at ERROR.
	 */
	public static boolean initLogger(String logFilepath) {
		boolean isInitOk = true;
		try {
			final LogConfigurator logConfigurator = new LogConfigurator();
			logConfigurator.setFileName(logFilepath);
			logConfigurator.setRootLevel(IceConfig.isDebug() ? Level.DEBUG : Level.WARN);
			logConfigurator.setLevel("org.apache", Level.ERROR);
			logConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
			logConfigurator.setMaxFileSize(BRATERO_LOG_FILE_MAX_SIZE);
			logConfigurator.setImmediateFlush(true);
			logConfigurator.setUseLogCatAppender(true);
			logConfigurator.configure();
		} catch (Exception e) {
			isInitOk = false;
		}
		
		return isInitOk;
	}
	
	/**
	 * Builds a path in the brateRo/Logs/Gallery folder under external storage, creating the folder
	 * if absent, with a timestamp down to the second so each crash gets its own file.
	 */
	@SuppressLint("DefaultLocale")
	private static String getCrashFilepath() {
		File crashFolder = new File(Environment.getExternalStorageDirectory() + File.separator + BRATERO_LOG_FOLDER);
		if (!crashFolder.exists()) {
			crashFolder.mkdirs();
		}
		
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar months are zero-based
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int secs = c.get(Calendar.SECOND);
		// Each field after the year is zero-padded to two digits, so hour 9, minute 5, second 7
		// end as "09-05-07".
		String dateString = String.format("%d-%02d-%02d-%02d-%02d-%02d", year, month, day, hour, min, secs);
		
		return crashFolder.getAbsolutePath() + File.separator + BRATERO_CRASH_FILE_NAME + "-" + dateString + ".txt";
	}
	
	/**
	 * Returns true only when a bundle was loaded or created and copied into the static fields. A
	 * null config folder or any exception keeps the previous values and returns false, with the
	 * exception sent to Crashlytics.
	 */
	public static boolean initConfig(GalleryAppImpl app) {
		boolean isConfigLoaded = false;
		
		mApp = app;
		
		String configFilepath = getConfigFile();
		
		if (configFilepath != null) {
			
			try {
				IceConfigBundle iceConfigBundle = null;
				File configFile = new File(configFilepath);
				if (configFile.exists()) {
					iceConfigBundle = loadConfiguration(configFile);
				} 
				// A null bundle covers both an absent file and one that could not be read or
				// parsed; in both cases the defaults are written over the file.
				if (iceConfigBundle == null) {
					iceConfigBundle = createDefaultConfiguration();
					saveConfiguration(configFile, iceConfigBundle);
				}
				
				// The static fields change only here, once a bundle is in hand, so a failure
				// earlier keeps the built-in defaults.
				isDebug = iceConfigBundle.isDebug();
				isIceFilesHidded = iceConfigBundle.isIceFilesHidded();
				automaticOptimizationInterval = iceConfigBundle.getAutomaticOptimizationInterval();
				
				isConfigLoaded = true;
			} catch (Exception e) {
				Crashlytics.logException(e);
				
				e.printStackTrace();
			}
		}
		return isConfigLoaded;
	}
	
	private static final IceConfigBundle createDefaultConfiguration() {
		IceConfigBundle ib = new IceConfigBundle();
		ib.setDebug(IS_DEBUG_DEFAULT_VALUE);
		ib.setIceFilesHidded(IS_ICE_FILES_HIDDEN_DEFAULT_VALUE);
		ib.setAutomaticOptimizationInterval(AUTOMATIC_OPTIMIZATION_INTERVAL_DEFAULT_VALUE);
		return ib;
	}
	
	/**
	 * Puts icegallery.cfg in the folder CrunchConfiguration returns for pictures, creating that
	 * folder when missing; a null folder gives a null path.
	 */
	public static String getConfigFile() {
		
		String configFolderPath = CrunchConfiguration.getJiffyPicturesFolder(mApp);
		
		if (configFolderPath == null) {
			return null;
		}
		
		File configFolder = new File(configFolderPath);
		if (!configFolder.exists()) {
			configFolder.mkdirs();
		}
		
		return configFolder.getAbsolutePath() + File.separator + ICE_CONFIG_FILE_NAME;
	}

	private static void saveConfiguration(File configFile, IceConfigBundle iceConfigBundle) {
		JSONObject json = iceConfigBundle.toJson();
		FileWriter fw = null;
		try {
			// false opens the file for overwrite, so the JSON text replaces the whole file; write
			// errors are ignored.
			fw = new FileWriter(configFile, false);
			fw.write(json.toString());
		} catch (IOException e) {
			
		} finally {
			try {
				fw.close();
			} catch (Exception ignore) {
				
			}
		}
	}
	/**
	 * Reads the file line by line into one string, then parses it. Read errors leave the text
	 * partial or empty, and a parse failure returns null, so initConfig falls back to defaults.
	 */
	private static IceConfigBundle loadConfiguration(File configFile) {
		IceConfigBundle iceConfigBundle = null;
		StringBuilder text = new StringBuilder();
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(configFile));
			
		    String line;
		    while ((line = br.readLine()) != null) {
		        text.append(line);
		        text.append('\n');
		    }
		    
		} catch (IOException e) {
       
		} finally {
			try {
				br.close();
			} catch (Exception ignore) {
				
			}
		}
		
		JSONObject json = null;
		
		try {
			json = new JSONObject(text.toString());
			iceConfigBundle = new IceConfigBundle(json);
		} catch (JSONException e) {
			
		}
		return iceConfigBundle;
		
	}
}
