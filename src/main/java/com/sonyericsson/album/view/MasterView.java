package com.sonyericsson.album.view;

import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.list.Album;

/**
 * Interface to be implemented by all master view implementations.
 */
public interface MasterView extends AlbumView {

    /**
     * Mark a dashboard item.
     *
     * @param item The item to mark.
     */
    void setDashBoardItemMarked(int item);

    /**
     * Sets the viewport used for the layout.
     *
     * @param viewportWidth The width of the viewport.
     */
    void setViewportForLayout(int viewportWidth);

    /**
     * Creates an adapter for the current album.
     *
     * @return The new Adapter.
     */
    Adapter createAlbumAdapter();

    /**
     * Animates the view in.
     */
    void animateIn();

    /**
     * Animates the view out.
     */
    void animateOut();

    /**
     * Returns the album for the given index, or null if the wanted object can not be
     * resolved.
     *
     * @param index The index of the album.
     * @return The album for the given index, or null if unresolved.
     */
    Album getAlbumAtIndex(int index);
}
