package com.sonyericsson.album.faceeditor.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a fixed number of threads in the order they were given.
 */
public class FifoExecutorService extends ThreadPoolExecutor {

    /**
     * Creates the executor.
     *
     * @param threads the number of threads.
     */
    public FifoExecutorService(int threads) {
        super(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }
}
