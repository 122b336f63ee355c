package com.sonyericsson.album.list;

/**
 * Interface for items to be shown in a list.
 */
public interface ListItem {

    /**
     * Returns the item type in the menu.
     * @return The list item type
     */
    ListItemTypes getListType();
}
