package com.sonyericsson.album.video.player.engine;

/**
 * Restrict resource uses from the multi-threads.
 */
public final class MediaPlayerMonitor {

    /**
     *  Generate Lock IDs
     */
    private long mLockId = 0;

    /**
     * Whether resource is available.
     */
    private boolean mIsAvailable = true;

    /**
     * Maximum timeout milliseconds.
     */
    private long mTimeout = 30000;   // 30 seconds

    /**
     * Acquires a lock for using the resources. Returns whether the lock has
     * been acquired.
     * @param lockId lock ID.
     * @return true when the acquisition succeeds.
     */
    public final synchronized boolean acquireLock(long lockId) {
        boolean succeeded = false;
        // A stale ID from before an invalidate fails at once, without waiting.
        if (mLockId == lockId) {
            if (!mIsAvailable) {
                try {
                    // Waits at most mTimeout ms. Both notifyAll from releaseLock and a timeout
                    // resume here, so the condition is checked again below.
                    wait(mTimeout);
                } catch (InterruptedException e) {
                    // Interrupted!!!
                    Thread.interrupted();
                }
            } // Available

            // Checked again because an invalidate during the wait changes mLockId, and the old ID
            // must then fail.
            if (mLockId == lockId && mIsAvailable) {
                mIsAvailable = false;
                succeeded = true;
            }
        }
        return succeeded;
    }

    /**
     * Releases a lock which has been previously acquired.
     * @param lockId lock ID.
     * @return whether the operation suceeded.
     */
    public final synchronized boolean releaseLock(long lockId) {
        boolean succeeded = false;
        if (mLockId == lockId) {
            mIsAvailable = true;
            notifyAll();
            succeeded = true;
        }
        return succeeded;
    }

    /**
     * get LockID.
     * @return long LockID.
     */
    public final synchronized long getLockId() {
        return mLockId;
    }

    /**
     * Invalidate the back end operations that does use the lock.
     */
    public synchronized void invalidateLock() {
        // Bumping the ID makes acquire and release fail for every holder of the old ID. The lock
        // is left free for the new one.
        mLockId++;
        mIsAvailable = true;
    }

    /**
     * Invalidate the back end thread operations that uses the MediaPlayer
     * and acquire a new ID for locking the MediaPlayer. The lock is marked
     * as not available.
     * @return the new locking ID
     */
    public synchronized long invalidateAndAcquireLock() {
        // The caller gets the new ID already holding the lock and must release it with that ID.
        mLockId++;
        mIsAvailable = false;
        return mLockId;
    }

    /**
     * Sets the Timeout.
     * @param timeout timeout period.
     */
    public synchronized void setTimeout(long timeout) {
        // A timeout of 0 makes acquireLock wait without limit. A negative value makes wait throw
        // IllegalArgumentException.
        mTimeout = timeout;
    }
}
