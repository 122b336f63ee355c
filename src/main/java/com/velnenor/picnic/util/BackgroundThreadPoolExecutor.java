package com.velnenor.picnic.util;

import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool whose threads run as background threads: before each task the worker thread is
 * given the pool's thread priority and is moved off the main CPU when affinity is enabled (see
 * {@link ThreadUtil#setAsBackgroundThread()}).
 */
public class BackgroundThreadPoolExecutor extends ThreadPoolExecutor {

    private volatile int mPriority = Process.THREAD_PRIORITY_BACKGROUND;

    /**
     * Creates a pool using the default thread factory.
     *
     * @param corePoolSize the number of threads to keep.
     * @param maximumPoolSize the maximum number of threads.
     * @param keepAliveTime how long idle threads above the core size are kept.
     * @param unit the unit of keepAliveTime.
     * @param workQueue the queue holding tasks before they run.
     */
    public BackgroundThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    /**
     * Creates a pool using the given thread factory.
     *
     * @param corePoolSize the number of threads to keep.
     * @param maximumPoolSize the maximum number of threads.
     * @param keepAliveTime how long idle threads above the core size are kept.
     * @param unit the unit of keepAliveTime.
     * @param workQueue the queue holding tasks before they run.
     * @param threadFactory the factory creating the worker threads.
     */
    public BackgroundThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    /**
     * Sets the thread priority (an android.os.Process priority) the worker threads run tasks at.
     *
     * @param priority the thread priority.
     * @return this executor.
     */
    public BackgroundThreadPoolExecutor setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable runnable) {
        Process.setThreadPriority(mPriority);
        ThreadUtil.setAsBackgroundThread();
        super.beforeExecute(thread, runnable);
    }
}
