package com.sonyericsson.album.util;

/**
 * Flags to tell which render path should be used when rendering view items.
 */
public interface RenderOption {
    /**
     * Leave the item transparent.
     */
    int NONE = 0x1 << 4;
    /**
     * Draw the item background.
     */
    int BACKGROUND = 0x1 << 0;
    /**
     * Use the default configuration when drawing the item.
     */
    int DEFAULT = 0x1 << 5;
    /**
     * Cut the item using the scissor GL test.
     */
    int SCISSOR = 0x1 << 1;
    /**
     * Cut the item using the scissor GL test without using tabs.
     */
    int SCISSOR_WITHOUT_TABS = 0x1 << 3;
    /**
     * Cut the item using the scissor GL test using the tabs for cutoff if needed.
     */
    int SCISSOR_WITH_TABS = 0x1 << 2;
}
