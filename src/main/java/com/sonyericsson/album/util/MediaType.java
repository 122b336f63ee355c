package com.sonyericsson.album.util;

/**
 * MediaType.
 */
public enum MediaType {
    /**
     * Image type.
     */
    IMAGE,

    /**
     * Video type.
     */
    VIDEO,

    /**
     * This is the type that is been used when it's unknown if a folder
     * contains images or videos.
     */
    UNKNOWN
}
