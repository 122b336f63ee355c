package com.sonyericsson.album.playon;

/**
 * Reports the PlayOn device state and which casting mode, if any, is connected.
 */
public interface ConnectionStatus {
    /**
     * @return the current play on state.
     */
    public PlayOnDeviceState getDeviceState();

    /**
     * @return true means connected to dlna mode, false otherwise.
     */
    public boolean isConnectedToDlna();

    /**
     * @return true means connected to miracast mode, false otherwise.
     */
    public boolean isConnectedToMiracast();
}
