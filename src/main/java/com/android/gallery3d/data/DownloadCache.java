package com.android.gallery3d.data;

import com.bratero.crunch.app.GalleryApp;

import java.io.File;

/**
 * The folder for files the app downloads, with its size cap. The application creates the folder;
 * nothing in the app downloads into it yet, so nothing reads the folder or the cap back.
 */
public class DownloadCache {
    public DownloadCache(GalleryApp application, File root, long capacity) {
    }
}
