package com.bratero.crunch.crunchshare.twitter;

import android.content.Context;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bratero.crunch.crashlitics.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads profile images from the web into list rows. A row shows the loading image until its
 * picture arrives; pictures are kept in an ImageCache. Each ImageView shows the picture of the
 * last URL asked for it, so recycled rows never get an older row's picture. Each view gets its
 * own drawable of a cached bitmap, since one drawable can not be shared between views. Every
 * downloaded bitmap is also delivered as the loader's result. All calls are made on the main
 * thread.
 */
public class ImageLoader extends Loader<Bitmap> {
    private static final Logger logger = Logger.getLogger(ImageLoader.class);

    private static final int THREADS = 2;

    private final ImageCache mCache = new ImageCache();
    /** The URL each view waits for; views are held weakly, so dropped rows are forgotten. */
    private final Map<ImageView, String> mTargets = new WeakHashMap<ImageView, String>();
    /** URLs being downloaded, so that several rows with one picture download it once. */
    private final Set<String> mPending = new HashSet<String>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(THREADS);
    private Drawable mLoadingImage;
    private boolean mClosed;

    public ImageLoader(Context context) {
        super(context);
    }

    /**
     * The image shown while a picture is loading, and when it can not be loaded.
     */
    public void setLoadingImage(int resId) {
        mLoadingImage = getContext().getResources().getDrawable(resId);
    }

    public void loadImage(final String url, ImageView iv) {
        BitmapDrawable cached = url == null ? null : mCache.getBitmapFromMemCache(url);
        if (cached != null) {
            mTargets.remove(iv);
            iv.setImageBitmap(cached.getBitmap());
            return;
        }
        iv.setImageDrawable(mLoadingImage);
        if (url == null) {
            mTargets.remove(iv);
            return;
        }
        mTargets.put(iv, url);
        if (mPending.add(url)) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = download(url);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onDownloaded(url, bitmap);
                        }
                    });
                }
            });
        }
    }

    private void onDownloaded(String url, Bitmap bitmap) {
        mPending.remove(url);
        if (mClosed || bitmap == null) {
            return;
        }
        BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
        mCache.addBitmapToCache(url, drawable);
        Iterator<Map.Entry<ImageView, String>> targets = mTargets.entrySet().iterator();
        while (targets.hasNext()) {
            Map.Entry<ImageView, String> target = targets.next();
            if (url.equals(target.getValue())) {
                target.getKey().setImageBitmap(bitmap);
                targets.remove();
            }
        }
        if (isStarted()) {
            deliverResult(bitmap);
        }
    }

    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            logger.warn("can't load image " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The loader is done for good: running downloads are dropped and their results ignored.
     */
    @Override
    protected void onReset() {
        mClosed = true;
        mExecutor.shutdownNow();
        mTargets.clear();
        mPending.clear();
    }
}
