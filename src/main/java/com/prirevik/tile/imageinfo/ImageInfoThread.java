/*
 * Runs queued info requests on one worker thread: putRequest pushes a request and signals, and run
 * pops the newest one under the lock, then calls its provider's execute outside the lock. One
 * ReentrantLock guards the stack and the pause and stop flags, with one condition to wake the
 * waiting thread. Because it is a stack, requests run last-in, first-out.
 */
package com.prirevik.tile.imageinfo;

import com.prirevik.tile.producer.TileKey;

import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A simple ImageInfoThread class, specially tailored only to support image info request.
 */
public class ImageInfoThread extends Thread {

    private final ReentrantLock mLock = new ReentrantLock();
    private final Condition mCondition = mLock.newCondition();
    private final Stack<RequestObject> mRequestStack = new Stack<RequestObject>();
    private boolean mSafePause = false;
    private boolean mSafeStop = false;
    private final boolean LOG_THREAD;

    public ImageInfoThread(final String threadName, final int priority) {
        LOG_THREAD = false;
        setName(threadName);
        setPriority(priority);
    }

    @Override
    public void run() {

        // The lock is taken at the top of each pass and released either before execute or, once
        // stopped, after the loop.
        while (true) {
            mLock.lock();

            if (mSafeStop) {
                break;
            }

            // Waits while paused or idle; the stop flag is checked after every wake-up so safeStop
            // ends the thread even with nothing queued.
            while (mSafePause || mRequestStack.empty()) {
                try {
                    mCondition.await();
                    if (mSafeStop) {
                        mLock.unlock();
                        return;
                    }
                } catch (InterruptedException e) {
                    // An interrupt does not end the thread; it just loops back to waiting.
                    e.printStackTrace();
                }
            }

            final RequestObject request = mRequestStack.pop();
            // Unlocking before execute lets callers keep queuing or purging while a slow decode
            // runs.
            mLock.unlock();
            if (request != null) {
                request.mProvider.execute(request);
            }
        }
        mLock.unlock();
    }

    /**
     * Clear the queue of pending requests for this thread.
     */
    public void purgeJobs() {
        mLock.lock();
        while (!mRequestStack.empty()) {
            RequestObjectPool.freeRequest(mRequestStack.pop());
        }
        mLock.unlock();
    }

    /**
     * Drops every queued request whose id yields imageKey through TileKey.getImageKey; a request
     * already running is not affected.
     */
    public void purgeJobsTileImageKey(final int imageKey) {
        mLock.lock();
        final Iterator<RequestObject> iter = mRequestStack.iterator();
        while (iter.hasNext()) {
            final RequestObject ro = iter.next();
            final int key = TileKey.getImageKey(ro.mId);
            if (key == imageKey) {
                iter.remove();
            }
        }
        mLock.unlock();
    }

    public void purgeJobsImageId(final long imageId) {
        mLock.lock();
        final Iterator<RequestObject> iter = mRequestStack.iterator();
        while (iter.hasNext()) {
            final RequestObject ro = iter.next();
            if (imageId == ro.mId) {
                iter.remove();
            }
        }
        mLock.unlock();
    }

    public void safePause() {
        mLock.lock();
        mSafePause = true;
        mLock.unlock();
    }

    public void safeResume() {
        mLock.lock();
        mSafePause = false;
        mCondition.signal();
        mLock.unlock();
    }

    /**
     * Queued jobs go back to the pool first, then the stop flag makes later putRequest calls free
     * their request instead of queuing it.
     */
    public void safeStop() {
        purgeJobs();
        mLock.lock();
        mSafeStop = true;
        mCondition.signal();
        mLock.unlock();
    }

    /**
     * Adds a job to this task.
     * 
     * @param request the request to queue; it is returned to the pool if the thread is stopped.
     */
    public void putRequest(final RequestObject request) {
        mLock.lock();
        if (!mSafeStop){
            mRequestStack.push(request);
            mCondition.signal();
        }
        else RequestObjectPool.freeRequest(request);
        mLock.unlock();
    }
}
