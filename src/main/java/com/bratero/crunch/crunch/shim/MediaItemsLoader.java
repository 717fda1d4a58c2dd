package com.bratero.crunch.crunch.shim;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.LruCache;

import com.android.gallery3d.data.ChangeNotifier;
import com.android.gallery3d.data.DataManager;
import com.android.gallery3d.data.MediaItem;
import com.android.gallery3d.data.Path;
import com.android.gallery3d.util.Future;
import com.android.gallery3d.util.FutureListener;
import com.android.gallery3d.util.MainThreadHandler;
import com.android.gallery3d.util.ThreadPool;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.crunch.icemanagement.IceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Loads the local photos or videos named by a base path, newest first, with their crunch state
 * (through DataManager), and serves them and their thumbnails to the media grid. The base path is
 * {@link #IMAGES_PATH} or {@link #VIDEOS_PATH}, followed by a bucket id for one album. A change
 * in the media store loads the list again; a change of an item's ice record refreshes that item
 * and tells the {@link ItemChangeListener}, as does a thumbnail that has finished decoding.
 */
public class MediaItemsLoader extends AsyncTaskLoader<DeliveryResult> implements LoaderCompatShim {

    private static final Logger logger = Logger.getLogger(MediaItemsLoader.class);

    /** All photos; a bucket id appended names one album. */
    public static final String IMAGES_PATH = "/local/callimages/";
    /** All videos; a bucket id appended names one album. */
    public static final String VIDEOS_PATH = "/local/callvideos/";

    /**
     * Told on the main thread that the item at a position has a new state or thumbnail.
     */
    public interface ItemChangeListener {
        void onElementChanged(int position);
    }

    /** Decoded tile thumbnails of all grids, by item key, limited to an eighth of the heap. */
    private static final LruCache<String, Bitmap> sThumbnails =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8,
                    Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    private final Path mBasePath;
    private final Uri mMediaUri;
    private final GalleryApp mApp;
    private final MainThreadHandler mHandler = new MainThreadHandler();
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private final Drawable mPlaceholder = new ColorDrawable(0xFF444444);
    private final HashSet<String> mPendingThumbnails = new HashSet<String>();

    /** Kept here: IceManager holds its notifiers only weakly. */
    private final ChangeNotifier mIceNotifier = new ChangeNotifier() {
        @Override
        public void onChange(final IceFile iceFile) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshItem(iceFile.getOriginalFilepath());
                }
            });
        }
    };

    /** Items of the last delivered result; read and replaced on the main thread only. */
    private List<MediaItem> mItems = Collections.emptyList();
    private DeliveryResult mResult;
    private ItemChangeListener mListener;
    private boolean mObserving = false;

    public MediaItemsLoader(Context context, String basePath) {
        super(context);
        mBasePath = Path.fromString(basePath);
        mMediaUri = basePath.startsWith(VIDEOS_PATH) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        mApp = (GalleryApp) context.getApplicationContext();
        IceManager.from(context).registerChangeNotifier(mMediaUri, mIceNotifier);
    }

    public void setItemChangeListener(ItemChangeListener listener) {
        mListener = listener;
    }

    @Override
    public DeliveryResult loadInBackground() {
        Context context = getContext();
        boolean iceLoaded = IceManager.from(context).isLoaded();
        ArrayList<MediaItem> items = DataManager.from(context).getMediaItems(mBasePath);
        return new DeliveryResult(items, iceLoaded);
    }

    @Override
    public void deliverResult(DeliveryResult result) {
        if (isReset()) {
            return;
        }
        mResult = result;
        mItems = result.mItems;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        if (!mObserving) {
            getContext().getContentResolver().registerContentObserver(mMediaUri, true, mObserver);
            mObserving = true;
        }
        if (mResult != null) {
            deliverResult(mResult);
        }
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (mObserving) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserving = false;
        }
        mResult = null;
        mItems = Collections.emptyList();
    }

    @Override
    public MediaItem mediaItemFromIdex(int index) {
        return (index >= 0 && index < mItems.size()) ? mItems.get(index) : null;
    }

    /**
     * The cached thumbnail, or a placeholder while the thumbnail is decoded on the thread pool;
     * the listener hears of the index once it is ready.
     */
    @Override
    public Drawable drawableForItem(int index, Drawable current) {
        MediaItem item = mediaItemFromIdex(index);
        if (item == null) {
            return mPlaceholder;
        }
        final String key = thumbnailKey(item);
        if (current instanceof ThumbnailDrawable && key.equals(((ThumbnailDrawable) current).mKey)) {
            return current;
        }
        Bitmap bitmap = sThumbnails.get(key);
        if (bitmap != null) {
            return new ThumbnailDrawable(getContext(), bitmap, key);
        }
        if (mPendingThumbnails.add(key)) {
            mApp.getThreadPool().submit(item.requestImage(MediaItem.TYPE_MICROTHUMBNAIL),
                    new FutureListener<Bitmap>() {
                        @Override
                        public void onFutureDone(Future<Bitmap> future) {
                            final Bitmap decoded = future.get();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mPendingThumbnails.remove(key);
                                    if (decoded != null) {
                                        sThumbnails.put(key, decoded);
                                        notifyChanged(key);
                                    }
                                }
                            });
                        }
                    });
        }
        return mPlaceholder;
    }

    /**
     * A thumbnail is kept per item and file size, so a crunched file gets a new one.
     */
    private static String thumbnailKey(MediaItem item) {
        return item.getPath() + "#" + item.getSize();
    }

    private void notifyChanged(String key) {
        for (int i = 0; i < mItems.size(); i++) {
            if (key.equals(thumbnailKey(mItems.get(i)))) {
                if (mListener != null) {
                    mListener.onElementChanged(i);
                }
                return;
            }
        }
    }

    /**
     * Reads the item of this file again on the thread pool, then tells the listener its position.
     */
    private void refreshItem(String filePath) {
        for (final MediaItem item : mItems) {
            if (filePath != null && filePath.equals(item.getFilePath())) {
                mApp.getThreadPool().submit(new ThreadPool.Job<Void>() {
                    @Override
                    public Void run(ThreadPool.JobContext jc) {
                        try {
                            item.reload();
                        } catch (RuntimeException e) {
                            // The row is gone; the media store observer loads the list again.
                            logger.warn("cannot reload " + item.getPath() + ": " + e);
                            return null;
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                int position = mItems.indexOf(item);
                                if (position >= 0 && mListener != null) {
                                    mListener.onElementChanged(position);
                                }
                            }
                        });
                        return null;
                    }
                });
                return;
            }
        }
    }

    /**
     * A thumbnail that knows which item it shows.
     */
    private static class ThumbnailDrawable extends BitmapDrawable {
        final String mKey;

        ThumbnailDrawable(Context context, Bitmap bitmap, String key) {
            super(context.getResources(), bitmap);
            mKey = key;
        }
    }
}
