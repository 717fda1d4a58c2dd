/*
 * Watches the device's MediaStore images and videos and keeps an IceManager record for each
 * eligible file, then reports files to an ItemsConsumer. Monitoring runs on a low-priority
 * background HandlerThread: a first full scan is posted once the IceManager has loaded, and a
 * ContentObserver starts a rescan on each media or SAF-permission change. When StorageManager
 * reports low memory, the observer is unregistered, a low-memory notification is sent and the
 * memory check repeats every 60 seconds until scanning can resume. Consumer callbacks are sent
 * through a Handler on the thread that built this object.
 */
package com.bratero.crunch.crunch.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.bratero.crunch.app.ImgUtils;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.storage.SafManager;
import com.bratero.crunch.crunch.storage.StorageManager;
import com.bratero.crunch.icedb.IceContentProvider;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.crunch.messaging.MessagingBroadcastReceiver;
import com.bratero.happ.jiffy.Jiffy;

import java.io.File;

public class CrunchGalleryObserver {
	/**
	 * Only the object's own logger; errors in scanning are logged here and also sent to
	 * Crashlytics.
	 */
	Logger logger = Logger.getLogger(CrunchGalleryObserver.class);

	private static final int MSG_CONSUME = 1;
	private static final int MSG_START = 3;
	private static final int MSG_FINISH = 4;
	private static final long CHECK_MEMORY_DELAY = 60000;
	/**
	 * Page size for MediaStore queries; a table with at least this many rows is read in pages of
	 * this many rows.
	 */
	private static final int MAX_CURSOR_SIZE = 3000;

	private static final String[] VIDEO_PROJECTION = { "_id", "datetaken", "_size", "bucket_display_name", "_data", "bucket_id" };
	private static final String[] IMAGE_PROJECTION = { "_id", "datetaken", "_size", "bucket_display_name", "_data", "bucket_id", "height", "width" };

	private IceManager mIceManager;

	/**
	 * Volatile because setMonitoring writes it on the caller's thread while scans on the worker
	 * thread read it between rows to stop early.
	 */
	private volatile boolean mMonitoringEnabled = false;
	/**
	 * Guarded by synchronizing on mObserver so registering and unregistering the observer stay
	 * paired.
	 */
	private boolean mIsConetentObserverRegistered = false;

	private ItemsConsumer mConsumer;
	private MemoryListener mMemoryListener;

	private Context mContext;

	private StorageManager mStorageManager;

	private SafManager mSafManager;

    private Handler mStartHandler;

	private HandlerThread mHandlerThread;

	private Handler mUpdateHandler;

    private MyContentObserver mObserver;

	private Runnable mMonitorMemoryRunnable = new Runnable() {		
		@Override
		public void run() {
			monitore();
		}
	};

