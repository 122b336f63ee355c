package com.sonyericsson.album.fullscreen.presentation.data;

import com.sonyericsson.album.list.AlbumItem;

/**
 * Preparation data object for presentations.
 */
public abstract class PresentationData {
    /**
     * Set once in the constructor and never changed afterwards; a null item is accepted unchecked.
     */
    private final AlbumItem mAlbumItem;

    /**
     * Enum for PresentationDataTypes.
     */
    public enum PresentationDataType {
        /**
         * Each value matches one subclass: MEDIA for MediaPresentationData, BURST for
         * BurstPresentationData.
         */
        MEDIA,
        BURST
    }

    /**
     * PresentationData with all neccessary data for the presentation.
     * @param albumItem AlbumItem for the presentation.
     */
    public PresentationData(AlbumItem albumItem) {
        mAlbumItem = albumItem;
    }

    /**
     * Get the abstract type
     * @return The abstract type.
     */
    public abstract PresentationDataType getType();

    /**
     * Get the albumItem.
     * @return The albumItem.
     */
    public AlbumItem getAlbumItem() {
        return mAlbumItem;
    }

}
