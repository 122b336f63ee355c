package com.sonyericsson.album.aggregator.properties;

/**
 * Keys for property values.
 */
public enum PropertyKeys {

    /**
     * MIME_TYPE holds the mime type as a String value.
     */
    MIME_TYPE,

    /**
     * getDummyProperties never sets this key. It fills only MIME_TYPE and one of FILE_PATH or
     * HIGH_RES_URI.
     */
    ID,

    /**
     * FILE_PATH holds the file path as a String value.
     */
    FILE_PATH,

    /**
     * HIGH_RES_URI holds the http uri as a String value.
     */
    HIGH_RES_URI
}
