package com.sonyericsson.album.online.socialengine.provider;

/**
 * Version numbers.
 */
public interface DbVersions {
    /**
     * Initial version.
     */
    int V_19 = 19;

    /**
     * Oldest version that can be upgraded.
     */
    int V_20 = 20;

    /**
     * Add hash of content URL to media table.
     */
    int V_21 = 21;
}
