package com.bratero.crunch.crunch.optimization;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bratero.crunch.app.GalleryAppImpl;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.icedb.IceBackupTable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers of the optimization pipeline: battery level, EXIF of the crunched files, the
 * media rows of replaced and backed-up files, and the removable (SD card) storage roots. The class
 * object also guards the SD card root list.
 */
public class OptimizationHellper {

	static Logger logger = Logger.getLogger(OptimizationHellper.class);

	/**
	 * The level at which the phone itself warns of a low battery.
	 */
	private static final float LOW_BATTERY_LEVEL = 0.15f;

	/**
	 * EXIF tags the downscaled JPEG takes from its original; the size tags are its own.
	 */
	private static final String[] COPIED_EXIF_TAGS = {
			ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
			ExifInterface.TAG_DATETIME_DIGITIZED, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
			ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_EXPOSURE_TIME,
			ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_WHITE_BALANCE,
			ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
			ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
			ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_PROCESSING_METHOD
	};

	/**
	 * Columns a moved original keeps from its media row.
	 */
	private static final String[] COPIED_MEDIA_COLUMNS = {
			MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.TITLE,
			MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.DATE_MODIFIED,
			MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.ORIENTATION,
			MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT
	};

	private static final int JPEG_SOI = 0xFFD8;
	private static final int JPEG_SOS = 0xFFDA;
	private static final int JPEG_APP1 = 0xFFE1;
	private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};

	/**
	 * Root paths of the removable volumes, filled by initExternalStorageList.
	 */
	private static final List<String> EXTERNAL_STORAGE_LIST = new ArrayList<>();

	/**
	 * @param level the charge as a fraction, 0 to 1
	 */
	public static boolean isLowBattery(float level) {
		return CrunchConfiguration.isAlwaysLowBattery() || level <= LOW_BATTERY_LEVEL;
	}

	/**
	 * A full battery counts as charging, since the phone is still plugged in.
	 *
	 * @param status the battery's BatteryManager.BATTERY_STATUS_* value
	 */
	public static boolean isCharging(int status) {
		return CrunchConfiguration.isAlwaysCharging() || !CrunchConfiguration.isAlwaysDischarging()
				&& (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
	}

	/**
	 * Gives the downscaled JPEG its original's EXIF (orientation, dates, camera, GPS) and its own
	 * pixel size. The light file is not rotated, so the orientation must come along.
	 */
	public static void prepareIjp(String originalPath, String lightPath) throws Exception {
		ExifInterface original = new ExifInterface(originalPath);
		ExifInterface light = new ExifInterface(lightPath);
		for (String tag : COPIED_EXIF_TAGS) {
			String value = original.getAttribute(tag);
			if (value != null) {
				light.setAttribute(tag, value);
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(lightPath, options);
		if (options.outWidth > 0 && options.outHeight > 0) {
			light.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(options.outWidth));
			light.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(options.outHeight));
			light.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, String.valueOf(options.outWidth));
			light.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, String.valueOf(options.outHeight));
		}
		light.saveAttributes();
	}

	/**
	 * Writes a copy of the JPEG without its EXIF segment next to it.
	 *
	 * @return the copy's path, or null when the file is not a readable JPEG
	 */
	public static String clearExif(String path) {
		File source = new File(path);
		File target = new File(getFreeFilePath(source.getParentFile(), source.getName()));
		DataInputStream in = null;
		DataOutputStream out = null;
		boolean done = false;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(source)));
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
			if (in.readUnsignedShort() != JPEG_SOI) {
				throw new IOException("not a JPEG file");
			}
			out.writeShort(JPEG_SOI);
			int marker;
			// Segments up to the start of scan carry a length; the EXIF one is left out.
			while ((marker = in.readUnsignedShort()) != JPEG_SOS) {
				if ((marker & 0xFF00) != 0xFF00) {
					throw new IOException("broken JPEG marker " + Integer.toHexString(marker));
				}
				int length = in.readUnsignedShort();
				byte[] segment = new byte[length - 2];
				in.readFully(segment);
				if (marker == JPEG_APP1 && startsWith(segment, EXIF_HEADER)) {
					continue;
				}
				out.writeShort(marker);
				out.writeShort(length);
				out.write(segment);
			}
			out.writeShort(JPEG_SOS);
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			out.flush();
			done = true;
		} catch (IOException e) {
			logger.error("clearExif: can not strip EXIF of " + path + ": " + e);
		} finally {
			close(in);
			close(out);
		}
		if (!done) {
			target.delete();
			return null;
		}
		return target.getAbsolutePath();
	}

	/**
	 * Refreshes the media row of a file that was replaced: its size, date and pixel size.
	 */
	public static void updateFile(Context context, Uri mediaUri, File file, boolean isVideo) {
		if (mediaUri == null || !file.exists()) {
			logger.warn("updateFile: no media row or no file for " + file);
			return;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
		int width = 0;
		int height = 0;
		if (isVideo) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(file.getAbsolutePath());
				width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
				height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			} catch (RuntimeException e) {
				logger.warn("updateFile: can not read video size of " + file + ": " + e);
			} finally {
				try {
					retriever.release();
				} catch (Exception ignored) {
				}
			}
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			width = options.outWidth;
			height = options.outHeight;
		}
		if (width > 0 && height > 0) {
			values.put(MediaStore.MediaColumns.WIDTH, width);
			values.put(MediaStore.MediaColumns.HEIGHT, height);
		}
		int rows = context.getContentResolver().update(mediaUri, values, null, null);
		logger.debug("updateFile: " + rows + " row(s) updated for " + file);
	}

	/**
	 * Adds an image row for an original moved to the "awaiting backup" folder, keeping what the
	 * original row said about it. The backup deletes this row by its path once uploaded.
	 */
	public static void insertNewFilePathInProvider(Context context, Uri originalUri, String newPath) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		if (originalUri != null) {
			Cursor cursor = resolver.query(originalUri, COPIED_MEDIA_COLUMNS, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						for (int i = 0; i < COPIED_MEDIA_COLUMNS.length; i++) {
							if (!cursor.isNull(i)) {
								values.put(COPIED_MEDIA_COLUMNS[i], cursor.getString(i));
							}
						}
					}
				} finally {
					cursor.close();
				}
			}
		}
		File newFile = new File(newPath);
		File folder = newFile.getParentFile();
		values.put(MediaStore.Images.ImageColumns.DATA, newPath);
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, newFile.getName());
		values.put(MediaStore.Images.ImageColumns.SIZE, newFile.length());
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, folder.getAbsolutePath().toLowerCase().hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, folder.getName());
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		logger.debug("insertNewFilePathInProvider: " + newPath + " as " + uri);
	}

	/**
	 * Queues a moved original for the backup: a new IceBackup row with no failed attempts.
	 */
	public static void insertPendingBackupFile(Context context, String originalPath, String backupPath) {
		ContentValues values = new ContentValues();
		values.put(IceBackupTable.Columns.ORIGINAL_FILEPATH, originalPath);
		values.put(IceBackupTable.Columns.BACKUP_FILEPATH, backupPath);
		values.put(IceBackupTable.Columns.TIME, System.currentTimeMillis());
		values.put(IceBackupTable.Columns.FAILED_COUNTER, 0);
		values.put(IceBackupTable.Columns.EXIF_CLEARED, 0);
		Uri uri = context.getContentResolver().insert(IceBackupTable.CONTENT_URI, values);
		logger.debug("insertPendingBackupFile: " + backupPath + " as " + uri);
	}

	/**
	 * Collects the roots of the removable volumes: the primary one when it is removable, and every
	 * secondary one (from API 19 the app's external files folders, before that SECONDARY_STORAGE).
	 */
	public static synchronized void initExternalStorageList() {
		EXTERNAL_STORAGE_LIST.clear();
		Context context = GalleryAppImpl.getAppInstance();
		if (Environment.isExternalStorageRemovable()) {
			EXTERNAL_STORAGE_LIST.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		if (Build.VERSION.SDK_INT >= 19 && context != null) {
			File[] folders = context.getExternalFilesDirs(null);
			for (int i = 1; i < folders.length; i++) {
				if (folders[i] != null) {
					String path = folders[i].getAbsolutePath();
					int appFolder = path.indexOf("/Android/");
					EXTERNAL_STORAGE_LIST.add(appFolder > 0 ? path.substring(0, appFolder) : path);
				}
			}
		} else {
			String secondary = System.getenv("SECONDARY_STORAGE");
			if (!TextUtils.isEmpty(secondary)) {
				for (String path : secondary.split(":")) {
					if (!path.isEmpty()) {
						EXTERNAL_STORAGE_LIST.add(path);
					}
				}
			}
		}
		logger.debug("initExternalStorageList: " + EXTERNAL_STORAGE_LIST);
	}

	/**
	 * False for a path on a removable volume, true otherwise (a null path included).
	 */
	public static synchronized boolean isNotOnSDCard(String path) {
		if (path != null) {
			for (String root : EXTERNAL_STORAGE_LIST) {
				if (path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/")) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The first name not yet taken in the folder: name, then name_1, name_2 ... before the
	 * extension.
	 */
	public static String getFreeFilePath(File folder, String name) {
		int dot = name.lastIndexOf('.');
		String prefix = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(folder, name);
		for (int i = 1; file.exists(); i++) {
			file = new File(folder, prefix + "_" + i + extension);
		}
		return file.getAbsolutePath();
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		if (data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	private static int parseInt(String value) {
		try {
			return value != null ? Integer.parseInt(value) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {
			}
		}
	}
}
