package com.bratero.crunch.app;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Point;

import com.android.gallery3d.data.DataManager;
import com.android.gallery3d.data.DownloadCache;
import com.android.gallery3d.data.ImageCacheService;
import com.android.gallery3d.util.ThreadPool;
import com.bratero.crunch.crunch.storage.SafManager;
import com.bratero.crunch.crunch.storage.StorageManager;
import com.bratero.crunch.crunchuploadclients.ShareClientManager;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.crunch.messaging.MessagingManager;

/**
 * The app-wide services, held by the application object (GalleryAppImpl). Callers also cast an
 * instance to Context, so only an Application should implement it.
 */
public interface GalleryApp {
    Context getAndroidContext();

    ContentResolver getContentResolver();

    DataManager getDataManager();

    ImageCacheService getImageCacheService();

    ThreadPool getThreadPool();

    DownloadCache getDownloadCache();

    void setScreenSize(Point displaySize);

    Point getScreenSize();

    IceManager getIceManager();

    StorageManager getStorageManager();

    /**
     * Null while the app is not configured.
     */
    ShareClientManager getShareClientManager();

    MessagingManager getMessagingManager();

    SafManager getSafManager();
}
