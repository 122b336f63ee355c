package com.sonyericsson.album.adapter;

import com.sonyericsson.album.ui.DividerItem;
import com.sonyericsson.album.ui.GridItem;
import com.sonyericsson.album.ui.banner.BannerUiItem;

/**
 * Interface to be implemented by a class that wants to visit a UiItem.
 */
public interface UiItemVisitor {

    /**
     * Visits a GridItem.
     *
     * @param item The item.
     */
    void visit(GridItem item);

    /**
     * Visits a DividerItem.
     *
     * @param item The item.
     */
    void visit(DividerItem item);

    /**
     * Visits a banner item.
     *
     * @param item The item.
     */
    void visit(BannerUiItem item);
}
