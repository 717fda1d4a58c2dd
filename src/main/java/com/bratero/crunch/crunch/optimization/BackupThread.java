/*
 * Uploads backup copies of files to the Flickr share service one at a time on a background thread.
 * loadData reads the backup table into an in-memory queue and blocks on mDataLock while that queue
 * is empty, until a content change or resumeBackup wakes it. Each run pass then hands one queued
 * item to backup, which blocks on mPauseLock while paused and retries with growing delays. A
 * success removes the table row, the file and its media store entry, and records a cloud share
 * action. disable interrupts the thread and stops watching the table.
 */
package com.bratero.crunch.crunch.optimization;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunchuploadclients.CrunchShareClient;
import com.bratero.crunch.crunchuploadclients.ShareClientManager;
import com.bratero.crunch.iceactions.CloudShareAction;
import com.bratero.crunch.icedb.IceBackupTable;
import com.bratero.crunch.icedb.IceContentProvider;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.happ.jiffy.Jiffy;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

public class BackupThread extends Thread {
	static Logger logger = Logger.getLogger("BackupThread");
	private final int ATEMPTS = 5;
	/**
	 * The first attempt runs at once and each later one sleeps first: 15, 30, 60, then 120
	 * seconds, 225 seconds in all, unless a pause resets the delay.
	 */
	private final long SLEEP_TIME = 15 * 1000;
	private final ShareClientManager.ShareService BACKUP_SERVICE = ShareClientManager.ShareService.FLICKR;
	private ShareClientManager mShareClientManager;
	
	/**
	 * Only this thread reads or changes the queue; the content observer and the public methods
	 * only set flags and notify.
	 */
	private Queue<IceFileHolder> mQueue = new LinkedList<IceFileHolder>();
	private ContentObserver mContentObserver;
	private BackupListener mDataListener;
	private final Object mDataLock = new Object();
	private final Object mPauseLock = new Object();
	private volatile boolean mIsEmpty = true;
	/**
	 * Starts true, so a started thread loads data but waits in backup until resumeBackup clears
	 * it.
	 */
	private volatile boolean mIsPaused = true;
	private volatile boolean mIsContentDirty = true;

	
	private IceManager mIceManager;
	private Context mContext;
	
	public BackupThread(Context context, IceManager iceManager, ShareClientManager shareClientManager, Jiffy jiffy, boolean isDisabledByUser, boolean useProxy, BackupListener listener) {
		mContentObserver  = new BackupContentObserver();
		mIceManager = iceManager;
		mContext = context;
		mShareClientManager = shareClientManager;
		mDataListener = listener;
		// resumeBackup uses mContext, so the fields must be assigned before this call.
		if (!isDisabledByUser) {
			resumeBackup();
		}
	}

	public void pauseBackup() {
		synchronized(mPauseLock) {
			mIsPaused = true;
		}
	}
	
	public void resumeBackup() {
		// The observer marks the queue dirty whenever the backup table changes, so loadData
		// reloads it.
		mContext.getContentResolver().registerContentObserver(IceBackupTable.CONTENT_URI, true, mContentObserver);
		synchronized(mDataLock) {
			mIsContentDirty = true;
			mDataLock.notify();
		}
		synchronized(mPauseLock) {
			mIsPaused = false;
			mPauseLock.notify();
		}	
	}
	
	public void disable() {
		interrupt();
		mContext.getContentResolver().unregisterContentObserver(mContentObserver);
	}

	
	public void onDestory() {
		disable();
	}
	
	public void setUseProxy(boolean enabled) {
	}
	
	@Override
	public void run() {
		while (!Thread.interrupted()) {
			try {
				loadData();
				backupLoop();
			}
			catch (InterruptedException e) {
				logger.debug("interupted");
				break;
			}
		}
	}
	
	private class BackupContentObserver extends ContentObserver {

		public BackupContentObserver() {
			// With a null handler, onChange runs on a thread other than this one, which is why it
			// only touches flags under mDataLock.
			super(null);
		}
		
		@Override
		public void onChange(boolean selfChange) {
			mDataListener.onDataLoaded(true);
			synchronized(mDataLock) {
				mIsContentDirty = true;
				mDataLock.notify();
			}	
		}
	}
	
