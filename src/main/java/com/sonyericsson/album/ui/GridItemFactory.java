package com.sonyericsson.album.ui;

import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.component.scroll.common.ItemPoolFactory;

/**
 * Pool factory for GridItems. Every item it creates is registered under ItemTypes.IMAGE.
 */
public class GridItemFactory implements ItemPoolFactory<UiItem> {

    private final DefaultStuff mDefaultStuff;

    /**
     * Class constructor which creates a blank factory of GridItems.
     * @param defaultStuff The DefaultStuff object to be used together with this GridItemFactory.
     */
    public GridItemFactory(DefaultStuff defaultStuff) {
        mDefaultStuff = defaultStuff;
    }

    @Override
    public GridItem create() {
        return new GridItem(mDefaultStuff);
    }

    @Override
    public ItemTypes getType() {
        return ItemTypes.IMAGE;
    }
}
