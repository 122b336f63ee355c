package com.sonyericsson.album.ui;

import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.component.scroll.common.ItemPoolFactory;

/**
 * Pool factory for DividerItems. getType() must match the ItemTypes.DIVIDER type that DividerItem
 * sets for itself.
 */
public class DividerItemFactory implements ItemPoolFactory<UiItem> {

    private final DefaultStuff mDefaultStuff;

    /**
     * Class constructor which creates a blank factory of DividerItems.
     * @param defaultStuff The DefaultStuff object to be used together with this DividerItemFactory.
     */
    public DividerItemFactory(DefaultStuff defaultStuff) {
        mDefaultStuff = defaultStuff;
    }

    @Override
    public DividerItem create() {
        return new DividerItem(mDefaultStuff);
    }

    @Override
    public ItemTypes getType() {
        return ItemTypes.DIVIDER;
    }

}
