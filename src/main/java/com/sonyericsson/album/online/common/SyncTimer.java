package com.sonyericsson.album.online.common;

/**
 * Implementation of the {@link Timer} that uses a mutable date target.
 */
public class SyncTimer implements Timer {

    private final long mTimeThreshold;
    private long mTime;

    /**
     * Constructor initializes threshold and start time
     * @param timeThreshold to be used for comparison
     * @param time start value
     */
    public SyncTimer(long timeThreshold, long time) {
        mTimeThreshold = timeThreshold;
        mTime = time;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPassed(long time) {
        // Uses the absolute difference, so times before the stored time also count as passed. With
        // threshold 1000 and time 5000, both 3999 and 6001 return true.
        return Math.abs(time - mTime) > mTimeThreshold;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTime(long time) {
        mTime = time;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTime() {
        return mTime;
    }
}
