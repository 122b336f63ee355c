package com.sonyericsson.album.util;

/**
 * Constants that identify file extensions.
 */
public class FileExtensions {
    /**
     * File extension for the JPEG container JPG.
     */
    public static final String JPG = "JPG";
    /**
     * File extension for the Multi Picture Object format MPO.
     */
    public static final String MPO = "MPO";
    /**
     * File extension for the separate delivery container file.
     */
    public static final String SEPARATE_DELIVERY = "dcf";
}
