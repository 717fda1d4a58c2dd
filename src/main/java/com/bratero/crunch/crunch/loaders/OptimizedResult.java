/*
 * Serializable holder for photo and video totals: item counts, original sizes and vacated sizes,
 * set and read through plain accessors with no checks.
 */
package com.bratero.crunch.crunch.loaders;

import java.io.Serializable;

public class OptimizedResult implements Serializable {
	/**
	 * Fixed so the serialized form stays readable while fields are unchanged.
	 */
	private static final long serialVersionUID = -1267589632858124564L;
	protected long mPhotoOriginalSize;
	protected int mPhotoCount;

	protected long mVideoOriginalSize;
	protected int mVideoCount;

	/**
	 * Vacated sizes kept separately for photos and videos, alongside their original sizes.
	 */
	protected long mVocatedPhotoSize;
	protected long mVocatedVideoSize;

	public int getPhotoCount() {
		return mPhotoCount;
	}
	public void setPhotoCount(int photoCount) {
		mPhotoCount = photoCount;
	}
	public int getVideoCount() {
		return mVideoCount;
	}
	public void setVideoCount(int videoCount) {
		mVideoCount = videoCount;
	}
	public long getPhotoOriginalSize() {
		return mPhotoOriginalSize;
	}
	public void setPhotoOriginalSize(long photoOriginalSize) {
		mPhotoOriginalSize = photoOriginalSize;
	}
	public long getVideoOriginalSize() {
		return mVideoOriginalSize;
	}
	public void setVideoOriginalSize(long videoOriginalSize) {
		mVideoOriginalSize = videoOriginalSize;
	}
	public long getVacatedPhotoSize() {
		return mVocatedPhotoSize;
	}
	public void setVocatedPhotoSize(long vocatedPhotoSize) {
		mVocatedPhotoSize = vocatedPhotoSize;
	}
	public long getVacatedVideoSize() {
		return mVocatedVideoSize;
	}
	public void setVocatedVideoSize(long vocatedVideoSize) {
		mVocatedVideoSize = vocatedVideoSize;
	}
}
