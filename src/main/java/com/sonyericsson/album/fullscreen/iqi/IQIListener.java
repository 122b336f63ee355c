package com.sonyericsson.album.fullscreen.iqi;

/**
 * Listener for intelligent quality indicator events.
 */
public interface IQIListener {

    /**
     * Enabling intelligent quality indicator.
     */
    void onEnableIQI();

    /**
     * Disabling intelligent quality indicator.
     */
    void onDisableIQI();

    /**
     * Updates the intelligent quality values when viewport is updated.
     */
    void onUpdateIQIValues();
}
