package com.sonyericsson.album.adapter;

import com.sonyericsson.album.list.ListItem;

/**
 * Interface to be implemented by adapters that wants to support fullscreen image showing.
 */
public interface FullscreenAdapter extends Adapter {

    /**
     * Gets the current fullscreen position.
     *
     * @param gridViewPos the current grid view position.
     * @return the fullscreen position to start at.
     */
    int getFullscreenPosition(int gridViewPos);

    /**
     * Gets the current number of album items.
     *
     * @return the number of album items.
     */
    int getAlbumItemCount();

    /**
     * Gets the album item at the given position.
     *
     * @param position the (fullscreen) position to get album item for.
     * @return an album item at given position.
     */
    ListItem getAlbumItem(int position);
}
