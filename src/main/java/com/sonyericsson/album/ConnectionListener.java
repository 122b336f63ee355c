package com.sonyericsson.album;

/**
 * Listener that gets notified when a DLNA device has been connected.
 */
public interface ConnectionListener {

    /**
     * Called when a DLNA device is connected.
     */
    void onDlnaDeviceConnected();

}
