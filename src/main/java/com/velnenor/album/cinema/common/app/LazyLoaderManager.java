package com.velnenor.album.cinema.common.app;

import android.support.annotation.IntRange;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs LazyLoaders on a bounded thread pool, keyed by tag. While paused, loaders wait in a
 * separate bounded queue.
 */
public class LazyLoaderManager {

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {

        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(@NonNull Runnable r) {
            // The factory is static, so thread numbers start at 1 and keep counting across all
            // managers.
            return new Thread(r, "LazyLoaderManager #" + mCount.getAndIncrement());
        }
    };

    private final LinkedBlockingQueue<Runnable> mPendingTasks;

    private ThreadPoolExecutor mExecutor;

    private boolean mPaused;

    /**
     * This class is not thread safe and should only be used in the UI thread.
     *
     * @param config the configuration applied to executor
     */
    public LazyLoaderManager(@NonNull Config config) {
        mExecutor = newExecutor(config);
        // Sized like the executor's queue, so the loaders drained from it on pause have room.
        mPendingTasks = new LinkedBlockingQueue<>(config.capacity);
    }

    /**
     * Submit a load for execution.
     * Only the last load submitted with the same tag can be finished and returns result to
     * the specified callback.
     *
     * @param tag unique tag for this load
     * @param loader the loader to be submitted
     * @param callback this callback is called on main thread after the load is completed
     * @param <R> type of result
     *
     * @throws IllegalStateException if the execution has been shutdown.
     */
    @MainThread
    public <R> void submit(@NonNull String tag, @NonNull LazyLoader<R> loader,
            @NonNull LazyLoaderCallbacks<R> callback) {
        if (mExecutor.isShutdown()) {
            throw new IllegalStateException();
        }

        loader.setTag(tag);
        // registerListener throws if the loader already has a listener, so a loader cannot be
        // submitted twice while it is pending.
        loader.registerListener(new LazyLoaderListener<>(this, callback));

        if (!mPaused) {
            // Removal goes by equals, so a still-queued loader with the same tag is dropped and
            // only the newest one waits. A loader that is already running is not stopped.
            mExecutor.remove(loader);
            loader.startLoading(mExecutor);
        } else {
            mPendingTasks.remove(loader);
            // When full, the oldest pending loader is dropped without being cancelled, so its
            // callback never fires. For example, with capacity 2 holding A and B, submitting C
            // leaves B and C.
            if (mPendingTasks.remainingCapacity() <= 0) {
                // If there's no extra capacity, remove the oldest task.
                mPendingTasks.poll();
            }
            mPendingTasks.offer(loader);
        }
    }

    @MainThread
    public void pause() {
        mPaused = true;
        // Running loaders continue. Only those still waiting in the executor are moved aside until
        // resume.
        BlockingQueue<Runnable> queue = mExecutor.getQueue();
        queue.drainTo(mPendingTasks);
    }

    @MainThread
    public void resume() {
        while (!mPendingTasks.isEmpty()) {
            // Pending loaders are re-executed in FIFO order. If the executor queue fills, the
            // rejection policy decides what is dropped.
            mExecutor.execute(mPendingTasks.poll());
        }
        mPaused = false;
    }

    @MainThread
    public void shutdown() {
        mPendingTasks.clear();
        // Interrupts running loaders and discards queued ones. Later submits throw because
        // isShutdown is then true.
        mExecutor.shutdownNow();
    }

    private static ThreadPoolExecutor newExecutor(Config config) {
        // Threads beyond corePoolSize start only once the queue is full. With core 3 and capacity
        // 10, extra threads appear only after 10 loaders are waiting.
        return new ThreadPoolExecutor(config.corePoolSize, config.maximumPoolSize, config.keepAlive,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(config.capacity),
                sThreadFactory, config.rejectionPolicy);
    }

    public interface LazyLoaderCallbacks<R> {
        /**
         * Will be invoked on main thread after the load is completed.
         *
         * @param loader the loader
         * @param result the result of the load
         */
        void onLoadComplete(LazyLoader<R> loader, R result);
    }

    private static class LazyLoaderListener<R> implements LazyLoader.Listener<R> {

        private LazyLoaderCallbacks<R> mClient;

        private LazyLoaderManager mManager;

        public LazyLoaderListener(LazyLoaderManager manager, LazyLoaderCallbacks<R> client) {
            mManager = manager;
            mClient = client;
        }

        @Override
        public void onLoadCompleted(LazyLoader loader, R result) {
            // The listener is dropped before the callback, so the loader no longer references the
            // manager or the client.
            loader.unregisterListener();
            mClient.onLoadComplete(loader, result);
        }

        @Override
        public void onLoadCanceled(LazyLoader<R> loader) {
            loader.unregisterListener();
            mManager.mExecutor.remove(loader);
            mManager.mPendingTasks.remove(loader);
        }
    }

    public static class Config {

        public int corePoolSize;

        public int maximumPoolSize;

        public long keepAlive;

        public int capacity;

        public RejectedExecutionHandler rejectionPolicy;

    }

    /**
     * Factory for creating LazyLoaderManager.
     */
    public static final class Factory {

        private Factory() {

        }

        /**
         * Create a LazyLoaderManager with specified parameters.
         *
         * @param capacity the max size of pending tasks.
         * @param parallelism the parallelism for the execution.
         * @return the created manager
         */
        public static LazyLoaderManager newLoaderManager(@IntRange(from = 1) int capacity,
                @IntRange(from = 1) int parallelism) {
            Config config = new Config();
            // The core size is 3, or parallelism if that is smaller. Parallelism sets the maximum
            // pool size.
            config.corePoolSize = Math.min(3, parallelism);
            config.maximumPoolSize = parallelism;
            config.keepAlive = 5000L;
            config.capacity = capacity;
            // When both the queue and the pool are full, the oldest queued loader is discarded, so
            // the newest request wins.
            config.rejectionPolicy = new ThreadPoolExecutor.DiscardOldestPolicy();
            return new LazyLoaderManager(config);
        }

        /**
         * Create a new LazyLoaderManager with default parameters.
         *
         * @return the created manager
         */
        public static LazyLoaderManager newLoaderManager() {
            Config config = new Config();
            config.corePoolSize = 3;
            config.maximumPoolSize = 3;
            config.keepAlive = 5000L;
            config.capacity = 10;
            config.rejectionPolicy = new ThreadPoolExecutor.DiscardOldestPolicy();
            return new LazyLoaderManager(config);
        }

        /**
         * Create a LazyLoaderManager with specified parameters and executes its tasks in series.
         *
         * @param capacity the max size of pending tasks.
         * @return the created manager
         */
        public static LazyLoaderManager newSerialLoaderManager(int capacity) {
            Config config = new Config();
            config.corePoolSize = 1;
            config.maximumPoolSize = 1;
            config.keepAlive = 5000L;
            config.capacity = capacity;
            config.rejectionPolicy = new ThreadPoolExecutor.DiscardOldestPolicy();
            return new LazyLoaderManager(config);
        }
    }
}
