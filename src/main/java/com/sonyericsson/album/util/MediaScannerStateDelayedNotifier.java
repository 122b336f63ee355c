package com.sonyericsson.album.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.MainThread;

/**
 * A {@link MediaScannerMonitor.MediaScannerStateListener} class providing delayed change
 * notifications and removing outlier values.
 */
public abstract class MediaScannerStateDelayedNotifier implements MediaScannerMonitor.MediaScannerStateListener {

    /**
     * Used as Handler message codes, so each state has at most one pending message.
     */
    private static final int RUNNING = 1;
    private static final int NOT_RUNNING = 0;

    private final long mDelayMillis;
    private final Handler mHandler;

    /**
     * Starts at 0 (NOT_RUNNING), so a first NOT_RUNNING result is never reported.
     */
    private int mLatestNotifiedValue;
    private int mLatestReceivedValue;

    /**
     * Constructor.
     *
     * @param delayMillis The number of milliseconds to delay before notifying the state changes
     * to ensure only full state changes get notified, thus removing outliers.
     */
    public MediaScannerStateDelayedNotifier(long delayMillis) {
        mDelayMillis = delayMillis;
        // Main-looper handler, so notifyStateChange and onStateChange always run on the main
        // thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                notifyStateChange(msg.what);
            }
        };
    }

    @Override
    @MainThread
    public final void onChange(boolean isRunning) {
        mLatestReceivedValue = isRunning ? RUNNING : NOT_RUNNING;

        // Wait until the delay has completed and keep adding state changes
        // to ensure only full state changes get notified, thus removing outliers.
        if (mHandler.hasMessages(mLatestReceivedValue)) {
            // A pending message for the same state keeps its original deadline; repeats do not
            // postpone it.
            return;
        } else if (mLatestReceivedValue == RUNNING) {
            // MediaScanner may be restarted during the delay using the same MediaScannerMonitor.
            // So we need to remove any message where RUNNING == false if one of them is RUNNING.
            mHandler.removeMessages(NOT_RUNNING);
        } else {
            mHandler.removeMessages(RUNNING);
        }
        // Example with 1000 ms: RUNNING at 0 and NOT_RUNNING at 300 leave only NOT_RUNNING,
        // delivered at 1300. The short scan is never reported.
        mHandler.sendEmptyMessageDelayed(mLatestReceivedValue, mDelayMillis);
    }

    private void notifyStateChange(int value) {
        if (mLatestNotifiedValue != value) {
            mLatestNotifiedValue = value;
            onStateChange(mLatestNotifiedValue == RUNNING);
        }
    }

    @MainThread
    public abstract void onStateChange(boolean isMediaScannerRunning);
}
