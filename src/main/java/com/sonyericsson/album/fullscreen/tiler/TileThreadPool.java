package com.sonyericsson.album.fullscreen.tiler;

import android.support.annotation.MainThread;

import com.sonyericsson.album.debug.Logger;

import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Encapsulates all we need to create and manage a thread pool split over a number of Runnables.
 */
public class TileThreadPool {

    private static final int CORE_NUM_THREADS = 1;

    private static final int MAX_NUM_THREADS = 2;

    /**
     * Priority 4 is one step below Thread.NORM_PRIORITY.
     */
    private static final int THREAD_PRIORITY = 4;

    private final ThreadPoolExecutor mThreadPoolExecutor;

    private static final long TERMINATION_TIMEOUT_MS = 500;

    /**
     * Static counter used only to give each tiler thread a distinct name.
     */
    private static int sIndex = 1;

    /**
     * Create the pool.
     */
    public TileThreadPool() {
        this(MAX_NUM_THREADS);
    }

    /**
     * Create the pool. The given number of threads is not used.
     */
    public TileThreadPool(int threads) {
        // ThreadPoolExecutor starts threads beyond the core count only when the queue refuses a
        // task, so the second thread depends on LinkedBlockingStack.
        mThreadPoolExecutor = new ThreadPoolExecutor(
                CORE_NUM_THREADS, MAX_NUM_THREADS, 60, TimeUnit.SECONDS, new LinkedBlockingStack(),
                new TileThreadFactory());
    }

    /**
     * @param runnable The Runnable to run.
     */
    @MainThread
    public void execute(Runnable runnable) {
        mThreadPoolExecutor.execute(runnable);
    }

    /**
     * Remove the specified runnable from execution, if it is queued.
     *
     * @param runnable The runnable to remove (can be null).
     */
    @MainThread
    public void remove(Runnable runnable) {
        if (runnable != null) {
            mThreadPoolExecutor.remove(runnable);
        }
    }

    /**
     * Shutdown the executor. Queued tiles are reset, then it waits briefly for running ones to
     * finish.
     */
    @MainThread
    public void shutDown() {
        // shutdownNow() returns the tasks that never started. The cast assumes only Tile objects
        // are submitted to this pool.
        List<Runnable> jobs = mThreadPoolExecutor.shutdownNow();

        // Recycle queued tiles
        for (Runnable job : jobs) {
            ((Tile) job).reset(null);
        }
        try {
            // Waits at most 500 ms. A tile still running afterwards can finish later and post its
            // completion to the main thread.
            mThreadPoolExecutor.awaitTermination(TERMINATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Logger.w("Termination interrupted", ex);
        }
    }

    /**
     * Factory to make tiler threads.
     */
    private static final class TileThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            return new TileThread(r);
        }
    }

    /**
     * Tiler thread.
     */
    private static final class TileThread extends Thread {
        public TileThread(Runnable r) {
            super(r);
            setPriority(THREAD_PRIORITY);
            setName(TileThread.class.getSimpleName() + "_" + sIndex++);
        }
    }
}
