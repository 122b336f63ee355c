package com.sonyericsson.album.playon;

/**
 * This enum represents the device state of PlayOn.
 */
public enum PlayOnDeviceState {
    /**
     * AVAILABLE and NOT_AVAILABLE carry no mode. Each CONNECTED value names the mode in use.
     */
    AVAILABLE,
    NOT_AVAILABLE,
    CONNECTED_DLNA,
    CONNECTED_MIRACAST,
    CONNECTED_DLNACAST,
    CONNECTED_GOOGLECAST,
}
