package com.sonyericsson.album.drawer;

/**
 * A drawer item used as a separator; only separator view types are accepted.
 *
 */
public class SeparatorItem extends DrawerItem {

    /**
     * Create a SeparatorItem object
     *
     * @param viewType The type of SeparatorItem
     */
    public SeparatorItem(DrawerViewType viewType) {
        super(DrawerType.NONE, viewType);
        // Checked after the super call; any other view type, including null, is rejected.
        if (!(viewType == DrawerViewType.SEPARATOR_HEADER
                || viewType == DrawerViewType.SEPARATOR_LIST)) {
            throw new IllegalArgumentException("The type is wrong");
        }
    }
}
