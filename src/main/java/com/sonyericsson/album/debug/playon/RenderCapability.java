package com.sonyericsson.album.debug.playon;

/**
 * The capability of the current device for any form of rendering
 */
public enum RenderCapability {
    /**
     * Everything supported based on the current device physical capabilities
     */
    DEFAULT,

    /**
     * Force 4K rendering capability
     */
    FORCE_4K,

    /**
     * Force normal low resolution rendering.
     */
    NORMAL;
}
