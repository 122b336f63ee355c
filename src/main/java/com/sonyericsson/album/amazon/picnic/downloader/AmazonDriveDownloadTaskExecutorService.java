/*
 * Runs download tasks on a fixed pool of four threads at priority 10, which is
 * Thread.MAX_PRIORITY. submit hands a task to the pool and recycles it if the pool refuses it.
 * submitAndAwait blocks for the result and links the caller's cancellation to a new child
 * cancellation owned by the worker. If the wait is interrupted, closeWhenDone later closes any
 * lock the abandoned task produces.
 */
package com.sonyericsson.album.amazon.picnic.downloader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.util.Cancellation;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * Service for downloading thumbnails from Amazon Drive.
 */
class AmazonDriveDownloadTaskExecutorService {
    private static final int DOWNLOADER_THREAD_PRIORITY = 10;
    private static final int DOWNLOAD_THREADS = 4;

    private final ExecutorService mExecutor;

    /**
     * Default constructor.
     */
    AmazonDriveDownloadTaskExecutorService() {
        mExecutor = Executors.newFixedThreadPool(DOWNLOAD_THREADS,
                new PrioritizedThreadFactory(DOWNLOADER_THREAD_PRIORITY));
    }

    @NonNull
    List<Runnable> shutdownNow() {
        return mExecutor.shutdownNow();
    }

    @NonNull
    Future<DataReadLock> submit(
            @NonNull AmazonDriveDownloadTask task) throws PicnicException {
        try {
            // A rejected task never runs call, so it would never recycle itself; it is recycled
            // here.
            return mExecutor.submit(task);
        } catch (RejectedExecutionException e) {
            task.recycle();
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.OPERATION_FAILED,
                    "Operation rejected.", e));
        }
    }

    @Nullable
    DataReadLock submitAndAwait(@NonNull AmazonDriveDownloadTask task) throws PicnicException {
        Cancellation parent = task.getCancellation();
        Cancellation child = null;

        if (parent != null) {
            parent.throwIfCancelled();
            parent.setInterruptThread();

            child = new Cancellation();
            task.setCancellation(child);
        }

        Future<DataReadLock> future = null;
        try {
            future = submit(task);
            // May be null, for example when the task has a listener or the cache was already
            // current.
            return future.get();
        } catch (InterruptedException e) {
            // The worker may still produce a lock that no one will read, so it is closed once
            // ready.
            if (future != null) {
                closeWhenDone(future);
            }
            throw new PicnicException(new ErrorInfo(
                    ErrorInfo.ErrorTypes.SHUTDOWN_PENDING));
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();

            // PicnicException from the task is rethrown as is; any other cause becomes IO_ERROR.
            if (cause instanceof PicnicException) {
                throw (PicnicException)cause;
            }

            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "Download error", cause));
        } finally {
            if (parent != null) {
                // child is always set when parent is non-null.
                if (parent.isCancelled()) {
                    child.cancel();
                }

                parent.clearInterruptThread();
            }
        }
    }

    /**
     * The close job runs on the same pool, so it holds one of the four threads while it waits on
     * the future.
     */
    private void closeWhenDone(@NonNull final Future<DataReadLock> future) {
        try {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        DataReadLock lock = future.get();
                        if (lock != null) {
                            lock.close();
                        }
                    } catch (Exception ignored) {
                        // No lock to close.
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The executor is shut down.
        }
    }

    /**
     * Threads are created with Thread defaults apart from the given priority.
     */
    private static class PrioritizedThreadFactory implements ThreadFactory {
        private final int mPriority;

        PrioritizedThreadFactory(int priority) {
            mPriority = priority;
        }

        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(mPriority);
            return thread;
        }
    }
}
