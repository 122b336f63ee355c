package com.sonyericsson.album;

/**
 * Selection mode.
 * This variable is used for checking the selected mode.
 */
public enum SelectionMode {
    /**
     * None selection mode.
     * This is normal mode.
     */
    NONE,
    /**
     * Single select mode.
     * User can select a item, but another selected item will be deselected automatically.
     * If a selected item is selected again, it becomes deselected.
     */
    SINGLE,
    /**
     * Single choice mode. This mode differs only slightly from SINGLE.
     * In SINGLE mode, if a selected item is selected again, it becomes deselected.
     * In SINGLE_CHOICE mode, if a selected item is selected again, it remains selected.
     */
    SINGLE_CHOICE,
    /**
     * Multiple select mode.
     * User can select more than one items.
     * If a selected item is selected again, it becomes deselected.
     */
    MULTIPLE;
}
