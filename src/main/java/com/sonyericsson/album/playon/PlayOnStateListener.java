package com.sonyericsson.album.playon;

/**
 * Listener interface for PlayOnManagerInterface
 */
public interface PlayOnStateListener {
    /**
     * Called when device state change
     *
     * @param manager PlayOnManagerInterface
     * @param newState new Playon state
     */
    void onDeviceStateChange(PlayOnManagerInterface manager, PlayOnDeviceState newState);

    /**
     * Called when media state change
     *
     * @param manager PlayOnManagerInterface
     * @param newState new media Playon state
     */
    void onMediaStateChange(PlayOnManagerInterface manager, PlayOnMediaState newState);

    /**
     * Called when output state change
     *
     * @param manager PlayOnManagerInterface
     * @param newState new output Playon state
     */
    void onOutputStateChange(PlayOnManagerInterface manager, PlayOnOutputState newState);
}
