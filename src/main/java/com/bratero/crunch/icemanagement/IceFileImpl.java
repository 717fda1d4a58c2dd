/*
 * Holds one image or video file's crunch record (original path, URI, bucket, light and aggressive
 * copy paths and sizes, timestamps, a packed optimization level and manual-state bits) and moves
 * it between database rows and ContentValues. An instance starts from a Cursor row or from values
 * known at scan time. After that, update merges partial ContentValues field by field and reports
 * whether anything changed, and toContentValues writes the persistent fields back out. Most
 * accessors lock the instance. The light and aggressive copy checks also clear paths whose files
 * are gone from storage, so those calls can change state.
 */
package com.bratero.crunch.icemanagement;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.android.gallery3d.common.Utils;
import com.android.gallery3d.util.UpdateHelper;

import java.io.File;

class IceFileImpl implements IceFile, Cloneable {

	/**
	 * Keys shared by the Cursor constructor, update and toContentValues; they must stay in step,
	 * since renaming one changes which stored column is read or written.
	 */
	public static final String IS_JIFFY_PROCESSING_KEY = "IsJiffyProcessing";
	public static final String IS_LOCKED_KEY = "IceFiles_IsLocked";
	public static final String LAST_TIME_CLOUD_SHARED_KEY = "IceFiles_LastTimeCloudShared";
	public static final String LAST_TIME_VIEWED_KEY = "IceFiles_LastTimeViewed";
	public static final String OPTIMIZATION_LEVEL_KEY = "IceFiles_OptimizationLevel";
	public static final String AGGRESSIVE_SIZE_KEY = "IceFiles_AggressiveSize";
	public static final String AGGRESSIVE_PATH_KEY = "IceFiles_AggressivePath";
	public static final String LIGHT_SIZE_KEY = "IceFiles_LightSize";
	public static final String LIGHT_PATH_KEY = "IceFiles_LightPath";
	public static final String BUCKET_ID_KEY = "IceFiles_BucketId";
	public static final String ORIGINAL_FILE_PATH_KEY = "IceFiles_OriginalFilePath";
	public static final String URI_KEY = "IceFiles_Uri";
	public static final String ORIGINAL_SIZE_KEY = "IceFiles_OriginalSize";
	public static final String VACATED_SIZE_KEY = "IceFiles_VocatedSize";
	public static final String FILE_TYPE_KEY = "IceFiles_FileType";
	public static final String MANUAL_STATE_KEY = "manualState";
	public static final String DATE_MODIFIED = "IceFiles_DateModified";

	private Uri mUri;

	private String mOriginalFilepath;

	private String mLightFilepath;

	private long mLightFilesize;

	private String mAggressiveFilepath;

	private long mAggressiveFilesize;

	private int mBucketId = 0;

	private long mLastTimeViewed;

	private long mLastTimeCloudShared;

	/**
	 * Packs two values: the low 16 bits hold the OptimizationLevel code and the bits above hold
	 * the crunch version; see getOptimizationLevel and getCrunchVersion.
	 */
	private int mOptimizationLevel;

	private long mOrinialFileSize;

	private long mVacatedSize;

	private int mFileType;

	private boolean mIsProcessing;

	private boolean mIsJiffyProcessing = false;

	/**
	 * Bit set of ManualState flags, changed only through update with MANUAL_STATE_KEY and never
	 * written by toContentValues.
	 */
	private int mManualState = 0;

	private String mBackupFilepath;

	private long mDateModified;

