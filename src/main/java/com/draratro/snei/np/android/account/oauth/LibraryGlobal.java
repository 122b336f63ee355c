package com.draratro.snei.np.android.account.oauth;

import android.os.Bundle;

/**
 * Library-wide state: the receiver of the web sign-in's response while a sign-in is pending.
 */
public final class LibraryGlobal {

    /**
     * Receives the web sign-in's response.
     */
    public interface Receiver {
        /** @param response the authorization response */
        void onSuccess(Bundle response);

        /** @param response the error response, with its reason code under "pD3" */
        void onError(Bundle response);
    }

    private static final LibraryGlobal INSTANCE = new LibraryGlobal();

    private Receiver mReceiver;

    private LibraryGlobal() {
    }

    /** @return the library state */
    public static LibraryGlobal getInstance() {
        return INSTANCE;
    }

    /**
     * Sets or clears the receiver of the pending sign-in.
     *
     * @param receiver the receiver, or null
     */
    public synchronized void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    /** @return whether a sign-in waits for its response */
    public synchronized boolean hasReceiver() {
        return mReceiver != null;
    }

    /**
     * Hands a success response to the pending sign-in, which is then done.
     *
     * @param response the authorization response
     */
    public void deliverSuccess(Bundle response) {
        Receiver receiver = take();
        if (receiver != null) {
            receiver.onSuccess(response);
        }
    }

    /**
     * Hands an error response to the pending sign-in, which is then done.
     *
     * @param response the error response
     */
    public void deliverError(Bundle response) {
        Receiver receiver = take();
        if (receiver != null) {
            receiver.onError(response);
        }
    }

    private synchronized Receiver take() {
        Receiver receiver = mReceiver;
        mReceiver = null;
        return receiver;
    }
}
