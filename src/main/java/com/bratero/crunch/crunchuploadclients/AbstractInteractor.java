/*
 * Base for loaders that fetch lists of items and hand them to a LoadingListener. fetchData creates
 * a Future and wraps the caller's listener so that every onLoaded or onError is forwarded first
 * and then recorded in the Future. It passes both to the subclass's fetchDataInternal, where the
 * Future serves as the JobContext whose cancel flag the subclass reads. A caller can react in the
 * listener or block on Future.get, and a single DataListener can be told through notifyDataIsDirty
 * that earlier results are stale.
 */
package com.bratero.crunch.crunchuploadclients;

import android.content.Context;

import com.android.gallery3d.util.MainThreadHandler;
import com.android.gallery3d.util.ThreadPool;
import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crunch.mvp.Interactor;

import java.util.List;

public abstract class AbstractInteractor<T> implements Interactor {
    private final ThreadPool mThreadPool;
    private final MainThreadHandler mMainThreadHandler;
    private final GalleryApp mGalleryApp;

    private DataListener mDataListener;

    public AbstractInteractor(ThreadPool threadPool, MainThreadHandler mainThreadHandler, GalleryApp galleryApp) {
        mThreadPool = threadPool;
        mMainThreadHandler = mainThreadHandler;
        mGalleryApp = galleryApp;
    }

    /**
     * The caller's listener may be null and the result still reaches the Future. Forwarding runs
     * before setData or setError, so a thread blocked in get wakes only after the listener has
     * returned.
     */
    protected Future<T> fetchData(final LoadingListener<T> listener) {
        final Future<T> future = new Future<>();
        LoadingListener<T> internalListener = new LoadingListener<T>() {
            @Override
            public void onLoaded(List<T> data, boolean mIsFirstPage, boolean mHasMore, boolean isCanceled) {
                if (listener != null) {
                    listener.onLoaded(data, mIsFirstPage, mHasMore, isCanceled);
                }
                future.setData(data);
            }

            @Override
            public void onError(LoadingException ex, boolean isCanceled) {
                if (listener != null) {
                    listener.onError(ex, isCanceled);
                }
                future.setError(ex);
            }
        };
        fetchDataInternal(internalListener, future);
        return future;
    }

    protected abstract void fetchDataInternal(LoadingListener<T> listener, JobContext jobContext);

    public abstract boolean hasNext();

    protected ThreadPool getThreadPool() {
        return mThreadPool;
    }

    protected MainThreadHandler getMainThreadHandler() {
        return mMainThreadHandler;
    }

    protected GalleryApp getGalleryApp() {
        return mGalleryApp;
    }

    /**
     * The cast assumes the GalleryApp instance is also a Context; FriendsPickersActivity obtains
     * its GalleryApp by the opposite cast of the application context.
     */
    protected Context getApplicationContext() {
        return (Context) getGalleryApp();
    }

    /**
     * Public interface for external components to listen changes in data.
     */
    public void setDataListener(DataListener dataListener) {
        mDataListener = dataListener;
    }

    /**
     * This class should call this method to notify that new data available
     */
    protected void notifyDataIsDirty() {
        // Only one DataListener is held, so setting another replaces it, and with none set the
        // notification is dropped.
        if (mDataListener != null) {
            mDataListener.onDataDirty();
        }
    }

    public static class LoadingException extends Exception {
        private static final long serialVersionUID = 1L;

        public LoadingException(String msg) {
            super(msg);
        }
    }

    public interface DataListener {
        void onDataDirty();
    }

    public interface LoadingListener<T> {
        void onLoaded(List<T> data, boolean isFirstPage, boolean hasMore, boolean isCanceled);

        void onError(LoadingException ex, boolean isCanceled);
    }

    public interface JobContext {
        void cancel();

        boolean isCanceled();
    }

    // Holds the loading result and also serves as the JobContext passed to fetchDataInternal
    public static class Future<T> implements JobContext {
        private List<T> mData;
        private LoadingException mError;
        private boolean mIsLoaded = false;
        private boolean mIsCanceled = false;

        public synchronized void setData(List<T> data) {
            mData = data;
            mIsLoaded = true;
            notifyAll();
        }

        public synchronized void setError(LoadingException error) {
            mError = error;
            mIsLoaded = true;
            notifyAll();
        }

        /**
         * Blocks until setData or setError has run at least once. On interruption the thread's
         * interrupt flag is set again and the wait ends in a LoadingException. If an error was
         * ever stored, it is thrown even when data was also set.
         */
        public synchronized List<T> get() throws LoadingException {
            try {
                while (!mIsLoaded) {
                    wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new LoadingException("Interrupted while waiting for data");
            }

            if (mError != null) {
                throw mError;
            } else {
                return mData;
            }
        }

        @Override
        public void cancel() {
            mIsCanceled = true;
        }

        @Override
        public boolean isCanceled() {
            return mIsCanceled;
        }
    }
}