	/**
	 * Reads every stored column except the original path, which the caller supplies. The row must
	 * carry a URI string because Uri.parse receives it directly. A null date-modified column
	 * leaves mDateModified at 0 instead of being read.
	 */
	public IceFileImpl(String fileloc, Cursor icefileCurcor) {
		mOriginalFilepath = fileloc;
		mUri = Uri.parse(icefileCurcor.getString(icefileCurcor
				.getColumnIndex(IceFileImpl.URI_KEY)));

		mBucketId = icefileCurcor.getInt(icefileCurcor
				.getColumnIndex(IceFileImpl.BUCKET_ID_KEY));

		mLightFilepath = icefileCurcor.getString(icefileCurcor
				.getColumnIndex(IceFileImpl.LIGHT_PATH_KEY));

		mLightFilesize = icefileCurcor.getLong(icefileCurcor
				.getColumnIndex(IceFileImpl.LIGHT_SIZE_KEY));

		mAggressiveFilepath = icefileCurcor.getString(icefileCurcor
				.getColumnIndex(IceFileImpl.AGGRESSIVE_PATH_KEY));

		mAggressiveFilesize = icefileCurcor.getLong(icefileCurcor
				.getColumnIndex(IceFileImpl.AGGRESSIVE_SIZE_KEY));

		mLastTimeViewed = icefileCurcor.getLong(icefileCurcor
				.getColumnIndex(IceFileImpl.LAST_TIME_VIEWED_KEY));

		mOptimizationLevel = icefileCurcor.getInt(icefileCurcor
				.getColumnIndex(IceFileImpl.OPTIMIZATION_LEVEL_KEY));

		mLastTimeCloudShared = icefileCurcor.getLong(icefileCurcor
				.getColumnIndex(IceFileImpl.LAST_TIME_CLOUD_SHARED_KEY));

		mOrinialFileSize = icefileCurcor.getLong(icefileCurcor
				.getColumnIndex(IceFileImpl.ORIGINAL_SIZE_KEY));

		mVacatedSize = icefileCurcor.getLong(icefileCurcor
				.getColumnIndex(IceFileImpl.VACATED_SIZE_KEY));

		mFileType = icefileCurcor.getInt(icefileCurcor
				.getColumnIndex(IceFileImpl.FILE_TYPE_KEY));

		if (!icefileCurcor.isNull(icefileCurcor
				.getColumnIndex(IceFileImpl.DATE_MODIFIED))) {

			mDateModified = icefileCurcor.getLong(icefileCurcor
					.getColumnIndex(IceFileImpl.DATE_MODIFIED));
		}

	}

	/**
	 * Builds a record that has no stored row yet: light and aggressive paths stay null, sizes and
	 * timestamps stay 0, and manual state stays NON.
	 */
	public IceFileImpl(String filepath, Uri uri, int bucketId,
			long dateModified, long originalFileSize, int optimizationLevel,
			int fileType) {
		mOriginalFilepath = filepath;
		mBucketId = bucketId;
		mOrinialFileSize = originalFileSize;
		mUri = uri;
		mFileType = fileType;
		mDateModified = dateModified;
		mOptimizationLevel = optimizationLevel;
	}

