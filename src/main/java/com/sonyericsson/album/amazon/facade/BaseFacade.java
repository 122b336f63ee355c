/*
 * Runs a queue of actions one at a time: only the head action is started, and it reports back
 * through mCallback. The callback posts a message to a handler on the main looper, so the queue
 * changes that follow completion or cancellation happen on the main thread. On completion the head
 * is disposed and the next action started; on cancel every queued action is disposed. Subclasses
 * fill the queue and then call startAction.
 */
package com.sonyericsson.album.amazon.facade;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.facade.action.BaseAction;

import java.util.LinkedList;
import java.util.Queue;

abstract class BaseFacade {

    final Queue<BaseAction> mActionQueue = new LinkedList<>();
    ActionCallback mCallback = new ActionCallback() {
        @Override
        public void onCancel() {
            Logger.d("onCancel() " + getClass().getSimpleName());
            mActionCallbackHandler.sendEmptyMessage(ACTION_CANCEL);
        }

        @Override
        public void onComplete(@Nullable Activity activity, @Nullable DownloadInfo info) {
            Logger.d("onComplete() " + getClass().getSimpleName());
            mActionCallbackHandler.sendEmptyMessage(ACTION_COMPLETED);
        }
    };

    final FacadeActionHandler mActionCallbackHandler = new FacadeActionHandler(Looper.getMainLooper());

    static final int ACTION_COMPLETED = 0;
    static final int ACTION_CANCEL = 1;

    private void disposeAction() {
        BaseAction action = mActionQueue.poll();
        if (action != null) {
            action.dispose();
        }
    }

    private synchronized void disposeActionAll() {
        while (!mActionQueue.isEmpty()) {
            disposeAction();
        }
    }

    /**
     * Keeps only the current action queued while it stops and disposes the rest, so its later
     * complete or cancel callback finds just that action to dispose.
     */
    private void stopAction() {
        BaseAction action = mActionQueue.poll();
        if (action == null) {
            return;
        }
        disposeActionAll();
        mActionQueue.add(action);
        action.stop();
    }

    /**
     * Starts the head without removing it; it stays queued until its completion message disposes
     * it.
     */
    void startAction() {
        BaseAction action = mActionQueue.peek();
        if (action != null) {
            action.start();
        }
    }

    @MainThread
    public synchronized void stop() {
        Logger.d("stop()");
        stopAction();
    }

    class FacadeActionHandler extends Handler {
        FacadeActionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_COMPLETED:
                    disposeAction();
                    startAction();
                    break;
                case ACTION_CANCEL:
                    disposeActionAll();
                    break;
                default:
                    break;
            }
        }
    }
}
