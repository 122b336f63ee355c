package com.sonyericsson.album.amazon.facade.action;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.facade.ActionCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Super class for action to Amazon Cloud.
 * SubClass will perform following to each action process.
 * - Start
 * - Stop when on-going
 * - Complete the action
 * - Cancel the action
 */
public abstract class BaseAction {
    /**
     * Message codes reach only the handler of the action that sent them, so subclasses may reuse
     * these values for their own codes.
     */
    static final int ACTION_MESSAGE_COMPLETE = 0;
    static final int ACTION_MESSAGE_STOP = 1;
    /**
     * Tasks run one at a time in the order submitted, on a thread other than the main thread.
     */
    protected final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final InternalHandler mUiHandler;
    protected Activity mActivity;
    protected final ActionCallback mCallback;

    /**
     * Create a base action.
     * @param callback The action callback method.
     * @param activity The main activity from which the action is called.
     */
    public BaseAction(@NonNull ActionCallback callback, @NonNull Activity activity) {
        mCallback = callback;
        mActivity = activity;
        // The handler is bound to the main looper whatever thread builds the action.
        mUiHandler = new InternalHandler();
    }

    /**
     * Disposes this action.
     */
    public void dispose() {
        Logger.d("dispose()");
        // shutdown() lets a task that is already running finish, but the executor accepts no new
        // tasks.
        mExecutor.shutdown();
        mActivity = null;
    }

    /**
     * Start the action. Call {@link #dispose()} when no longer used.
     */
    public abstract void start();

    /**
     * Stop the action.
     */
    public abstract void stop();

    /**
     * Sub class should implement this.
     * 
     * @param msg
     *            The dispatch message.
     */
    protected abstract void handleActionMessage(Message msg);

    protected void removeMessages(int message) {
        // Only removes messages of this type that are still queued; a message already being
        // handled is not affected.
        mUiHandler.removeMessages(message);
    }

    /**
     * Send message for action
     * @param messageType one of the action and result pair which message handled in
     *            {@link #handleActionMessage(Message)} method.
     */
    protected void sendMessage(int messageType) {
        Message msg = mUiHandler.obtainMessage(messageType);
        mUiHandler.sendMessage(msg);
    }

    /**
     * Send message for action
     * @param type one of the action and result pair which message handled in
     *            {@link #handleActionMessage(Message)} method.
     * @param arg1
     *            The argument for message.
     * @param arg2
     *            The argument for message.
     * @param obj
     *            The object for message.
     */
    protected void sendMessage(int type, int arg1, int arg2, Object obj) {
        Message msg = mUiHandler.obtainMessage(type, arg1, arg2, obj);
        mUiHandler.sendMessage(msg);
    }

    private class InternalHandler extends Handler {
        public InternalHandler() {
            // Bound to the main looper so that handleActionMessage always runs on the UI thread,
            // even when worker tasks send the messages.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            handleActionMessage(msg);
        }
    }
}
