package com.sonyericsson.album.divider;

/**
 * Enumeration for which dividers that are supported and may be instantiated. See
 * {@link DividerHandlerFactory#newDividerHandler(android.content.Context, Dividers)}.
 */
public enum Dividers {
    /**
     * Disabled.
     */
    DISABLED,
    /**
     * Enabled.
     */
    ENABLED,
}
