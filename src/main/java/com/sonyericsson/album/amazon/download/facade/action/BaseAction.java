package com.sonyericsson.album.amazon.download.facade.action;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.download.facade.ActionCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * BaseAction.
 */
public abstract class BaseAction {

    static final int ACTION_MESSAGE_COMPLETE = 0;

    static final int ACTION_MESSAGE_STOP = 1;

    /**
     * Executor for background action.
     */
    protected final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Callback for facade.
     */
    protected final ActionCallback mCallback;

    /**
     * Handler to communicate with sub action.
     */
    private final InternalHandler mUiHandler;

    /**
     * Activity to display UI.
     */
    protected Activity mActivity;

    /**
     * BaseAction constructor.
     *
     * @param callback action callback.
     * @param activity current activity.
     */
    public BaseAction(@NonNull ActionCallback callback, @NonNull Activity activity) {
        super();
        mCallback = callback;
        mActivity = activity;
        // Bound to the main looper, so handleActionMessage always runs on the main thread, even
        // when sendMessage is called from the executor thread.
        mUiHandler = new InternalHandler();
    }

    /**
     * Dispose action. Shutdown thread pool.
     */
    public void dispose() {
        Logger.d("dispose()");
        // shutdown() lets a running task finish without interrupting it. After this, submitting to
        // mExecutor throws RejectedExecutionException.
        mExecutor.shutdown();
        // Subclass code that reaches mActivity after dispose throws NullPointerException.
        mActivity = null;
    }

    /**
     * Send message to action self.
     *
     * @param messageId to send.
     */
    protected void sendMessage(int messageId) {
        Message message = mUiHandler.obtainMessage(messageId);
        mUiHandler.sendMessage(message);
    }

    /**
     * Remove message.
     *
     * @param messageId to remove.
     */
    protected void removeMessages(int messageId) {
        // Only messages still pending with this id are dropped. A message already being handled is
        // not affected.
        mUiHandler.removeMessages(messageId);
    }
    /**
     * Send message to action self.
     *
     * @param messageId to send.
     * @param arg1 for message.
     * @param arg2 for message.
     * @param obj for message.
     */
    protected void sendMessage(int messageId, int arg1, int arg2, Object obj) {
        Message message = mUiHandler.obtainMessage(messageId, arg1, arg2, obj);
        mUiHandler.sendMessage(message);
    }

    /**
     * Handle action message.
     *
     * @param message to handle.
     */
    protected abstract void handleActionMessage(Message message);
    /**
     * Start action.
     */
    public abstract void start();

    /**
     * Stop action.
     */
    public abstract void stop();

    /**
     * Handler in charge of running the main UI thread.
     */
    private class InternalHandler extends Handler {
        /**
         * Constructor.
         */
        public InternalHandler() {
            // Uses the main looper whatever thread constructs the action.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            handleActionMessage(msg);
        }
    }
}
