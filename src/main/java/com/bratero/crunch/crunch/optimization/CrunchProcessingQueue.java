/*
 * Contract for a queue that decides whether an IceFile needs processing, runs it, and reports
 * results through TaskCompletedListener.
 */
package com.bratero.crunch.crunch.optimization;

import com.bratero.crunch.icemanagement.IceFile;

public interface CrunchProcessingQueue {
	boolean isEmpty();
	boolean isProcessingNeeded(IceFile iceFile);
	void process(IceFile iceFile);
	void enable(boolean enabled);
	boolean isEnabled();
	void onDestroy(); 
	public void cancelAll();
	public interface TaskCompletedListener {
		void onCompleted(IceFile iceFile, long fileSize, int resultCode);
		void onFail(IceFile iceFile, int failCode);
	}
}
