package com.bratero.crunch.iceactions;

import android.content.ContentValues;
import android.database.Cursor;

import com.bratero.crunch.icedb.IceActionsTable.IceActionColumns;

/**
 * The file was crunched: the bytes it vacated, its size before, and the kind of optimization.
 * The stats loaders sum the vacated and original sizes of these rows.
 */
public class OptimizationAction extends IceAction {

	private long mVacatedSize;
	private long mOriginalSize;
	private int mOptimizationType;

	public OptimizationAction() {
	}

	public OptimizationAction(long time, long vacatedSize, long originalSize, int optimizationType) {
		super(time);
		mVacatedSize = vacatedSize;
		mOriginalSize = originalSize;
		mOptimizationType = optimizationType;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = super.toContentValues();
		cv.put(IceActionColumns.VOCATED_SIZE, mVacatedSize);
		cv.put(IceActionColumns.ORIGINAL_SIZE, mOriginalSize);
		cv.put(IceActionColumns.OPTIMIZATION_TYPE, mOptimizationType);
		return cv;
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		super.loadFromCursor(cursor);
		mVacatedSize = cursor.getLong(cursor.getColumnIndexOrThrow(IceActionColumns.VOCATED_SIZE));
		mOriginalSize = cursor.getLong(cursor.getColumnIndexOrThrow(IceActionColumns.ORIGINAL_SIZE));
		mOptimizationType = cursor.getInt(cursor.getColumnIndexOrThrow(IceActionColumns.OPTIMIZATION_TYPE));
	}
}