	/**
	 * Merges only the keys present in cv, so a partial ContentValues changes just those fields,
	 * and a null cv changes nothing. Every new value passes through the same UpdateHelper, and its
	 * isUpdated result is returned so callers can tell whether the record changed.
	 * MANUAL_STATE_KEY and IS_JIFFY_PROCESSING_KEY are accepted here although toContentValues
	 * never writes them.
	 */
	public synchronized boolean update(ContentValues cv) {
		UpdateHelper uh = new UpdateHelper();
		if (cv != null) {

			if (cv.containsKey(BUCKET_ID_KEY))
				mBucketId = uh
						.update(mBucketId, cv.getAsInteger(BUCKET_ID_KEY).intValue());

			if (cv.containsKey(IceFileImpl.LIGHT_PATH_KEY)) {
				mLightFilepath = uh.update(mLightFilepath,
						cv.getAsString(IceFileImpl.LIGHT_PATH_KEY));
			}

			if (cv.containsKey(IceFileImpl.LIGHT_SIZE_KEY))
				mLightFilesize = uh.update(mLightFilesize,
						cv.getAsLong(IceFileImpl.LIGHT_SIZE_KEY).longValue());

			if (cv.containsKey(IceFileImpl.AGGRESSIVE_PATH_KEY))
				mAggressiveFilepath = uh.update(mAggressiveFilepath,
						cv.getAsString(IceFileImpl.AGGRESSIVE_PATH_KEY));

			if (cv.containsKey(IceFileImpl.AGGRESSIVE_SIZE_KEY))
				mAggressiveFilesize = uh.update(mAggressiveFilesize,
						cv.getAsLong(IceFileImpl.AGGRESSIVE_SIZE_KEY).longValue());

			if (cv.containsKey(IceFileImpl.LAST_TIME_VIEWED_KEY))
				mLastTimeViewed = uh.update(mLastTimeViewed,
						cv.getAsLong(IceFileImpl.LAST_TIME_VIEWED_KEY).longValue());

			if (cv.containsKey(IceFileImpl.LAST_TIME_CLOUD_SHARED_KEY))
				mLastTimeCloudShared = uh.update(mLastTimeCloudShared,
						cv.getAsLong(IceFileImpl.LAST_TIME_CLOUD_SHARED_KEY).longValue());

			if (cv.containsKey(IceFileImpl.IS_JIFFY_PROCESSING_KEY)) {
				mIsJiffyProcessing = uh.update(Boolean.valueOf(mIsJiffyProcessing),
						cv.getAsBoolean(IceFileImpl.IS_JIFFY_PROCESSING_KEY)).booleanValue();
			}

			if (cv.containsKey(IceFileImpl.OPTIMIZATION_LEVEL_KEY))
				mOptimizationLevel = uh
						.update(mOptimizationLevel,
								cv.getAsInteger(IceFileImpl.OPTIMIZATION_LEVEL_KEY).intValue());

			if (cv.containsKey(IceFileImpl.ORIGINAL_SIZE_KEY))
				mOrinialFileSize = uh.update(mOrinialFileSize,
						cv.getAsLong(IceFileImpl.ORIGINAL_SIZE_KEY).longValue());

			if (cv.containsKey(IceFileImpl.VACATED_SIZE_KEY))
				mVacatedSize = uh.update(mVacatedSize,
						cv.getAsLong(IceFileImpl.VACATED_SIZE_KEY).longValue());

			if (cv.containsKey(IceFileImpl.FILE_TYPE_KEY))
				mFileType = uh.update(mFileType,
						cv.getAsInteger(IceFileImpl.FILE_TYPE_KEY).intValue());

			// The URI arrives as a string, the same form toContentValues stores it in.
			if (cv.containsKey(IceFileImpl.URI_KEY))
				mUri = uh.update(mUri,
						Uri.parse(cv.getAsString(IceFileImpl.URI_KEY)));

			if (cv.containsKey(IceFileImpl.ORIGINAL_FILE_PATH_KEY))
				mOriginalFilepath = uh.update(mOriginalFilepath,
						cv.getAsString(IceFileImpl.ORIGINAL_FILE_PATH_KEY));

			if (cv.containsKey(IceFileImpl.MANUAL_STATE_KEY))
				mManualState = uh.update(mManualState,
						cv.getAsInteger(IceFileImpl.MANUAL_STATE_KEY).intValue());

			if (cv.containsKey(IceFileImpl.DATE_MODIFIED))
				mDateModified = uh.update(mDateModified,
						cv.getAsLong(IceFileImpl.DATE_MODIFIED).longValue());

		}

		return uh.isUpdated();
	}

	@Override
	public synchronized Uri getUri() {
		return mUri;
	}

	@Override
	public String toString() {
		return "iceFile[" + mOriginalFilepath + " " + mUri + " "
				+ mDateModified + "]";
	}

