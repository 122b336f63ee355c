/*
 * Builds the pooled TextItem instances. Every item shares the one DefaultStuff passed in here, and
 * getType reports ItemTypes.TEXT as the kind of item this factory makes.
 */
package com.sonyericsson.album.ui;

import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.component.scroll.common.ItemPoolFactory;

/**
 * Text item factory for item pool.
 */
public class TextItemFactory implements ItemPoolFactory<UiItem> {

    private final DefaultStuff mDefaultStuff;

    public TextItemFactory(DefaultStuff defaultStuff) {
        mDefaultStuff = defaultStuff;
    }

    @Override
    public TextItem create() {
        return new TextItem(mDefaultStuff);
    }

    @Override
    public ItemTypes getType() {
        return ItemTypes.TEXT;
    }
}
