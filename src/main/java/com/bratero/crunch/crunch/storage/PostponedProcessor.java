package com.bratero.crunch.crunch.storage;

import android.content.Context;
import android.os.Handler;

import com.bratero.crunch.app.GalleryAppImpl;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.icemanagement.IceFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds the files postponed for lack of space (optimization level 6). While a callback and a
 * handler are set and files are waiting, the free space is checked every 10 seconds on that
 * handler; each file that now fits is removed and handed to the callback there.
 */
public class PostponedProcessor {

    private static Logger logger = Logger.getLogger(PostponedProcessor.class);

    private static final long DELAY_TO_RESCAN = 10 * 1000;

    /**
     * Told, on the handler's thread, that a postponed file can be crunched now.
     */
    public interface PostponedCallback {
        void onEnaughtSpaceToProcess(IceFile iceFile);
    }

    private final StorageManager mStorageManager;
    /**
     * Keyed by original path, so a file added twice waits once.
     */
    private final LinkedHashMap<String, IceFile> mPostponedFiles = new LinkedHashMap<>();
    private Handler mHandler;
    private PostponedCallback mCallback;
    private boolean mIsRescanScheduled = false;

    private final Runnable mRescanRunnable = new Runnable() {
        @Override
        public void run() {
            rescan();
        }
    };

    public PostponedProcessor(StorageManager storageManager) {
        mStorageManager = storageManager;
    }

    public static PostponedProcessor from(Context context) {
        return ((GalleryAppImpl) context.getApplicationContext()).getPostponedProcessor();
    }

    public synchronized void add(IceFile iceFile) {
        mPostponedFiles.put(iceFile.getOriginalFilepath(), iceFile);
        logger.debug("add: postponed " + iceFile + " (" + mPostponedFiles.size() + " waiting)");
        scheduleRescan();
    }

    /**
     * Null, null detaches: the files stay postponed until a callback is set again.
     */
    public synchronized void setupCallbackAndhandler(Handler handler, PostponedCallback callback) {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRescanRunnable);
        }
        mIsRescanScheduled = false;
        mHandler = handler;
        mCallback = callback;
        scheduleRescan();
    }

    private void scheduleRescan() {
        if (!mIsRescanScheduled && mHandler != null && mCallback != null && !mPostponedFiles.isEmpty()) {
            mIsRescanScheduled = mHandler.postDelayed(mRescanRunnable, DELAY_TO_RESCAN);
        }
    }

    private void rescan() {
        List<IceFile> ready = new ArrayList<>();
        PostponedCallback callback;
        synchronized (this) {
            mIsRescanScheduled = false;
            callback = mCallback;
            if (callback == null) {
                return;
            }
            Iterator<IceFile> iterator = mPostponedFiles.values().iterator();
            while (iterator.hasNext()) {
                IceFile iceFile = iterator.next();
                if (mStorageManager.hasEnaughtMemoryToCrunch(iceFile.getOriginalFileSize())) {
                    iterator.remove();
                    ready.add(iceFile);
                }
            }
            scheduleRescan();
        }
        for (IceFile iceFile : ready) {
            callback.onEnaughtSpaceToProcess(iceFile);
        }
    }
}
