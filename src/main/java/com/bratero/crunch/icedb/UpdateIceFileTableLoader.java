/*
 * Runs on a background thread and walks every URI stored in IceFiles through the content provider.
 * Each one is resolved to a file path with UriHelper. A resolved path is written into
 * ORIGINAL_FILE_PATH; an unresolvable entry is deleted. Progress is posted through a Handler to an
 * optional listener, which runs on the thread whose Looper that Handler uses. The listener is
 * checked when each message is handled, so it can be set or replaced while loading.
 */
package com.bratero.crunch.icedb;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.bratero.crunch.iceutil.UriHelper;

public class UpdateIceFileTableLoader extends AsyncTaskLoader<Void> {

	private static final int MSG_PROGRESS_CHANGED = 1;

	private static final int UPDATE_PROGRESS_DELAY = 100; // 0.1 sec

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the loader.
	 */
	private Handler mProgressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS_CHANGED:
				if (mListener != null) {
					mListener.onProgresChanged(msg.arg1, msg.arg2);
				}
				break;
			default:
				throw new IllegalArgumentException("Illega message " + msg.what);
			}
		}
	};

	private ProgressListener mListener;
	
	boolean firstMessage = true;
	
	long mLastTimeDecodeBegins;
	
	public UpdateIceFileTableLoader(Context context) {
		super(context);
	}

	@Override
	public Void loadInBackground() {
		Context context = getContext();
		ContentResolver reslover = context.getContentResolver();

		// Only the URI column is fetched, which is why getString(0) reads it.
		Cursor cursor = reslover.query(IceFilesTable.CONTENT_URI, new String[] {
				IceFilesTable.Columns.URI, }, null, null, null, null);
		int current = 0;
		// total counts every row, including rows later deleted. For example, with 10 rows, the
		// third resolved row reports 3 of 10.
		int total = cursor != null ? cursor.getCount() : 0;
		if (cursor != null) {
			try {

				while (cursor.moveToNext()) {
					Uri uri = Uri.parse(cursor.getString(0));
					String realPath = UriHelper.getRealPathFromUri(context, uri);
					current++;
					if (realPath != null) {
						// Progress is only reported for resolved rows; deleted rows advance
						// current silently.
						updateProgress(current, total, realPath);

						ContentValues cv = new ContentValues();
						cv.put(IceFilesTable.Columns.ORIGINAL_FILE_PATH, realPath);

						// Matching is by URI, so every row holding the same URI receives the path.
						reslover.update(IceFilesTable.CONTENT_URI, cv,
								IceFilesTable.Columns.URI + "=?", new String[]{uri.toString()});					
					} else {
						// file no longer resolvable: drop its entry
						reslover.delete(IceFilesTable.CONTENT_URI,
								IceFilesTable.Columns.URI + "=?", new String[]{uri.toString()});
					}

				}
			} finally {
				cursor.close();
			}
		}

		// There is no result value; the loader's effect is the change made to the table.
		return null;
	}

	public void setProgressListner(ProgressListener listner) {
		mListener = listner;
	}

	private void updateProgress(int current, int total, String path) {
		// While a progress message is still queued, the new count is dropped instead of queued, so
		// the listener may see counts jump.
		if (!mProgressHandler.hasMessages(MSG_PROGRESS_CHANGED)) {

			Message msg = mProgressHandler.obtainMessage(
					MSG_PROGRESS_CHANGED, current, total);

			if (firstMessage) {
				// don't send message delaied for the first
				// message
				mProgressHandler.sendMessage(msg);
			} else {
				mProgressHandler.sendMessageDelayed(msg,
						UPDATE_PROGRESS_DELAY);
			}
		} else {
			// skip message
		}
	}
	
	public static interface ProgressListener {
		/***
		 * 
		 * @param current
		 *            number of processed files
		 * @param total
		 *            total number of files for scanning
		 */
		void onProgresChanged(int current, int total);
	}

}
