package com.sonyericsson.album.view;

import android.view.MenuItem;

/**
 *  Defines the extra methods required when the list is showing an online resource/service.
 */
public interface OnlineMenuOwner {

    /**
     * Set the refresh on click listener
     * @param item the menu item to set the listener on
     */
    void setRefreshClickListener(MenuItem item);

    /**
     * Reloads the sync state of the item displayed in the list
     */
    void reloadSyncState();

}
