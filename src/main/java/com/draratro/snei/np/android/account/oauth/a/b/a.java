package com.draratro.snei.np.android.account.oauth.a.b;

import android.os.Bundle;

/**
 * Library-wide state: the receiver of the web sign-in's response while a sign-in is pending.
 */
public final class a {

    /**
     * Receives the web sign-in's response.
     */
    public interface Receiver {
        /** @param response the authorization response */
        void onSuccess(Bundle response);

        /** @param response the error response, with its reason code under "pD3" */
        void onError(Bundle response);
    }

    private static final a INSTANCE = new a();

    private Receiver mReceiver;

    private a() {
    }

    /** @return the library state */
    public static a a() {
        return INSTANCE;
    }

    /**
     * Sets or clears the receiver of the pending sign-in.
     *
     * @param receiver the receiver, or null
     */
    public synchronized void a(Receiver receiver) {
        mReceiver = receiver;
    }

    /** @return whether a sign-in waits for its response */
    public synchronized boolean c() {
        return mReceiver != null;
    }

    /**
     * Hands a success response to the pending sign-in, which is then done.
     *
     * @param response the authorization response
     */
    public void b(Bundle response) {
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
    public void a(Bundle response) {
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
