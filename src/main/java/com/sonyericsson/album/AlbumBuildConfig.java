/*
 * Holds the application package identifier as a compile-time string constant.
 */
package com.sonyericsson.album;

/**
 * Contains build variables.
 */

public class AlbumBuildConfig {
    public static final String APPLICATION_ID = "com.sonyericsson.album";
}
