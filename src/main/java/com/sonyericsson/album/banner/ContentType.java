package com.sonyericsson.album.banner;

/**
 * Identification of the different content types handled by the banner.
 */
public enum ContentType {

    /**
     * Unknown source.
     */
    UNKNOWN,

    /**
     * MediaStore.
     */
    LOCAL,

    /**
     * Play Memories online.
     */
    PMO,

    /**
     * Favorites.
     */
    FAVORITES
}
