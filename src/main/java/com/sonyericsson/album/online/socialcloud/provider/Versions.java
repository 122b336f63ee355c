package com.sonyericsson.album.online.socialcloud.provider;

/**
 * List of the provider versions.
 */
public interface Versions {

    /**
     * The name says 1 but the value is 2. Comparisons use the value.
     */
    public static final int V_1 = 2;
}
