/*
 * Keeps storage volume data current when external media is mounted, removed or ejected. onReceive
 * refreshes the volume list through StorageManager. On a mount it also clears the low-memory
 * message when space is no longer low. It then starts MountUpdater, which repeats that check on a
 * fresh StorageManager five seconds later. Every handled broadcast ends by telling SafManager that
 * volumes changed.
 */
package com.bratero.crunch.iceservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bratero.crunch.crunch.storage.SafManager;
import com.bratero.crunch.crunch.storage.StorageManager;
import com.bratero.crunch.messaging.MessagingBroadcastReceiver;

import java.lang.ref.SoftReference;

import org.apache.log4j.Logger;

public class MediaMountReceiver extends BroadcastReceiver {

    static Logger logger = Logger.getLogger("MediaMountReceiver");

    public MediaMountReceiver() {

    }

    private class MountUpdater implements Runnable {

        /**
         * A soft reference means a pending update does not by itself keep the context alive. The
         * context is fetched before the sleep, so once run starts it is held for the whole delay.
         */
        private SoftReference<Context> mContext;

        public MountUpdater(Context pContext) {
            mContext = new SoftReference<Context>(pContext);
        }

        @Override
        public void run() {
            Context context = mContext.get();
            try {
                // An interrupt ends the wait early, and the update still runs.
                Thread.sleep(5000);
            } catch (InterruptedException e) {

            }
            if (context != null) {
                StorageManager mgr = new StorageManager(context);
                mgr.updateVolumes();
                if (!mgr.isLowMemory()) {
                    MessagingBroadcastReceiver.removelowMemoryIntent(context);
                }
            }
        }
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: URI, and a filter without a data scheme only matches
        // intents that have no data, so this line is needed for any of the three actions to
        // arrive.
        intentFilter.addDataScheme("file");
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {

            // Take the last non-empty part after the "file://" prefix as the path
            String[] puzzle = intent.getDataString().split("file://");
            String folder = null;
            for (String string : puzzle) {
                if (!string.isEmpty()) {
                    folder = string;
                }
            }

            StorageManager storageManager = StorageManager.from(context);

            logger.debug("Media Mount Path: " + folder);
            if(Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())){
            	storageManager.updateVolumes();
            	
                if (!storageManager.isLowMemory()) {
                    MessagingBroadcastReceiver.removelowMemoryIntent(context);
                }
                // Recheck the storage capacity after a 5 second delay

                new Thread(new MountUpdater(context)).start();

            } else {
                logger.debug("Media Un Mount");
                storageManager.updateVolumes();
            }
            
            // Notify SAF so it can update its volume data.
            SafManager safManager = SafManager.from(context);
            safManager.notifyVolumesChanged();
		logger.debug("onReceive: " + intent.getAction());
        }
    }
}
