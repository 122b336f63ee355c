package com.sonyericsson.album.online.upload.ui;

/**
 * Observer interface to get the notification from the data changed.
 */
public interface DataObserver {

    /**
     * Called when Sharing Data changed.
     */
    void onShareDataChanged();

    /**
     * Called when Plugin Initialized.
     */
    void onPluginInitialized();
}
