package com.sonyericsson.album.selection;

/**
 * The possible executor actions.
 */
public enum ExecutorActions {

    /** Add or remove geo tag. */
    GEOTAG,

    /** Delete item(s). */
    DELETE_ITEMS,

    /** Rotate the selected items 90 degrees right. */
    ROTATE_RIGHT,

    /** Rotate the selected items 90 degrees left. */
    ROTATE_LEFT,

    /** Rotate the selected items 180 degrees. */
    ROTATE_180,

    /** Favorite the selected items. */
    SET_FAVORITE,

    /** Unfavorite the selected items. */
    CLEAR_FAVORITE,

    /** Hide items. **/
    HIDE,

    /** Unhide items. */
    UNHIDE
}
