package com.sonyericsson.album.drawer;

/**
 * Callback interface for observing changes.
 */
public interface DrawerObserver {

    /**
     * Called when there are drawer-content changes.
     */
    void onContentChange();
}
