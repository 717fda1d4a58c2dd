/*
 * Holds one row of the backup table: its id, the original and backup paths, the failed counter and
 * the exif-cleared flag, which is 0 or 1.
 */
package com.bratero.crunch.crunch.optimization;

import android.content.ContentValues;
import android.database.Cursor;

public class IceFileHolder {
	public IceFileHolder(int id, String originalFile, String backupFilePath, int currentAttemp, int isExifCleared) {
		this.id = id;
		originalFilePath = originalFile;
		this.backupFilePath = backupFilePath;
		this.currentAttemp = currentAttemp;
		this.isExifCleared = isExifCleared;
	}
	/**
	 * Reads the cursor's current row, so the caller must have already moved it onto a row.
	 */
	public IceFileHolder(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndex("_id"));
		originalFilePath = cursor.getString(cursor.getColumnIndex("original_filepath"));
		backupFilePath = cursor.getString(cursor.getColumnIndex("backup_filepath"));
		currentAttemp = cursor.getInt(cursor.getColumnIndex("failed_counter"));
		isExifCleared = cursor.getInt(cursor.getColumnIndex("exif_cleared"));
	}

	int id;
	String originalFilePath;
	String backupFilePath;
	int currentAttemp = 0;
	int isExifCleared = 0;
	/**
	 * The id is left out, so callers select the row with it.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("original_filepath", originalFilePath);
		cv.put("backup_filepath", backupFilePath);
		cv.put("failed_counter", currentAttemp);
		cv.put("exif_cleared", isExifCleared);
		return cv;
	}
}
