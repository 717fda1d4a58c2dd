/*
 * Controls a background BackupThread from two pause sources, a user pause and a network pause,
 * plus an enabled switch. The thread is created and started when backup is enabled or on first
 * need, and is told to pause or resume as the flags change. A backup-failed message is sent only
 * when data is waiting, the user has not paused, the network is missing and backup is enabled.
 * Upload success, a user pause or disabling removes the pending messages.
 */
package com.bratero.crunch.crunch.optimization;

import android.content.Context;

import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunchuploadclients.ShareClientManager;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.crunch.messaging.MessagingBroadcastReceiver;
import com.bratero.happ.jiffy.Jiffy;

public class BackupQueue implements  BackupThread.BackupListener {
	static Logger logger = Logger.getLogger(BackupQueue.class.getSimpleName());

	/**
	 * Both pause flags start true and backup starts disabled, so nothing runs until enable(true),
	 * resume() and apearsNetwork() have all been called.
	 */
	private volatile boolean isPaused = true;
	private volatile boolean isPausedByNetwork = true;
	private volatile boolean isEnabled = false;
	private boolean mUseProxy = false;
	private volatile boolean mCanSendFailedIntent = false;

	private ShareClientManager mShareClientManager;
	private BackupThread mBackupThread;
	private Context mContext;
	private IceManager mIceManager;
	private Jiffy mJiffy;

	public BackupQueue(Context context, IceManager iceManager,
					   ShareClientManager shareClientManager) {
		mShareClientManager = shareClientManager;
		mContext = context;
		mIceManager = iceManager;
		mJiffy = Jiffy.getInstance();
	}

	public void setUseProxy(boolean useProxy) {
		mUseProxy = useProxy;
		logger.debug("Use proxy: "+useProxy);
		if (isEnabled) {
			getBackupThread().setUseProxy(mUseProxy);
		}
	}

	public void noNetwork() {
		isPausedByNetwork = true;
		sendBackupFailedInentIfNeeded();
		if (isEnabled) {
			getBackupThread().pauseBackup();
		}
	}

	public void pause() {
		logger.debug("pause");
		isPaused = true;
		if (isEnabled) {
			getBackupThread().pauseBackup();
			removeFailedIntents();
		}
	}

	public boolean isPaused() {
		// True while either source pauses. For example, after resume() with no network it stays
		// true until apearsNetwork() clears the network flag.
		return isPaused || isPausedByNetwork;
	}

	public void apearsNetwork() {
		isPausedByNetwork = false;
		if (isEnabled && !isPaused()) {
			getBackupThread().resumeBackup();
		}
	}

	public void resume() {
		logger.debug("resume");
		isPaused = false;
		sendBackupFailedInentIfNeeded();
		if (isEnabled && !isPaused()) {
			getBackupThread().resumeBackup();
		}
	}

	private BackupThread getBackupThread() {
		if (mBackupThread == null) {
			// The new thread starts in the current combined pause state and with the current proxy
			// setting.
			mBackupThread = new BackupThread(mContext, mIceManager, mShareClientManager, mJiffy, isPaused(), mUseProxy, this);
			mBackupThread.start();
		}
		return mBackupThread;
	}

	public void enable(boolean isEnabled) {
		this.isEnabled = isEnabled;
		if (!this.isEnabled) {
			if (mBackupThread != null) {
				mBackupThread.onDestory();
				mBackupThread.interrupt();
				mBackupThread = null;
			}
			removeFailedIntents();
		} else {
			mBackupThread = new BackupThread(mContext, mIceManager, mShareClientManager, mJiffy, isPaused(), mUseProxy, this);
			mBackupThread.start();
		}
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void onDestroy() {
		if (mBackupThread != null) {
			mBackupThread.onDestory();
		}
	}

	@Override
	public synchronized void onDataLoaded(boolean haveData) {
		// Called through the listener passed to the thread. The flag is cleared again once a
		// failed message is sent, so each data load allows at most one message.
		mCanSendFailedIntent = haveData;
		sendBackupFailedInentIfNeeded();
	}

	private synchronized void sendBackupFailedInentIfNeeded() {
		// Example: data is loaded, resume() is called and the network is still missing. The
		// message goes out once, and backup is not resumed.
		if (mCanSendFailedIntent && !isPaused && isPausedByNetwork && isEnabled) {
			logger.debug("sending backup failed intent");
			MessagingBroadcastReceiver.sendBackupFailedIntent(mContext);
			mCanSendFailedIntent = false;
		}
	}

	@Override
	public void  onSkipIceFile() {
		logger.debug("can not upload ice file several times, because of internet problems");
		MessagingBroadcastReceiver.sendCanNotUploadSeveralTimesIntent(mContext);
	}

	@Override
	public void onSuccess() {
		removeFailedIntents();
	}

	public void removeFailedIntents() {
		MessagingBroadcastReceiver.removeBackupFailedIntent(mContext);
		MessagingBroadcastReceiver.removeCanNotUploadSeveralTimesIntent(mContext);
	}
}
