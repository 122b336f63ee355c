package com.sonyericsson.album.ui;

/**
 * Implemented by items that can be told to take or drop accessibility focus.
 */
public interface AccessibilityFocusable {
    /**
     * To set this item accessibility focused.
     * @param isFocused true for enable accessibility focus otherwise false
     */
    public void setAccessibilityFocused(boolean isFocused);
}
