/*
 * Runs one background thread that drains a queue of IndexingTasks. For each source a task yields,
 * it loads source info and a bitmap and stores them in the cache when the cache lacks that source
 * with those options. Callers start the Indexer, then schedule any number of tasks. Listeners hear
 * of each task that runs out of sources without being interrupted. shutdown interrupts the thread,
 * discards queued tasks, waits for the thread to end and drops the cache reference.
 */
package com.prirevik.album;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Indexes sources, generating cached Bitmap data. The Indexer
 * must be started for scheduled indexing tasks to be processed, and be
 * shutdown to gracefully terminate any running background thread.
 */
public final class Indexer {

    private static final String TAG = "Indexer";
    private static final boolean DEBUG = false;

    private Cache mCache;
    private LinkedBlockingQueue<IndexingTask> mTaskQueue;
    private IndexingThread mThread = null;
    private int mPriority;
    private List<IndexingListener> mListeners = new CopyOnWriteArrayList<IndexingListener>();
    private BitmapLoader mBitmapLoader;

    /**
     * Only the cache is checked. A null loader fails later for each source, and that failure is
     * caught and logged by indexTask.
     */
    Indexer(Cache cache, BitmapLoader bitmapLoader, int priority) {
        if (cache == null) {
            throw new NullPointerException("loader must not be null");
        }
        mTaskQueue = new LinkedBlockingQueue<IndexingTask>();
        mCache = cache;
        mPriority = priority;
        mBitmapLoader = bitmapLoader;
    }

    public Indexer(Cache cache, int priority) {
        this(cache, MediaLoaderFactory.createLoader(), priority);
    }

    /**
     * A new thread is created only when none exists or the previous one has ended, so repeated
     * calls don't start a second worker.
     */
    public final void start() {
        if (mThread == null || !mThread.isAlive()) {
            startThread();
        }
    }

    /**
     * Interrupting first makes a blocked take() throw InterruptedException. join then waits until
     * the running task's loop notices the flag and the thread returns.
     */
    public final void shutdown() throws InterruptedException {
        if(mThread != null) {
            mThread.interrupt();
            mTaskQueue.clear();
            mThread.join();
        }
        mCache = null;
    }

    /**
     * The queue was created without a capacity, so offer fails only once it holds
     * Integer.MAX_VALUE tasks.
     */
    public final void scheduleIndexing(IndexingTask task) {
        if (task == null) {
            throw new NullPointerException("task must not be null.");
        } else if (!mTaskQueue.offer(task)) {
            throw new RuntimeException("Indexer task queue is full.");
        }
    }

    public void addListener(IndexingListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null.");
        }
        // Duplicates are ignored. The copy-on-write list lets listeners be added or removed while
        // the indexing thread iterates over it.
        if(!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(IndexingListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners(IndexingTask task) {
        for(IndexingListener listener : mListeners) {
            listener.onIndexingTaskComplete(task);
        }
    }

    private void startThread() {
        mThread = new IndexingThread();
        mThread.setPriority(mPriority);
        mThread.start();
    }

    private class IndexingThread extends Thread {

        @Override
        public void run() {
            // The thread stops either when the interrupt flag is seen between tasks or when take()
            // is interrupted while waiting.
            while (!Thread.interrupted()) {
                try {
                    IndexingTask task = mTaskQueue.take();
                    indexTask(task);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /**
         * Pulls sources until the task returns null or the thread is interrupted. A failure on one
         * source is logged and the loop moves on to the next. An interrupted task gets release()
         * so it can free what it holds; a task that finished is passed to the listeners instead.
         */
        private void indexTask(IndexingTask task) {
            BitmapLoaderOptions options = task.getOptions();
            SourceFactory factory = task.getSourceFactory();
            String sourceUri = task.nextSource();
            while (sourceUri != null && !this.isInterrupted()) {
                try {
                    Source source = factory.create(sourceUri);
                    if (!mCache.contains(source, options)) {
                        SourceInfo info = mBitmapLoader.getSourceInfo(source);
                        // No cancellation flag is passed. Info and bitmap are fetched one after
                        // the other and stored together in one put.
                        Bitmap bitmapResult = mBitmapLoader.getBitmap(source, options, null);
                        mCache.put(source, options, bitmapResult, info);
                    }
                } catch(Throwable t) {
                    Log.w(TAG, "Failed to index " + sourceUri + ": " + t);
                }
                sourceUri = task.nextSource();
            }
            if (this.isInterrupted()) {
                task.release();
            } else {
                notifyListeners(task);
            }
        }
    }

}
