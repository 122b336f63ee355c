package com.sonyericsson.album.playon;

/**
 * Interface to notify listeners that a device has connected or disconnected
 */
public interface DeviceListener {

    /**
     * Device has connected
     * @param connectionTypes ConnectionTypes - the type of the connection that
     *                        is established
     */
    void onDeviceConnected(ConnectionTypes connectionTypes);

    /**
     * Device has disconnected
     */
    void onDeviceDisconnected();

    /**
     * Availability of devices has changed.
     *
     * @param isAvailable <code>true</code> if there are any available devices.
     */
    void onDeviceAvailabilityChanged(boolean isAvailable);

}
