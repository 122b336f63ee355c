package com.sonyericsson.album.list;

/**
 * Different types of ListItems in the menu.
 */
public enum ListItemTypes {
    /**
     * Values returned by ListItem.getListType() to tell menu entries apart.
     */
    ALBUM_FOLDER,
    DEVICES,
    ITEM
}
