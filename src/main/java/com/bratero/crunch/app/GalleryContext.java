/*
 * Interface listing what gallery code needs from its host: Android context, data manager, thread
 * pool, resources and main looper.
 */
package com.bratero.crunch.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import com.android.gallery3d.data.DataManager;
import com.android.gallery3d.util.ThreadPool;

public interface GalleryContext {
    public Context getAndroidContext();
    public DataManager getDataManager();
    public ThreadPool getThreadPool();
    public Resources getResources();
    public Looper getMainLooper();
}
