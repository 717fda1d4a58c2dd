/*
 * Error passed to the picker view: cause, message and numeric code, built by a presenter converter
 * and kept for re-showing on attach.
 */
package com.bratero.crunch.crunchuploadclients;

public class UILoadingError {
	private final Exception  mEx;
	private final String mMessage;
	private final int mErrorCode;
	
	public UILoadingError(Exception ex, String message, int errorCode) {
		mEx = ex;
		mMessage = message;
		mErrorCode = errorCode;
	}
	
	public Exception getEx() {
		return mEx;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}		
}
