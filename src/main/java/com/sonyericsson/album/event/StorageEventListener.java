package com.sonyericsson.album.event;

/**
 * A StorageEventListener can be used to listen for changes in storage status
 * while running.
 */
public interface StorageEventListener {
    /**
     * Called when the storage becomes unavailable.
     */
    void onStorageUnavailable();
}
