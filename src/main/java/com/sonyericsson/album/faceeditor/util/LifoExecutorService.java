package com.sonyericsson.album.faceeditor.util;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a fixed number of threads, newest waiting task first, so the face images the user
 * scrolled to last load before those already scrolled past.
 */
public class LifoExecutorService extends ThreadPoolExecutor {

    /**
     * Creates the executor.
     *
     * @param threads the number of threads.
     */
    public LifoExecutorService(int threads) {
        super(threads, threads, 0L, TimeUnit.MILLISECONDS, new BlockingLifoQueue<Runnable>());
    }
}
