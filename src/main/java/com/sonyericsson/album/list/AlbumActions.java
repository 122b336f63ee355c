package com.sonyericsson.album.list;

/**
 * Album action enums. Values intention: reply on default actions to folder/collection of data.
 */
public enum AlbumActions {

    /**
     * Move the album.
     */
    MOVE,

    /**
     * Unsubscribe from this album.
     */
    UNSUBSCRIBE,

    /**
     * Create a shortcut on the home screen.
     */
    CREATE_SHORTCUT,

    /**
     * Action passed on from the album structure to the level where it can be used.
     */
    THROW
}
