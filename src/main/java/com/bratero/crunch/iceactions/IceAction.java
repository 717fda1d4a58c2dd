package com.bratero.crunch.iceactions;

import android.content.ContentValues;
import android.database.Cursor;

import com.bratero.crunch.icedb.IceActionsTable.IceActionColumns;

/**
 * One row of the IceActions table: something done to an ice file at a time in milliseconds.
 * IceManager adds the action type and the file's Uri, path and type; a subclass stores its own
 * values. Every subclass needs a public no-argument constructor, since IceManager builds them by
 * reflection before loadFromCursor.
 */
public abstract class IceAction {

	protected long mActionTime;

	protected IceAction() {
	}

	protected IceAction(long actionTime) {
		mActionTime = actionTime;
	}

	public long getActionTime() {
		return mActionTime;
	}

	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(IceActionColumns.TIME, mActionTime);
		return cv;
	}

	/**
	 * Reads the cursor's current row, which must hold the columns this action stores.
	 */
	public void loadFromCursor(Cursor cursor) {
		mActionTime = cursor.getLong(cursor.getColumnIndexOrThrow(IceActionColumns.TIME));
	}
}
