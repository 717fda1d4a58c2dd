/*
 * Records an upload of a file to a named service with the file's size at that moment, writing both
 * into the IceActions row after the time the base class puts, and reading them back in the same
 * columns.
 */
package com.bratero.crunch.iceactions;

import android.content.ContentValues;
import android.database.Cursor;

import com.bratero.crunch.icedb.IceActionsTable.IceActionColumns;

/**
 * The file was uploaded to a cloud service (e.g. the Flickr backup), with its size at that time.
 */
public class CloudShareAction extends IceAction {

	private String mServiceName;
	private long mOriginalSize;

	public CloudShareAction() {
	}

	public CloudShareAction(long time, String serviceName, long originalSize) {
		super(time);
		mServiceName = serviceName;
		mOriginalSize = originalSize;
	}

	public String getServiceName() {
		return mServiceName;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = super.toContentValues();
		cv.put(IceActionColumns.SERVICE_NAME, mServiceName);
		cv.put(IceActionColumns.ORIGINAL_SIZE, mOriginalSize);
		return cv;
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		super.loadFromCursor(cursor);
		// getColumnIndexOrThrow fails when the cursor lacks the column, so queries loading this
		// action must project SERVICE_NAME and ORIGINAL_SIZE.
		mServiceName = cursor.getString(cursor.getColumnIndexOrThrow(IceActionColumns.SERVICE_NAME));
		mOriginalSize = cursor.getLong(cursor.getColumnIndexOrThrow(IceActionColumns.ORIGINAL_SIZE));
	}
}
