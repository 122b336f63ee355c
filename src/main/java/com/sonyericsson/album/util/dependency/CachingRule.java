package com.sonyericsson.album.util.dependency;

/**
 * Enum controlling how a cache item is interpreted.
 */
public enum CachingRule {

    /** Cache always. */
    ALWAYS,

    /** Never cache. */
    NEVER,

    /**
     * Refresh the value after a certain time period.
     */
    ALWAYS_BUT_REFRESH,
}
