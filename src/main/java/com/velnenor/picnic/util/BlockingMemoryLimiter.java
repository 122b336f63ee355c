/*
 * Blocks callers on a fair semaphore of maxSize permits until the requested amount is free.
 */
package com.velnenor.picnic.util;

import java.util.concurrent.Semaphore;

public class BlockingMemoryLimiter implements MemoryLimiter {

    private final Semaphore mLimiter;
    private final int mMaxSize;

    public BlockingMemoryLimiter(int maxSize) {
        mMaxSize = maxSize;
        mLimiter = new Semaphore(maxSize, true);
    }

    @Override
    public int acquire(int n) {
        // Clamping keeps a request above maxSize (say 150 of 100) from blocking forever.
        n = Math.min(mMaxSize, n);
        try {
            mLimiter.acquire(n);
            return n;
        } catch (InterruptedException e) {
            // Returns 0 on interrupt: nothing was acquired, so nothing to release.
            return 0;
        }
    }

    @Override
    public void release(int n) {
        n = Math.min(mMaxSize, n);
        mLimiter.release(n);
    }
}
