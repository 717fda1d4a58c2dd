package com.android.gallery3d.util;

/**
 * Told on the pool's worker thread when a job submitted to a {@link ThreadPool} is done,
 * cancelled jobs included.
 */
public interface FutureListener<T> {

    void onFutureDone(Future<T> future);
}
