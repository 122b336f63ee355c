package com.sonyericsson.album.actionlayer.data;

import com.sonyericsson.album.list.AlbumItem;

/**
 * Class used for providing all data needed to setup the actionlayer
 */
public abstract class ActionLayerData {

    /**
     * Enum defining the different types we deal with in the action layer. These map to their
     * equivalent in the presentation portion.
     */
    public enum ActionLayerDataType {
        /**
         * Constants are listed in the same order as in the presentation layer's own type enum.
         */
        MEDIA,
        BURST
    }

    /**
     * Set once in the constructor and never reassigned; it is not checked, so a null album item is
     * passed through to getAlbumItem().
     */
    private final AlbumItem mAlbumItem;

    /**
     * Constructor for base setting the albumItem for the current selected item.
     * @param albumItem The current selected album item.
     */
    public ActionLayerData(AlbumItem albumItem) {
        mAlbumItem = albumItem;
    }

    /**
     * Returns the {@link ActionLayerData.ActionLayerDataType} that represents the concrete implementation.
     * @return The {@link ActionLayerData.ActionLayerDataType} of the implementing class.
     */
    public abstract ActionLayerDataType getType();

    /**
     * Returns the current {@link AlbumItem} that is connected to this data.
     * @return The current {@link AlbumItem}.
     */
    public AlbumItem getAlbumItem() {
        return mAlbumItem;
    }

}
