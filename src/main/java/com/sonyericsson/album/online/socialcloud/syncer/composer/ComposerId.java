package com.sonyericsson.album.online.socialcloud.syncer.composer;

/**
 * Id of composers.
 *
 */
public enum ComposerId {

    /**
     * Albums id.
     */
    ALBUMS,

    /**
     * Album photos id.
     */
    ALBUM_PHOTOS,

    /**
     * Services id.
     */
    SERVICES
}
