/*
 * Builds the shared pools from one factory: a parallel pool sized to the processor count (at least
 * two) and a single-thread pool, so its tasks run in order. Each thread is a numbered,
 * background-priority daemon, and idle threads end after ten seconds.
 */
package com.sonyericsson.album.util;

import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The album's shared background executors.
 */
public final class MultiThreadedExecutor {

    /**
     * A one-processor device still gets two threads.
     */
    private static final int CORE_POOL_SIZE = Math.max(2,
            Runtime.getRuntime().availableProcessors());

    private static final long KEEP_ALIVE_SECONDS = 10;

    /**
     * Executor running its tasks in parallel, on up to one background thread per processor.
     */
    public static final ExecutorService INSTANCE = create("album-pool", CORE_POOL_SIZE);

    /**
     * Executor running its tasks one at a time, in the order they were handed in.
     */
    public static final ExecutorService SERIAL_INSTANCE = create("album-serial", 1);

    private MultiThreadedExecutor() {
    }

    private static ExecutorService create(final String name, int threads) {
        // The queue is unbounded, so the pool never grows past its core size. Core and maximum are
        // set equal to match.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads,
                KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    // Each pool numbers its own threads from 1, e.g. "album-serial-1".
                    private final AtomicInteger mCount = new AtomicInteger(1);

                    @Override
                    public Thread newThread(final Runnable r) {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // This runs on the new thread, because this call sets the priority
                                // of the thread that makes it.
                                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                r.run();
                            }
                        }, name + "-" + mCount.getAndIncrement());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        // Core threads also time out, so an idle pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
