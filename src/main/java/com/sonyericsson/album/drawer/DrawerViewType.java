package com.sonyericsson.album.drawer;

/**
 * All drawer view types.
 */
public enum DrawerViewType {

    /**
     * A separator shown as a header.
     */
    SEPARATOR_HEADER(0),

    /**
     * A separator in the list.
     */
    SEPARATOR_LIST(1),

    /**
     * A drawer item, a single row.
     */
    ONE_ROW(2),

    /**
     * A header item.
     */
    HEADER(3),

    /**
     * A drawer item with text in two rows.
     */
    TWO_ROW(4);
    /**
     * IDs run 0 to 4 in declaration order, so each equals ordinal(). New entries should keep this
     * pattern.
     */
    private final int mId;

    private DrawerViewType(int id) {
        mId = id;
    }

    /**
     * Returns the type's ID.
     *
     * @return the ID.
     */
    int getId() {
        return mId;
    }
}
