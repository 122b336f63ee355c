package com.sonyericsson.album.playon;

/** Listener for Play On device changes. */
public interface PlayOnDeviceListener {
    /** Called when the device availability has changed. */
    void onDeviceAvailabilityChanged();

    /** Called when a new Play On connection to a device has been established. */
    void onNewDeviceConnectionEstablished();
}
