package com.sonyericsson.album.list;

/**
 * Item modes.
 */
public enum ItemModes {
    /**
     * When we're in local mode,
     * i.e. collections and items are based on local media databases.
     */
    LOCAL,

    /**
     * When we're in online mode,
     * i.e. collections and items are based on online service databases.
     */
    ONLINE
}
