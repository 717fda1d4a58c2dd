package com.bratero.crunch.crunchshare.twitter;

import android.content.Context;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.bratero.crunch.crashlitics.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads profile images from the web into list rows, keeping them in an ImageCache. A row shows the
 * loading image until its picture arrives. Each ImageView shows the picture of the last URL asked
 * for it, so recycled rows never get an older row's picture. All calls are made on the main
 * thread.
 */
public class ImageLoader extends Loader<Bitmap> {
    private static final Logger logger = Logger.getLogger(ImageLoader.class);

    private final ImageCache mCache = new ImageCache();
    /** The URL each view waits for; views are held weakly, so dropped rows are forgotten. */
    private final Map<ImageView, String> mTargets = new WeakHashMap<ImageView, String>();
    private int mLoadingImage;

    public ImageLoader(Context context) {
        super(context);
    }

    /**
     * The image shown while a picture is loading, and when it can not be loaded.
     */
    public void setLoadingImage(int resId) {
        mLoadingImage = resId;
    }

    public void loadImage(final String url, final ImageView iv) {
        mTargets.put(iv, url);
        BitmapDrawable cached = url == null ? null : mCache.getBitmapFromMemCache(url);
        if (cached != null) {
            iv.setImageBitmap(cached.getBitmap());
            return;
        }
        iv.setImageResource(mLoadingImage);
        if (url == null) {
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return download(url);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    mCache.addBitmapToCache(url, new BitmapDrawable(getContext().getResources(), bitmap));
                    if (url.equals(mTargets.get(iv))) {
                        iv.setImageBitmap(bitmap);
                    }
                }
            }
        }.execute();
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
}