	public CrunchGalleryObserver(Context ctx, final ItemsConsumer consumer, MemoryListener listener) {
		mIceManager = IceManager.from(ctx);

		mContext = ctx;
		mStorageManager = StorageManager.from(ctx);
        mSafManager = SafManager.from(ctx);

		mConsumer = consumer;

		// The no-argument Handler binds to the Looper of the constructing thread, so the
		// constructor must run on a thread with a Looper, and every consumer callback is delivered
		// there rather than on the scan thread.
		mStartHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
				if (msg.what == MSG_CONSUME)
					mConsumer.onConsume((IceFile) msg.obj);
				else if (msg.what == MSG_START)
					mConsumer.onStart();
				else if (msg.what == MSG_FINISH)
					mConsumer.onFinish();
            };
        };

		mHandlerThread = new HandlerThread("CrunchNewFilesEnumerator");
		mHandlerThread.setPriority(Thread.MIN_PRIORITY);
		mHandlerThread.start();

		// All scans, observer callbacks and delayed memory checks run on this one thread, so they
		// never overlap.
		mUpdateHandler = new Handler(mHandlerThread.getLooper());
		mObserver = new MyContentObserver(mUpdateHandler);
		mMemoryListener = listener;
	}

	/**
	 * Acts only on a change of state; calling it twice with the same value does nothing the second
	 * time.
	 */
	public void setMonitoring(boolean enabled) {
		if (enabled != mMonitoringEnabled)
			mMonitoringEnabled = enabled;
		else 
			return;

		if (mMonitoringEnabled) {
			if (!mStorageManager.isLowMemory()) {
				monitoreMedia();
			} else {
				mMemoryListener.onMemoryChanged(true);
				monitoreMemory(); 
			}
		} else {
			disableMonitoring();
		}
	}

	/**
	 * Re-run every CHECK_MEMORY_DELAY ms while memory is low; once memory is sufficient it
	 * switches back to media monitoring, otherwise it schedules the next check.
	 */
	private void monitore() {
		if (mMonitoringEnabled) {
			if (!mStorageManager.isLowMemory()) {
				monitoreMedia();
			} else {
				monitoreMemory(); 
			}
		} else {
			disableMonitoring(); 
		}
	}

	private void monitoreMedia() {
		mMemoryListener.onMemoryChanged(false);

		removeLowMemoryIntent();	

		mUpdateHandler.post(new Runnable() {
			@Override
			public void run() {
				// Blocks the worker thread until the IceManager has loaded, so the first scan
				// compares against loaded records.
				mIceManager.waitUntillNotLoaded();
				process();
			}
		});

		synchronized (mObserver) {
			mIsConetentObserverRegistered = true;
			// notifyForDescendants is true, so a change to any single item under these URIs also
			// calls onChange.
			mContext.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mObserver);
			mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mObserver);
			mContext.getContentResolver().registerContentObserver(IceContentProvider.SAF_PERMISSION_CONTENT_URI, true, mObserver);
		}
	}

	private static final String[] excludedPaths = {
			"cloudagent/cache",
			"/Android/data/"
	};
	/**
	 * Returns true for an empty or null path, for any path containing one of excludedPaths as a
	 * substring, or for any path StorageManager filters.
	 */
	private static boolean isFolderExcluded(String filepath) {

		if (TextUtils.isEmpty(filepath))
			return true;

		for (String excluded : excludedPaths) {
			if (filepath.contains(excluded))
				return true;
		}

		if (StorageManager.isFiltered(filepath))
			return true;

		return false;

	}

	/**
	 * Stops media observation during low memory; the delayed runnable later calls monitore to
	 * decide whether to resume.
	 */
	private void monitoreMemory() {
		sendLowMemoryIntent();

		mMemoryListener.onMemoryChanged(true);

		synchronized (mObserver) {
			if (mIsConetentObserverRegistered) {
				mIsConetentObserverRegistered = false;
				mContext.getContentResolver().unregisterContentObserver(mObserver);
			}
		}

		mUpdateHandler.postDelayed(mMonitorMemoryRunnable, CHECK_MEMORY_DELAY);
	}

	private void disableMonitoring() {
		synchronized (mObserver) {
			if (mIsConetentObserverRegistered) {
				mIsConetentObserverRegistered = false;
				mContext.getContentResolver().unregisterContentObserver(mObserver);
			}
		}

		// Drops every pending task on the worker thread, including a queued scan and any delayed
		// memory check.
		mUpdateHandler.removeCallbacksAndMessages(null);
		removeLowMemoryIntent();
	}

	private void process() {
		if (mMonitoringEnabled) {
			if (mStorageManager.isLowMemory()) {				
				onLowMemory();
			} else {
				// MSG_START and MSG_FINISH bracket every scan, and FINISH is still sent when
				// processUnsafe throws or returns early.
				Message msg = mStartHandler.obtainMessage(MSG_START);
				mStartHandler.sendMessage(msg);

				try {
					processUnsafe();
				} catch (Exception ex) {
					logger.error("process: error " + ex);
					Crashlytics.logException(ex);
				}

				msg = mStartHandler.obtainMessage(MSG_FINISH);
				mStartHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Counts rows matching the filter with a count(*) projection; returns 0 when the query fails
	 * or yields no cursor, so no pages are read.
	 */
	private int getSize(String where, String[] whereArgs, Uri contentUri){
		int size = 0;
		Cursor sizeCursor = null;
		try {
			sizeCursor = mContext.getContentResolver().query(
					contentUri,
					new String[]{"count(*)"}, where, whereArgs, null);
			if (sizeCursor != null && sizeCursor.moveToNext()){
				size = sizeCursor.getInt(0);

			}

			if (sizeCursor != null) {
				sizeCursor.close();
			}

		}catch (Exception ex){
			logger.error("Cant get size " + ex.toString());
			Crashlytics.logException(ex);
		}
		return size;
	}

	/**
	 * Images are scanned first, then videos. Paging example: 7500 matching images gives queries
	 * with limit "0,3000", "3000,3000" and "6000,3000"; 2999 images gives one query without a
	 * limit.
	 */
	private void processUnsafe() {
		// Process photos
		Cursor imageCursor = null;
		boolean isSingleCursorMode;
		int size;
		size = getSize("bucket_display_name != ?", new String[] {".IJP"}, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		isSingleCursorMode = size < MAX_CURSOR_SIZE;
		for (int curRow = 0; curRow < size; curRow += MAX_CURSOR_SIZE) {
			try {
				Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				if (!isSingleCursorMode) {
					queryUri = queryUri.buildUpon().appendQueryParameter("limit", curRow + "," + MAX_CURSOR_SIZE).build();
				}
				imageCursor = mContext.getContentResolver().query(
						queryUri,
						IMAGE_PROJECTION, "bucket_display_name != ?",
						new String[] {".IJP"},
						"datetaken DESC, _id DESC");
			} catch (Exception ex) {
				logger.error("Exception during query images= " + ex);
				// A failed image query ends the whole scan, videos included.
				return;
			}
			if (imageCursor != null) {
				try {
					while (imageCursor.moveToNext()) {
						if (!mMonitoringEnabled)
							return;

						// Checked per row so a scan stops as soon as storage runs low.
						if (mStorageManager.isLowMemory()) {
							onLowMemory();
							return;
						}

						processImageRow(imageCursor);
					}
				} finally {
					imageCursor.close();
				}
			} else {
				logger.error("process: Image cursor in null");
			}
		}

		// Process videos
		Cursor videoCursor = null;
		size = getSize("bucket_display_name != ?", new String[] {".Video"}, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		isSingleCursorMode = size < MAX_CURSOR_SIZE;
		for (int curRow = 0; curRow < size; curRow += MAX_CURSOR_SIZE) {
			try {
				Uri queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				if (!isSingleCursorMode) {
					queryUri = queryUri.buildUpon().appendQueryParameter("limit", curRow + "," + MAX_CURSOR_SIZE).build();
				}
				videoCursor = mContext.getContentResolver().query(
						queryUri,
						VIDEO_PROJECTION, "bucket_display_name != ?",
						new String[] {".Video"},
						"datetaken DESC, _id DESC");
			} catch (Exception ex) {
				logger.error("Exception during query = " + ex);
				// Unlike the image query, a failure here only leaves the video page loop.
				break;
			}
			if (videoCursor != null) {
				try {
					while (videoCursor.moveToNext()) {
						if (!mMonitoringEnabled)
							return;

						if (mStorageManager.isLowMemory()) {
							onLowMemory();
							return;
						}

						processVideoRow(videoCursor);
					}
				} finally {
					videoCursor.close();
				}
			} else {
				logger.error("process: Video cursor in null");
			}
		}
	}

	private void onLowMemory() {
		// Removes any pending memory check first so that only one delayed check is queued after
		// monitoreMemory posts a new one.
		mUpdateHandler.removeCallbacks(mMonitorMemoryRunnable);
		monitoreMemory();
	}

	private void processImageRow(Cursor imageCursor) {
		String buckedId = imageCursor.getString(imageCursor.getColumnIndex("bucket_display_name"));
		if (ImgUtils.isFolderExcluded(buckedId) || "awaiting backup".equals(buckedId))
			return;

		String filepath = imageCursor.getString(imageCursor.getColumnIndex("_data"));

		// Check if need to process given file
		if (filepath == null || isFolderExcluded(filepath))
			return;

		IceFile iceFile = mIceManager.getIceFile(filepath);
        File file = new File(filepath);
        // File.lastModified returns 0 when the file is missing, which never exceeds a stored date,
        // so such a file is not updated.
        long dateModified = file.lastModified();
        long fileSize = imageCursor.getLong(imageCursor.getColumnIndex("_size"));
        // Falls back to the on-disk length when MediaStore reports no size.
        if (fileSize == 0)
			fileSize = file.length();

		if (iceFile == null || iceFile.getDateModified() < dateModified) {
			int w = imageCursor.getInt(imageCursor.getColumnIndex("width"));
			int h = imageCursor.getInt(imageCursor.getColumnIndex("height"));
			// When MediaStore has no dimensions, only the image header is decoded
			// (inJustDecodeBounds) to read width and height without allocating pixels.
			if (w == 0 || h == 0) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filepath, opts);
				h = opts.outHeight;
				w = opts.outWidth;			
			}

			if (iceFile == null) {
				int bucketId = imageCursor.getInt(imageCursor.getColumnIndex("bucket_id"));
                int imgId = imageCursor.getInt(imageCursor.getColumnIndex("_id"));

                Uri uri = getImageContentUri(imgId);

				int optimizationReason = IceFile.OptimizationLevel.NON_OPTIMIZED;
				// A new record's level is chosen in order: not writable directly or through SAF
				// first, then an invalid extension, then the resolution check.
				boolean canWrite = mStorageManager.canWrite(filepath) || mSafManager.canWriteUsingSaf(filepath);
				if (!canWrite) {
					optimizationReason = IceFile.OptimizationLevel.CANT_MODIFY;
				} else if (!Jiffy.isValidImageExtension(filepath)) {
					optimizationReason = IceFile.OptimizationLevel.NOT_VALID;
				} else if (!Jiffy.isValidResolution(w, h)) {
					optimizationReason = 2;
				}

                iceFile = mIceManager.createIceFile(filepath, uri, bucketId, dateModified, fileSize, optimizationReason, IceFile.FileType.IMAGE);
			} else if (iceFile.getDateModified() < dateModified) { 
				boolean canBeOptimized = Jiffy.isValidResolution(w, h)
						&& (mStorageManager.canWrite(filepath) || mSafManager.canWriteUsingSaf(filepath))
						&& Jiffy.isValidImageExtension(filepath);

				// A changed file that passes all checks is reset to NON_OPTIMIZED; otherwise it
				// keeps its stored level.
				int optimizationReason = canBeOptimized ? IceFile.OptimizationLevel.NON_OPTIMIZED : iceFile.getOptimizationLevel();
				if (w == 0 || h == 0) {
					logger.warn("Observer : update modification date, but for file " + iceFile + " " + w + " X " + h);
				}
				
				long originalFileSize = fileSize;
				// For a LIGHT-optimized file the stored original size is kept instead of the
				// current, possibly smaller, size.
				if (iceFile.getOptimizationLevel() == IceFile.OptimizationLevel.LIGHT)
					originalFileSize = iceFile.getOriginalFileSize();

                mIceManager.updateModifyDate(filepath, dateModified, originalFileSize, optimizationReason);

			}
		}

		// checkConsumption runs on the worker thread; only onConsume is passed to the consumer's
		// thread.
		if (iceFile != null && mConsumer.checkConsumption(iceFile)) {
			mStartHandler.obtainMessage(MSG_CONSUME, iceFile).sendToTarget();
		}
	}

	private void processVideoRow(Cursor videoCursor) {
		String buckedId = videoCursor.getString(videoCursor.getColumnIndex("bucket_display_name"));
		if (ImgUtils.isFolderExcluded(buckedId) || "awaiting backup".equals(buckedId))
			return;

		String filepath = videoCursor.getString(videoCursor.getColumnIndex("_data"));

		if (filepath == null || isFolderExcluded(filepath))
			return;

		IceFile iceFile = mIceManager.getIceFile(filepath);
		File file = new File(filepath);
		long dateModified = file.lastModified();
        long fileSize = videoCursor.getLong(videoCursor.getColumnIndex("_size"));
        if (fileSize == 0)
            fileSize = file.length();

		// Videos have no resolution check; only write access and extension decide the level of a
		// new record.
		if (iceFile == null) {
			int bucketId = videoCursor.getInt(videoCursor.getColumnIndex("bucket_id"));
            int vidId = videoCursor.getInt(videoCursor.getColumnIndex("_id"));

            Uri uri = getVideoContentUri(vidId);

			int optimizationReason = IceFile.OptimizationLevel.NON_OPTIMIZED;
			boolean canWrite = mStorageManager.canWrite(filepath) || mSafManager.canWriteUsingSaf(filepath);
			if (!canWrite) {
				optimizationReason = IceFile.OptimizationLevel.CANT_MODIFY;
			}
			// A wrong extension takes precedence over missing write access
			if (!Jiffy.isValidVideoExtension(filepath)) {
				optimizationReason = IceFile.OptimizationLevel.NOT_VALID;
			}

            iceFile = mIceManager.createIceFile(filepath, uri, bucketId, dateModified, fileSize, optimizationReason, IceFile.FileType.VIDEO);
		} else {
			if (iceFile.getDateModified() < dateModified) { 
				boolean canWrite = mStorageManager.canWrite(filepath) || mSafManager.canWriteUsingSaf(filepath);
				boolean canBeOptimized = canWrite && Jiffy.isValidVideoExtension(filepath);

                int optimizationReason = canBeOptimized ? IceFile.OptimizationLevel.NON_OPTIMIZED : iceFile.getOptimizationLevel();

                long originalFileSize = fileSize;
				if (iceFile.getOptimizationLevel() == IceFile.OptimizationLevel.LIGHT)
					originalFileSize = iceFile.getOriginalFileSize();
                mIceManager.updateModifyDate(filepath, dateModified, originalFileSize, optimizationReason);
			}
		}

		if (iceFile != null && mConsumer.checkConsumption(iceFile)) {
			mStartHandler.obtainMessage(MSG_CONSUME, iceFile).sendToTarget();
		}
	}


    /**
     * For id 42 this returns the external video URI with "/42" appended.
     */
    public Uri getVideoContentUri(int id) {
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        return uri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    public Uri getImageContentUri(int id) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return uri.buildUpon().appendPath(String.valueOf(id)).build();
    }



    private void sendLowMemoryIntent() {
		MessagingBroadcastReceiver.sendLowMemoryIntent(
				mContext, mStorageManager.getMemoryNeeded(), false);
	}

	private void removeLowMemoryIntent() {
		MessagingBroadcastReceiver.removelowMemoryIntent(mContext);
	}

	private class MyContentObserver extends ContentObserver {

		public MyContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Changes arriving before the IceManager has loaded are ignored; the initial posted
			// scan covers them.
			if (mIceManager.isLoaded())
				process();
		}

	}

	public static interface MemoryListener {
		void onMemoryChanged(boolean lowMemory);
	}

	public static interface ItemsConsumer {
		void onStart();
		void onFinish();
		boolean checkConsumption(IceFile file);
		void onConsume(IceFile file);
	}

}
