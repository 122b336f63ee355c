/*
 * Drives periodic playback-position requests to a Callback from a HandlerThread. createThread
 * binds a Handler on that thread to PollingThread, and the other methods only post or remove its
 * messages, doing nothing when no handler exists. startThread posts MSG_GET_POSITION_FIRST at
 * once, which requests without a seek and starts a MSG_GET_POSITION_REGULARLY loop that repeats
 * every 5000 ms. requestUpdateForOnShot adds a single request 2000 ms later. Each request is
 * passed on only while enableGetPosition has set the shared atomic flag.
 */
package com.velnenor.somcmediarouter.provider.dlna;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.velnenor.somcmediarouter.provider.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;

final class PollingManager {
    private static final String TAG = PollingManager.class.getSimpleName();
    private final Callback mCallback;

    /**
     * Interval between regular polls, and also the delay that restartThread applies.
     */
    private static final int POLLING_INTERVAL_MSEC = 5000;
    private static final int INITIAL_DELAY_MSEC = 0;
    /**
     * Delay before a one-shot request; posting again within this time replaces the pending
     * request.
     */
    private static final int SEEK_DELAY_MSEC = 2000;
    private PollingThread mPollingThread = new PollingThread();
    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;
    /**
     * Written by enableGetPosition and disableGetPosition from the callers' threads and read on
     * the polling thread, hence atomic.
     */
    private AtomicBoolean mUpdatePlaybackPosition = new AtomicBoolean(false);

    PollingManager(Callback callback) {
        mCallback = callback;
    }

    /**
     * Create polling thread.
     */
    public void createThread() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "createThread()");
        }
        mHandlerThread = new HandlerThread("PollingThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        // getLooper waits for the thread's looper and returns null if the thread is not alive. In
        // that case mHandler stays null and every scheduling method returns without effect.
        if (null != looper) {
            synchronized (mPollingThread) {
                mHandler = new Handler(looper, mPollingThread);
            }
        }
    }

    /**
     * Stop threads.
     */
    public void stopThread() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "stopThread()");
        }
        if (mHandlerThread != null) {
            // Quitting drops every pending message, so polling and any one-shot request stop;
            // later calls find mHandler null and return.
            mHandler.getLooper().quit();
            mHandlerThread = null;
            mHandler = null;
        }
    }

    /**
     * Start the thread.
     */
    public void startThread() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "startThread()");
        }
        if (null == mHandler) {
            return;
        }
        // Pending regular and first messages are removed so that a repeated start does not run two
        // regular loops; a pending one-shot request is left as it is.
        mHandler.removeMessages(PollingThread.MSG_GET_POSITION_REGULARLY);
        mHandler.removeMessages(PollingThread.MSG_GET_POSITION_FIRST);
        mHandler.sendEmptyMessageDelayed(PollingThread.MSG_GET_POSITION_FIRST, INITIAL_DELAY_MSEC);
    }

    /**
     * Restart the thread.
     */
    public void restartThread() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "restartThread()");
        }
        if (null == mHandler) {
            return;
        }
        // Pushes the next regular poll a full interval away. The loop continues from there because
        // each REGULARLY message reposts itself.
        mHandler.removeMessages(PollingThread.MSG_GET_POSITION_REGULARLY);
        mHandler.sendEmptyMessageDelayed(PollingThread.MSG_GET_POSITION_REGULARLY,
                POLLING_INTERVAL_MSEC);
    }

    /**
     * Request the thread to execute one shot update.
     */
    public void requestUpdateForOnShot() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "requestUpdateForOnShot()");
        }
        if (null == mHandler) {
            return;
        }
        // Removing first means a burst of requests leaves only one request, 2000 ms after the
        // last.
        mHandler.removeMessages(PollingThread.MSG_GET_POSITION_ON_SHOT);
        mHandler.sendEmptyMessageDelayed(
                PollingThread.MSG_GET_POSITION_ON_SHOT, SEEK_DELAY_MSEC);
    }

    /**
     * Cancel one shot update.
     */
    public void cancelUpdateForOnShot() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "cancelUpdateForOnShot()");
        }
        if (null == mHandler) {
            return;
        }
        mHandler.removeMessages(PollingThread.MSG_GET_POSITION_ON_SHOT);
    }

    /**
     * Enable to execute updating current media position.
     */
    public void enableGetPosition() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "enableGetPosition()");
        }
        mUpdatePlaybackPosition.set(true);
    }

    /**
     * Disable to execute updating current media position.
     */
    public void disableGetPosition() {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "disableGetPosition()");
        }
        mUpdatePlaybackPosition.set(false);
    }

    private class PollingThread implements Handler.Callback {

        private static final int MSG_GET_POSITION_REGULARLY = 0;
        private static final int MSG_GET_POSITION_ON_SHOT = 1;
        private static final int MSG_GET_POSITION_FIRST = 2;

        @Override
        public boolean handleMessage(Message msg) {
            // The handler that delivered this message, used to repost on the same thread.
            Handler handler = msg.getTarget();
            if (msg.what == MSG_GET_POSITION_REGULARLY) {
                // A regular poll is skipped while a one-shot request is pending, but the loop is
                // still rescheduled.
                if (!handler.hasMessages(MSG_GET_POSITION_ON_SHOT)) {
                    notifyUpdatePosition(true);
                }
                handler.sendEmptyMessageDelayed(
                        MSG_GET_POSITION_REGULARLY, POLLING_INTERVAL_MSEC);
                return true;
            } else if (msg.what == MSG_GET_POSITION_ON_SHOT) {
                notifyUpdatePosition(true);
                return true;
            } else if (msg.what == MSG_GET_POSITION_FIRST) {
                // The first request asks for no seek, while regular and one-shot requests pass
                // true.
                notifyUpdatePosition(false);
                handler.sendEmptyMessageDelayed(
                        MSG_GET_POSITION_REGULARLY, POLLING_INTERVAL_MSEC);
                return true;
            }
            // Returning false lets the Handler fall through to its own handleMessage for unknown
            // codes.
            return false;
        }

        private void notifyUpdatePosition(boolean needSeek) {
            // Checked at delivery time, so disabling stops the callbacks without removing queued
            // messages.
            if (mUpdatePlaybackPosition.get()) {
                mCallback.requestUpdatePosition(needSeek);
            }
        }
    }

    /**
     * Callback interface.
     */
    public interface Callback {
        /**
         * Called on the polling thread.
         */
        void requestUpdatePosition(boolean needSeek);
    }
}
