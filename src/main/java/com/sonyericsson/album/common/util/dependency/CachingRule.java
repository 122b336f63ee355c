package com.sonyericsson.album.common.util.dependency;

/**
 * Enum controlling how a cache item is interpreted by the {@link DependencyManager}.
 */
public enum CachingRule {

    /** Cache always. */
    ALWAYS,

    /** Never cache. */
    NEVER,

    /**
     * Cache, but validate again when {@link DependencyManager#refresh(android.content.Context)}
     * is called.
     */
    ALWAYS_BUT_REFRESH,
}
