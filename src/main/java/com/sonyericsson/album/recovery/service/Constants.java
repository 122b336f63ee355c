package com.sonyericsson.album.recovery.service;

/**
 * Class which contains globally used constants
 */
public class Constants {
    /**
     * Extra key for providing .nomedia file paths
     */
    public static final String NOMEDIA_FILES_KEY = "nomedia_files_key";
}
