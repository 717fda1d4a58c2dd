package com.android.gallery3d.data;

import com.bratero.crunch.app.GalleryApp;

import java.io.File;

/**
 * The folder for files the app downloads, with its size cap. The application creates it; nothing
 * in the app downloads into it yet.
 */
public class DownloadCache {
    private final GalleryApp mApplication;
    private final File mRoot;
    private final long mCapacity;

    public DownloadCache(GalleryApp application, File root, long capacity) {
        mApplication = application;
        mRoot = root;
        mCapacity = capacity;
    }
}
