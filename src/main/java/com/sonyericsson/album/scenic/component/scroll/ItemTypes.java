package com.sonyericsson.album.scenic.component.scroll;

/**
 * Item types. Used to define item subclasses and to create pools for each of the types.
 */
public enum ItemTypes {
    /** The item type is anything but one of the types below. */
    UNKNOWN,
    /** A standard image item. */
    IMAGE,
    /** A divider item. */
    DIVIDER,
    /** A text item. */
    TEXT,
    /** A standard view mode autocreate list item. */
    LIST,
    /** A banner item. */
    BANNER;
}
