package com.sonyericsson.album.online.playmemories.provider;

/**
 * Possible values for "ExistsLocally" attribute.
 */
public interface ExistsLocally {
    /**
     * Stored as the integers 0 and 1, since SQLite has no boolean column type.
     */
    int FALSE = 0;
    int TRUE = 1;
}
