/*
 * Host contract that gives image pages the media item at an index and the thread pool used to load
 * it.
 */
package com.bratero.crunch.crunchshare;

import com.android.gallery3d.data.MediaItem;
import com.android.gallery3d.util.ThreadPool;

public interface CSImageHolder {
    public MediaItem getMediaItem(int index);
    public ThreadPool getThreadPool();
}
