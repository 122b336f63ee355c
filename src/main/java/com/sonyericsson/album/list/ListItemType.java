package com.sonyericsson.album.list;

/**
 * Kind returned by ListItem.getListType; Divider returns DIVIDER.
 */
public enum ListItemType {
    /** A {@link Divider}. */
    DIVIDER,
    /** An album folder. */
    ALBUM_FOLDER,
    /** An item. */
    ITEM
}