	private void loadData() throws InterruptedException {
		while ((mIsContentDirty || mIsEmpty) && !isInterrupted()) {
			if (mIsContentDirty) {
				// Cleared before the query, so a change that arrives during the query sets the
				// flag again and forces another pass.
				mIsContentDirty = false;
				Cursor cursor = null;
				try {
					cursor = mContext.getContentResolver().query(IceContentProvider.ICE_BACKUP_CONTENT_URI, null, null, null,  "failed_counter DESC , time");
					// content changed again while querying: reload
					if (mIsContentDirty) {
						continue;
					}
					mQueue.clear();
					mIsEmpty = true;
					if (cursor != null) {
						while (cursor.moveToNext()) {
							IceFileHolder iceFileHolder = new IceFileHolder(cursor);
							mQueue.add(iceFileHolder);
							mIsEmpty = false;
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		
			// With more than ten items queued, the method returns without checking for further
			// changes, so a pending reload waits until after the next backupLoop.
			if (mQueue.size() > 10) {
				break;
			}
			synchronized(mDataLock) {
				// Both flags are set under this same lock before notify, so checking them here
				// means no wake-up is lost; an interrupt during wait ends run.
				if (mIsEmpty && !mIsContentDirty) {
					mDataLock.wait();
				}
			}
		}
		mDataListener.onDataLoaded(true);
	}
	
	
	private void backupLoop() {
		if (mQueue.isEmpty()) {
			mIsEmpty = true;
			mDataListener.onDataLoaded(false);
			logger.warn("Queue is Empy. Should be in Loading State");
		}
		else {
			if (!isInterrupted()) {
				IceFileHolder currentIceFileHolder = mQueue.poll();
				// Kept in step with the queue, so once the last item is taken, the next loadData
				// pass waits or reloads.
				mIsEmpty = mQueue.isEmpty();
				IceFile currentIceFile = mIceManager.getIceFile(currentIceFileHolder.originalFilePath);
				if (currentIceFile == null) {
					logger.debug("IceFile is null for filepath = " + currentIceFileHolder.originalFilePath);
				}
				try {
					backup(currentIceFileHolder);
				} catch (InterruptedException e) {
					logger.debug("Interupted");
					mQueue.add(currentIceFileHolder);
					mIsEmpty = false;
					// Caught here, the interrupt is cleared; set again, it ends run as disable asks.
					interrupt();
				}
			}
		}
		
	}

	private void backup(IceFileHolder iceFileHolder) throws InterruptedException {
		String backupFilePath = iceFileHolder.backupFilePath;
		long sleepTime = SLEEP_TIME;
		for (int currentAttemp = 0; currentAttemp < ATEMPTS; currentAttemp++) {
			
			while (mIsPaused) {
				synchronized (mPauseLock) {
					// Rechecked under the lock, so a resume sent between the flag test and the wait
					// is not lost.
					if (mIsPaused) {
						mPauseLock.wait();
					}
					// Waking from a pause restarts the backoff at 15 seconds.
					sleepTime = SLEEP_TIME;
				}
			}
			
			if (currentAttemp > 0) {
				logger.debug("sleeping and will try later. for file " + backupFilePath + " Current attemp = " + currentAttemp);
				Thread.sleep(sleepTime);
				sleepTime *= 2;
			}
			
			CrunchShareClient.ErrorType error = mShareClientManager.backup(BACKUP_SERVICE, backupFilePath);
			// A null error means the upload succeeded.
			if (error == null) {
				deleteBackupFile(iceFileHolder);
				logger.debug("BackupCallback.onSuccess: success");
				mDataListener.onSuccess();
				IceFile iceFile = mIceManager.getIceFile(iceFileHolder.originalFilePath);
				if (iceFile != null) {
					long time = System.currentTimeMillis();
					mIceManager.setLastTimeCloudShared(iceFile.getOriginalFilepath(), time);
					mIceManager.addAction(iceFile, new CloudShareAction(time, BACKUP_SERVICE.toString(), iceFile.getOriginalFileSize()));
				}
				return;
			}
			else if (error == CrunchShareClient.ErrorType.FILE_NOT_FOUND) {
				deleteBackupFile(iceFileHolder);
				return;
			}
			else {
				// Clearing and rethrowing the interrupt lets backupLoop requeue the item and end
				// the thread.
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				logger.debug("backup: error during backup " + error);
				switch (error) {
				// Without a break, this case falls through to the retry when exif was already
				// cleared or clearExif returned null; otherwise the stripped copy replaces the old
				// file under the same path, and the method returns with the row still in the
				// table.
				case FLICKR_GENERAL_UPLOAD_EXCEPTION: {
					if (iceFileHolder.isExifCleared == 0) {
						String newFilePath = OptimizationHellper.clearExif(backupFilePath);
						if (newFilePath != null) {
							File oldBackUpFile = new File(backupFilePath);
							oldBackUpFile.delete();
							File newFile = new File(newFilePath);
							newFile.renameTo(oldBackUpFile);
							newFile.getAbsolutePath();
							iceFileHolder.isExifCleared = 1;
							saveIceFileHolder(iceFileHolder);
							return;
						}
					}
				}
				case INTERNET_PROBLEMS:
					break;
				default: {
					// Any other error drops the item from the queue, but its row stays in the
					// table for a later reload.
					return;
				}
				}
			}
		}
		
		// all attempts failed: skip the file for now and retry it later
		mDataListener.onSkipIceFile();
		// The raised failed_counter is saved, and because loading sorts by failed_counter DESC,
		// the file comes first on the next reload.
		increaseAttempt(iceFileHolder);
		mQueue.add(iceFileHolder);
		mIsEmpty = false;
	}

	private void deleteBackupFile(IceFileHolder iceFileHolder) {
		deleteRow(iceFileHolder);
		if (iceFileHolder.backupFilePath != null) {
			File backupFile = new File(iceFileHolder.backupFilePath);
			if (backupFile.exists()) {
				backupFile.delete();
			}
		}
		int rows = 0;
		try {
			// Catching the exception leaves rows at 0, which the check below logs as well.
			rows = mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA +"=?",new String[]{iceFileHolder.backupFilePath});
		} catch (Exception ex) {
			logger.warn(ex.getMessage());
		}
		if (rows != 1) {
			logger.error("deleted " + rows + " from content provider instead of 1 for " + iceFileHolder.backupFilePath);
		}
	}

	private void deleteRow(IceFileHolder iceFileHolder) {
		int rowsDeleted = mContext.getContentResolver().delete(IceContentProvider.ICE_BACKUP_CONTENT_URI, "_id= ?", new String[]{String.valueOf(iceFileHolder.id)});
		if (rowsDeleted != 1) {
			
			IceFile iceFile = mIceManager.getIceFile(iceFileHolder.originalFilePath);
			String errorText = "Deleted : " + rowsDeleted + " for BackupFile = " + iceFileHolder.backupFilePath;
			if (iceFile != null) {
				errorText += " iceFile = " + iceFile;
			}
			else {
				errorText += " originalFile" + iceFileHolder.originalFilePath;
			}
			
			logger.error(errorText);
		}
	}
	
	private void increaseAttempt(IceFileHolder iceFileHolder) {
		iceFileHolder.currentAttemp++;
		saveIceFileHolder(iceFileHolder);
	}

	private void saveIceFileHolder(IceFileHolder iceFileHolder) {
		// The values leave out _id, so the update selects the row by id and never changes it.
		ContentValues cv = iceFileHolder.toContentValues();
		int updatedRows = mContext.getContentResolver().update(IceBackupTable.CONTENT_URI, cv, "_id= ?", new String[]{String.valueOf(iceFileHolder.id)});
		if (updatedRows != 1) {
			IceFile iceFile = mIceManager.getIceFile(iceFileHolder.originalFilePath);
			String errorText = "Deleted : " + updatedRows + " for BackupFile = " + iceFileHolder.backupFilePath;
			if (iceFile != null) {
				errorText += " iceFile = " + iceFile;
			}
			else {
				errorText += " originalFile" + iceFileHolder.originalFilePath;
			}
			
			logger.error(errorText);
		}
	}
	
	public interface BackupListener {
		void onDataLoaded(boolean hasData);
		void onSuccess();
		void onSkipIceFile();
	}
}
