package com.sonyericsson.album.fullscreen.presentation.data;

import com.sonyericsson.album.list.AlbumItem;

/**
 * Presentation data for {@link com.sonyericsson.album.fullscreen.presentation.PresentationType#IMAGE_BROWSER} in
 * the fullscreen.
 * Contains only {@link AlbumItem}.
 */
public class MediaPresentationData extends PresentationData {

    /**
     * Media presentation data with all neccessary data for the presentation.
     * @param albumItem AlbumItem for fullscreen.
     */
    public MediaPresentationData(AlbumItem albumItem) {
        super(albumItem);
    }

    @Override
    public PresentationDataType getType() {
        // MEDIA marks data that carries only the album item and no adapter, unlike BURST data.
        return PresentationDataType.MEDIA;
    }
}
