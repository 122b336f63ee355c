package com.sonyericsson.album.playon;

/**
 * Listener for PlayOn state changes.
 */
public interface StateListener {
    /**
     * Callback when the device state has changed.
     *
     * @param state The new device state.
     */
    void onDeviceStateChange(PlayOnDeviceState state);

    /**
     * Callback when the output state has changed.
     *
     * @param state The new output state.
     */
    void onOutputStateChange(PlayOnOutputState state);

    /**
     * Callback when the media state has changed.
     *
     * @param state The new media state.
     */
    void onMediaStateChange(PlayOnMediaState state);
}
