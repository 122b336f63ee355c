package com.sonyericsson.album.actionlayer.data;

import com.sonyericsson.album.list.AlbumItem;

/**
 * Class for handling active state of a single image.
 */
public class MediaActionLayerData extends ActionLayerData {

    /**
     * Constructor for requiring the correct data.
     * @param albumItem The current {@link AlbumItem} in presentation.
     */
    public MediaActionLayerData(AlbumItem albumItem) {
        // A single media item needs nothing beyond the album item held by the base class.
        super(albumItem);
    }

    @Override
    public ActionLayerDataType getType() {
        return ActionLayerDataType.MEDIA;
    }
}
