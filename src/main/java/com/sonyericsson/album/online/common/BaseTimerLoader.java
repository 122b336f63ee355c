package com.sonyericsson.album.online.common;

import android.content.Context;

/**
 * Abstract class for timer loaders.
 *
 */
public abstract class BaseTimerLoader implements TimerLoader {
    protected final Context mContext;
    protected final long mThreshold;

    /**
     * Instantiates a new base timer loader.
     *
     * @param context The context
     * @param threshold The threshold of the timer.
     */
    public BaseTimerLoader(Context context, long threshold) {
        mContext = context;
        mThreshold = threshold;
    }

    @Override
    public Timer createTimer() {
        // The stored time is read again on every call, so each timer reflects the latest reset or
        // save.
        long lastTimeStamp = loadTime();
        return new SyncTimer(mThreshold, lastTimeStamp);
    }
}
