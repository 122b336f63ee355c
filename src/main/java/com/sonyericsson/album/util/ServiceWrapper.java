/*
 * A connectable service that can connect, disconnect and report its state, with callbacks for
 * success and failure.
 */
package com.sonyericsson.album.util;

public interface ServiceWrapper {

    void connect();

    void disconnect();

    boolean isConnected();

    interface ConnectionCallbacks {
        void onConnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed();
    }
}
