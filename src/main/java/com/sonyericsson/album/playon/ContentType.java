package com.sonyericsson.album.playon;

/**
 * The possible types of objects that can be played (or viewed) to the Media Render
 */
public enum ContentType {
    /**
     * The object is an Image
     */
    IMAGE,
    /**
     * The object is an Audio file
     */
    AUDIO,
    /**
     * The object is an Video file
     */
    VIDEO,
    /**
     * Unknown content
     */
    UKNOWN;
}
