package com.android.gallery3d.util;

/**
 * The handle of a job submitted to a {@link ThreadPool}: it can cancel the job and hand out its
 * result.
 */
public interface Future<T> {

    /**
     * Asks the job to stop. A job that has not started yet is skipped; a running job sees
     * {@link ThreadPool.JobContext#isCancelled()} turn true and decides itself when to return.
     */
    void cancel();

    boolean isCancelled();

    /**
     * Blocks until the job is done and returns its result; null for a skipped, cancelled or
     * failed job.
     */
    T get();
}
