package com.sonyericsson.album.view;

import com.sonyericsson.album.list.AlbumItem;

/**
 * A callback interface for the content view.
 */
public interface ViewCallback {

    /**
     * Called when a cursor is successfully loaded or when the view is otherwise in an appropriate
     * state for performing this action.
     */
    void onViewChanged();

    /**
     * Called when the view has determined that there is no content to show and an appropriate UI
     * should be shown.
     */
    void handleNoContent();

    /**
     * Called when the view or an event has determined that the action layer should be hidden.
     */
    void hideActionLayer();

    /**
     * Hides the system UI for the fullscreen UI.
     */
    void hideSystemUi();

    /**
     * Informs an object that the main content is pressed for an long time.
     */
    void itemLongPressed();

    /**
     * Invalidates the options menu to callback what its to be contained
     * in the different states in the Gallery
     */
    void invalidateOptionsMenu();

    /**
     * Callback from the view that an item click has occurred tat it can't
     * handle.
     * @param item The item to be intercepted
     * @return True if the item was intercepted, otherwise false.
     */
    boolean onItemClicked(AlbumItem item);

    /**
     * Set transparent option for system-bar.
     *
     * @param on True for transparent false for normal.
     */
    void setSystemUiTransparent(boolean on);

}
