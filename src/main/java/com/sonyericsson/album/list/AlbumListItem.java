package com.sonyericsson.album.list;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * List item of Album type.
 */
public interface AlbumListItem extends ListItem {

    /** Constant used for undefined Size. */
    int UNKNOWN_SIZE = -1;

    /**
     * Get the title/name of this ListItem.
     * @return The name of this ListItem.
     */
    public abstract String getTitle();

    /**
     * Get the size, number of items, of this ListItem.
     * @return The size of this ListItem.
     */
    public abstract int getSize();

    /**
     * Get a list of ListItems used as preview of this album.
     * @return The list of ListItems.
     */
    public abstract List<ListItem> getPreviewItems();

    /**
     * Get the Default icon to be used in the user interface.
     *
     * @return The Drawable
     */
    public abstract Drawable getDefaultIcon();

}
