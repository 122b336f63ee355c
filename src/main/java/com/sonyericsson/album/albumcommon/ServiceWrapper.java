package com.sonyericsson.album.albumcommon;

/**
 * Wrapper for "connectable" services. This interface manages the connection
 * state of the service.
 */
public interface ServiceWrapper {
    /**
     * Connect the service.
     */
    void connect();

    /**
     * Disconnect the service.
     */
    void disconnect();

    /**
     * Returns true if service is connected.
     *
     * @return True if service is connected, false otherwise.
     */
    boolean isConnected();

    /**
     * Interface for callbacks when the service connects successfully.
     */
    interface ConnectionCallbacks {
        /**
         * Called when the service connects.
         */
        void onConnected();
    }

    /**
     * Interface for callbacks when the service fails to connect.
     */
    interface OnConnectionFailedListener {
        /**
         * Called when the service fails to connect.
         */
        void onConnectionFailed();
    }
}
