package com.android.gallery3d.util;

import android.os.Process;

import com.bratero.crunch.crashlitics.Logger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs jobs on a few background-priority worker threads. Each submitted job gets a
 * {@link Future} that also serves as the job's {@link JobContext}, so cancelling the future is
 * what the job sees as cancellation.
 */
public class ThreadPool {

    private static final Logger logger = Logger.getLogger(ThreadPool.class);

    private static final int POOL_SIZE = 4;
    private static final long KEEP_ALIVE_SECONDS = 10;

    /**
     * A unit of work run on the pool.
     */
    public interface Job<T> {
        T run(JobContext jc);
    }

    /**
     * What a running job can ask about itself.
     */
    public interface JobContext {
        boolean isCancelled();
    }

    private final ThreadPoolExecutor mExecutor;

    public ThreadPool() {
        mExecutor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new WorkerFactory());
        // Idle workers end after the keep-alive, so an unused pool holds no threads.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public <T> Future<T> submit(Job<T> job) {
        return submit(job, null);
    }

    /**
     * The listener, if any, is called on the worker thread once the job is done or skipped.
     */
    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> worker = new Worker<T>(job, listener);
        mExecutor.execute(worker);
        return worker;
    }

    private static class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        private volatile boolean mIsCancelled;
        private boolean mIsDone;
        private T mResult;

        Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        @Override
        public void run() {
            T result = null;
            // A job cancelled while it waited in the queue is not started.
            if (!mIsCancelled) {
                try {
                    result = mJob.run(this);
                } catch (Throwable t) {
                    logger.warn("Exception in running a job: " + t);
                }
            }
            synchronized (this) {
                mResult = result;
                mIsDone = true;
                notifyAll();
            }
            if (mListener != null) {
                mListener.onFutureDone(this);
            }
        }

        @Override
        public void cancel() {
            mIsCancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return mIsCancelled;
        }

        @Override
        public synchronized T get() {
            boolean interrupted = false;
            while (!mIsDone) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return mResult;
        }
    }

    private static class WorkerFactory implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger();

        @Override
        public Thread newThread(final Runnable r) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    r.run();
                }
            }, "thread-pool-" + mCount.incrementAndGet());
            // Workers must not keep the process alive on their own.
            thread.setDaemon(true);
            return thread;
        }
    }
}
