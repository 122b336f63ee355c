package com.sonyericsson.album.ui;

import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.component.scroll.common.ItemPoolFactory;

/**
 * Factory for creating ListUiItems.
 */
public class ListItemFactory implements ItemPoolFactory<UiItem> {

    private final ItemPools mItemPools;

    private final DefaultStuff mDefaultStuff;

    /**
     * Creates a new ListItemFactory
     * @param itemPools ItemPools that will be used by the ListUiItems that will be created.
     * @param defaultStuff The default stuff*/
    public ListItemFactory(final ItemPools itemPools, final DefaultStuff defaultStuff) {
        mItemPools = itemPools;
        mDefaultStuff = defaultStuff;
    }

    @Override
    public ListUiItem create() {
        // Every call builds a new item that shares this factory's pools and default resources.
        final ListUiItem item = new ListUiItem(mItemPools, mDefaultStuff);
        // New items start at layout level 0; updateDimension later replaces it with the level the
        // layout passes in.
        item.setLayoutLevel(0);
        return item;
    }

    @Override
    public ItemTypes getType() {
        return ItemTypes.LIST;
    }
}
