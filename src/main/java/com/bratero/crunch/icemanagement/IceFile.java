package com.bratero.crunch.icemanagement;

import android.content.ContentValues;
import android.net.Uri;

public interface IceFile {
	
	/**
	 * Do not reorder state. These values are bit flags that can be
	 * combined with AND and OR.
	 */
	public interface ManualState {
		/**
		 * NON means no flag is set. A value of 3 means the file is both crunching and in the
		 * queue, so test each flag with AND rather than comparing for equality.
		 */
		public static final int NON = 0;
		public static final int CRUNCHING = 1;
		public static final int IN_QUEUE = 2;
	}
	
	/**
	 * Unlike ManualState, these are distinct codes, not bit flags. NOT_VALID (5) has the same bits
	 * as LIGHT | CANT_MODIFY, so compare them with equality.
	 */
	public interface OptimizationLevel {
		public static final int NON_OPTIMIZED = 0;
		public static final int LIGHT = 1;
		public static final int PROCESSED = 2;
		public static final int CANT_MODIFY = 4;
		public static final int NOT_VALID = 5;
		public static final int LOW_MEMORY = 6;
	}

	/**
	 * Bucket ids are stored as int in the implementation, so getBucketId never returns a value
	 * outside the int range.
	 */
	public Uri getUri();

	public ContentValues toContentValues();

	public String getOriginalFilepath();
	
	/**
	 * Return null if no optimized file exist
	 */
	public String getLightFilepath();

	public long getLightFilesize();

	/**
	 * Return null if no optimized file exist
	 */
	public String getAggressiveFilepath();

	public long getAggressiveFilesize();

	public long getBucketId();

	public long getLastTimeViewed();

	public long getLastTimeCloudShared();

	public boolean isCloudShared();

	/**
	 *  @return true if this video file has a {@link #getLightFilepath() Light image} path,
	 *  or if this file has both an {@link #getAggressiveFilepath() Aggressive image} path
	 *  and a {@link #getLightFilepath() Light image} path
	 */
	public boolean isTranscoded();

	/**
	 * @return true if this file have {@link #getLightFilepath() Light image} path 
	 */
	public boolean haveLightFile();

	/**
	 * @return true if this file have {@link #getAggressiveFilepath() Aggressive image} path 
	 */
	public boolean haveAggresiveFile();

	public long getOriginalFileSize();

	public long getVacatedFileSize();

	public int getFileType();
	
	public boolean isImage();
	
	public boolean isVideo();

	/**
	 * @return {@link Uri} pointing to {@link #getLightFilepath() Light file} or null if no light image exist
	 */
	public Uri getLightFileuri();

	public boolean isProcessin();

	public void setProcess(boolean process);

	public interface FileType {
		public static final int IMAGE = 1;
		public static final int VIDEO = 2;
	}
	
	/**
	 * @return true if the {@link ManualState#CRUNCHING} flag is set
	 */
	public boolean isCrunching();
	
	public boolean isInQueue();

	public String getBackupFilepath();
	
	/**
	 * @return {@link OptimizationLevel#LIGHT}
	 * {@link OptimizationLevel#PROCESSED}
	 * {@link OptimizationLevel#CANT_MODIFY}
	 * {@link OptimizationLevel#LOW_MEMORY}
	 * {@link OptimizationLevel#NOT_VALID}
	 * {@link OptimizationLevel#NON_OPTIMIZED}
	 */
	public int getOptimizationLevel();
	/**
	 * True only for LIGHT. PROCESSED and the other levels each have their own predicate.
	 */
	public boolean isOptimized();
	public boolean isProcessed();
	public boolean isCantModify();
	public boolean isNotOptimized();
	public boolean isNotValid();
	public boolean isLowMemory();

	public long getDateModified();

}
