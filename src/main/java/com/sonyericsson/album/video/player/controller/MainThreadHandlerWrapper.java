package com.sonyericsson.album.video.player.controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Posts the notifications of the media player handler to the main thread handler. With no main
 * thread handler every call does nothing.
 */
class MainThreadHandlerWrapper {

    private final Handler mHandler;

    /**
     * Constructor.
     * @param handler The handler of the main thread
     */
    MainThreadHandlerWrapper(Handler handler) {
        mHandler = handler;
    }

    /**
     * Sends a message with no data.
     * @param what The message code
     */
    void sendEmptyMessage(int what) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Sends a message with two int arguments.
     * @param what The message code
     * @param arg1 The first argument
     * @param arg2 The second argument
     */
    void sendMessageWithArgs(int what, int arg1, int arg2) {
        if (mHandler != null) {
            mHandler.obtainMessage(what, arg1, arg2).sendToTarget();
        }
    }

    /**
     * Sends a message with an object.
     * @param what The message code
     * @param obj The object
     */
    void sendMessageWithObject(int what, Object obj) {
        if (mHandler != null) {
            mHandler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /**
     * Sends a message with a bundle as its data.
     * @param what The message code
     * @param bundle The data
     */
    void sendMessageWithBundle(int what, Bundle bundle) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(what);
            message.setData(bundle);
            message.sendToTarget();
        }
    }

    /**
     * Sends an error message with a bundle as its data. The error goes to the front of the queue,
     * so the main thread sees it before the state updates still waiting there.
     * @param what The message code
     * @param bundle The error data
     */
    void sendErrorMessage(int what, Bundle bundle) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(what);
            message.setData(bundle);
            mHandler.sendMessageAtFrontOfQueue(message);
        }
    }

    /**
     * Removes the pending messages with a code.
     * @param what The message code
     */
    void removeMessages(int what) {
        if (mHandler != null) {
            mHandler.removeMessages(what);
        }
    }
}
