package com.sonyericsson.album.adapter;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.list.AlbumItem;

/**
 * ItemAdapter used for representing objects that contain a banner and possibly an AlbumItem
 */
public interface BannerAdapter extends ItemAdapter {

    /**
     * Load content for this adapter
     */
    void load();

    /**
     * Gets the title for this adapter
     * @return the title of this adapter
     */
    String getTitle();

    /**
     * Checks if a given position can be selected
     */
    boolean isValidPosition(int position);

    /**
     * @return an {@link AlbumItem} that should be displayed, or null if there is no item to show
     */
    AlbumItem getItem();

    /**
     * @return the next {@link AlbumItem} that should be displayed,
     * or null if there is no item to show
     */
    AlbumItem getNextItem();

    /**
     * @return the contentType of this adapter
     */
    ContentTypes getContentType();

    /**
     * @return the {@link ItemBroker} of this adapter
     */
    ItemBroker getBroker();

}
