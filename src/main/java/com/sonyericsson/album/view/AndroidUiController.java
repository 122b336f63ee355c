package com.sonyericsson.album.view;

import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;

/**
 * Interface for controlling android ui components via main activity,
 * i.e. main view functionality.
 */
public interface AndroidUiController {

    /**
     * Hide system ui visibility.
     */
    void hideSystemUi();

    /**
     * Make the action bar background transparent and remove the drop shaded.
     *
     * @param transparent True if the action bar background, false otherwise.
     */
    void setSystemUiTransparent(boolean transparent);

    /**
     * Set the visibility for action bar.
     *
     * @param show True if the action bar visible, false otherwise.
     */
    void setSystemUiGradient(boolean show);

    /**
     * Leave item layer mode.
     */
    void hideActionLayer();

    /**
     * Called when an album is clicked.
     *
     * @param album the clicked album
     */
    void onAlbumClicked(Album album);

    /**
     * Called when an album item is clicked.
     *
     * @param item the clicked item
     * @return boolean indicating if the click event should be further delegated
     */
    boolean onItemClicked(AlbumItem item);

    /**
     * Called when content is not found.
     */
    void handleNoContent();

    /**
     * Called when start Android Quick Scroll.
     */
    void startFastScroll();

    /**
     * Called when finish Android Quick Scroll.
     */
    void finishFastScroll();

    /**
     * Called when view is changed.
     */
    void onViewChanged();

    /**
     * Called when an item is long pressed.
     */
    void itemLongPressed();

    /**
     * Call when there is any change in Option Menu.
     */
    void invalidateOptionsMenu();
}
