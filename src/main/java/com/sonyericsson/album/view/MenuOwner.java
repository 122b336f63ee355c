package com.sonyericsson.album.view;

import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.list.Album;

/**
 * Defines the owner of the options menu.
 */
public interface MenuOwner {
    /**
     * Gets the view title.
     *
     * @return The view title, may be null
     */
    String getViewTitle();

    /**
     * Gets the current state.
     *
     * @return The current state, may be null
     */
    State getCurrentState();

    /**
     * Gets the current album.
     *
     * @return The current album, may be null
     */
    Album getCurrentAlbum();

    /**
     * Gets the current adapter.
     *
     * @return The current adapter
     */
    Adapter getAdapter();

    /**
     * If it is applicable or no.
     *
     * @return true  If it is applicable
     */
    boolean isSelectionModeApplicable();
}
