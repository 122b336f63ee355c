/*
 * Callback with no arguments, invoked by SyncStatus after every count update.
 */
package com.sonyericsson.album.online.sync;

public interface SyncStatusListener {
    void onSyncStatusChanged();
}