	/**
	 * Writes thirteen columns, the same set the Cursor constructor reads, apart from the original
	 * path, which that constructor takes as an argument. Manual state, the processing flags and
	 * the backup path are left out. mUri must be non-null because toString is called on it.
	 */
	@Override
	public synchronized ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(IceFileImpl.BUCKET_ID_KEY, mBucketId);
		cv.put(IceFileImpl.LIGHT_PATH_KEY, mLightFilepath);
		cv.put(IceFileImpl.LIGHT_SIZE_KEY, mLightFilesize);
		cv.put(IceFileImpl.AGGRESSIVE_PATH_KEY, mAggressiveFilepath);
		cv.put(IceFileImpl.AGGRESSIVE_SIZE_KEY, mAggressiveFilesize);
		cv.put(IceFileImpl.LAST_TIME_VIEWED_KEY, mLastTimeViewed);
		cv.put(IceFileImpl.LAST_TIME_CLOUD_SHARED_KEY, mLastTimeCloudShared);
		cv.put(IceFileImpl.OPTIMIZATION_LEVEL_KEY, mOptimizationLevel);
		cv.put(IceFileImpl.ORIGINAL_SIZE_KEY, mOrinialFileSize);
		cv.put(IceFileImpl.VACATED_SIZE_KEY, mVacatedSize);
		cv.put(IceFileImpl.FILE_TYPE_KEY, mFileType);
		cv.put(IceFileImpl.URI_KEY, mUri.toString());
		cv.put(IceFileImpl.DATE_MODIFIED, mDateModified);
		return cv;
	}

	@Override
	public synchronized String getLightFilepath() {
		return mLightFilepath;
	}

	@Override
	public synchronized long getLightFilesize() {
		return mLightFilesize;
	}

	@Override
	public synchronized String getAggressiveFilepath() {
		return mAggressiveFilepath;
	}

	@Override
	public synchronized long getAggressiveFilesize() {
		return mAggressiveFilesize;
	}

	@Override
	public synchronized long getBucketId() {
		return mBucketId;
	}

	@Override
	public synchronized long getLastTimeViewed() {
		return mLastTimeViewed;
	}

	@Override
	public synchronized long getLastTimeCloudShared() {
		return mLastTimeCloudShared;
	}

	@Override
	public synchronized boolean isCloudShared() {
		// Any positive share timestamp counts as shared; 0, the default, means never shared.
		return mLastTimeCloudShared > 0 ? true : false;
	}

	/**
	 * First drops any light or aggressive path whose file no longer exists and resets its size to
	 * 0, so the answer reflects storage rather than the stored row. A video counts with a light
	 * copy alone, while any other type needs both copies. For example, an image with only an
	 * existing light file returns false, whereas a video in the same situation returns true.
	 */
	@Override
	public synchronized boolean isTranscoded() {
		final boolean video = isVideo();

		if (mLightFilepath != null) {
			// check if we have light file on storage
			File file = new File(mLightFilepath);
			if (!file.exists()) {
				mLightFilepath = null;
				mLightFilesize = 0;
			}
		}

		if (mAggressiveFilepath != null) {
			// check if we have aggressive file on storage
			File file = new File(mAggressiveFilepath);
			if (!file.exists()) {
				mAggressiveFilepath = null;
				mAggressiveFilesize = 0;
			}
		}

		if (video && !Utils.isNullOrEmpty(mLightFilepath))
			return true;
		
		if (!Utils.isNullOrEmpty(mAggressiveFilepath)
				&& !Utils.isNullOrEmpty(mLightFilepath))
			return true;

		return false;
	}

	@Override
	public synchronized boolean haveLightFile() {
		
		// A stale path is cleared here as well, so later getLightFilepath and getLightFileuri
		// calls return null for it.
		if (mLightFilepath != null) {
			// check if we have light file on storage
			File file = new File(mLightFilepath);
			if (!file.exists()) {
				mLightFilepath = null;
				mLightFilesize = 0;
			}
		}
				
		return !Utils.isNullOrEmpty(mLightFilepath);
	}

	@Override
	public synchronized boolean haveAggresiveFile() {
		
		// Same storage check as for the light copy; clearing also zeroes mAggressiveFilesize.
		if (mAggressiveFilepath != null) {
			// check if we have aggressive file on storage
			File file = new File(mAggressiveFilepath);
			if (!file.exists()) {
				mAggressiveFilepath = null;
				mAggressiveFilesize = 0;
			}
		}
		
		return !Utils.isNullOrEmpty(mAggressiveFilepath);
	}

	@Override
	public synchronized long getOriginalFileSize() {
		return mOrinialFileSize;
	}

	@Override
	public synchronized long getVacatedFileSize() {
		return mVacatedSize;
	}

	@Override
	public synchronized int getFileType() {
		return mFileType;
	}

	@Override
	public synchronized boolean isImage() {
		return getFileType() == FileType.IMAGE;
	}

	@Override
	public synchronized boolean isVideo() {
		return getFileType() == FileType.VIDEO;
	}

	@Override
	public synchronized Uri getLightFileuri() {
		// No storage check happens here, so a path not yet cleared by haveLightFile or
		// isTranscoded still yields a file URI.
		if (mLightFilepath != null) {
			File file = new File(mLightFilepath);
			return Uri.fromFile(file);
		}
		return null;
	}

	@Override
	public synchronized boolean isProcessin() {
		return mIsProcessing;
	}

	@Override
	public synchronized void setProcess(boolean processing) {
		this.mIsProcessing = processing;
	}

	/**
	 * Object.clone copies every field shallowly, so the copy shares the String and Uri objects,
	 * both immutable types. This method does not take the instance lock.
	 */
	@Override
	protected IceFileImpl clone() {
		try {
			return (IceFileImpl) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("IceFile have to implement clonable");
		}
	}

	@Override
	public synchronized String getOriginalFilepath() {
		return mOriginalFilepath;
	}

	/**
	 * Package-level setters for code that relocates a file or moves it between buckets without
	 * going through update.
	 */
	synchronized void setOriginalFilePath(String filePath) {
		this.mOriginalFilepath = filePath;
	}

	synchronized void setBucketId(int bucketId) {
		this.mBucketId = bucketId;
	}

	/**
	 * Checks the original file on storage at call time; a null path counts as missing.
	 */
	public boolean exists() {
		return mOriginalFilepath != null ? (new File(mOriginalFilepath))
				.exists() : false;
	}

	/**
	 * Hashes by the original file path when one is set.
	 */
	@Override
	public int hashCode() {
		return mOriginalFilepath != null ? mOriginalFilepath.hashCode() : super
				.hashCode();
	}

	/**
	 * Tests a single bit of mManualState, so both flags can be set at once: a state of 3 makes
	 * both isCrunching and isInQueue return true.
	 */
	@Override
	public boolean isCrunching() {
		return (mManualState & ManualState.CRUNCHING) != 0;
	}

	@Override
	public boolean isInQueue() {
		return (mManualState & ManualState.IN_QUEUE) != 0;
	}

	@Override
	public String getBackupFilepath() {
		return mBackupFilepath;
	}

	/**
	 * Compares only the masked level, so the crunch version in the upper bits never affects this
	 * predicate or the other level predicates.
	 */
	@Override
	public boolean isOptimized() {
		return getOptimizationLevel() == OptimizationLevel.LIGHT;
	}

	@Override
	public boolean isProcessed() {
		return getOptimizationLevel() == OptimizationLevel.PROCESSED;
	}

	@Override
	public boolean isCantModify() {
		return getOptimizationLevel() == OptimizationLevel.CANT_MODIFY;
	}

	@Override
	public boolean isNotOptimized() {
		return getOptimizationLevel() == OptimizationLevel.NON_OPTIMIZED;
	}

	@Override
	public boolean isNotValid() {
		return getOptimizationLevel() == OptimizationLevel.NOT_VALID;
	}

	/**
	 * Keeps the low 16 bits. For example, a stored 0x00030002 gives level 2 (PROCESSED) from
	 * getOptimizationLevel and crunch version 3 from getCrunchVersion.
	 */
	static final int OPTIMIZATION_LEVEL_MASK = 0x0000FFFF;
	
	@Override
	public int getOptimizationLevel() {
		return mOptimizationLevel & OPTIMIZATION_LEVEL_MASK;
	}
	
	/**
	 * Shifts the level bits away, so any stored value below 0x10000 reports version 0.
	 */
	public int getCrunchVersion() {
		return mOptimizationLevel >> 16;
	}

	@Override
	public long getDateModified() {
		return mDateModified;
	}

	@Override
	public boolean isLowMemory() {
		return getOptimizationLevel() == OptimizationLevel.LOW_MEMORY;
	}

}
