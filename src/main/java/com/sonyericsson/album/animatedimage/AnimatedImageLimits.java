package com.sonyericsson.album.animatedimage;

/**
 * Shared limits and constants for animated image loaders.
 */
public final class AnimatedImageLimits {
    /**
     * We should not allocate more memory than this for processed images.
     */
    public static final int MAX_MEMORY = 5 * 1024 * 1024;

    /**
     * Private because the class only holds constants. MAX_MEMORY is 5 * 1024 * 1024 = 5,242,880
     * bytes.
     */
    private AnimatedImageLimits() {
        // Constant class.
    }
}
