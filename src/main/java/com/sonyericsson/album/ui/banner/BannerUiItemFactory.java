package com.sonyericsson.album.ui.banner;

import android.view.View;

import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.component.scroll.common.ItemPoolFactory;
import com.sonyericsson.album.ui.DefaultStuff;

/**
 * Factory for creating {@link BannerUiItem}s.
 */
public class BannerUiItemFactory implements ItemPoolFactory<UiItem> {

    private final DefaultStuff mDefaultStuff;
    private final View.OnLongClickListener mLongClickListener;

    /**
     * Constructor.
     *
     * @param defaultStuff the default stuff.
     */
    public BannerUiItemFactory(DefaultStuff defaultStuff) {
        // Same as passing a null long click listener.
        this(defaultStuff, null);
    }

    /**
     * Constructor. Allows for banners with a long click listener.
     *
     * @param defaultStuff the default stuff.
     * @param longClickListener the long click listener, may be null.
     */
    public BannerUiItemFactory(DefaultStuff defaultStuff, View.OnLongClickListener longClickListener) {
        mDefaultStuff = defaultStuff;
        mLongClickListener = longClickListener;
    }

    @Override
    public UiItem create() {
        // Every call builds a new BannerUiItem, but all items share this factory's DefaultStuff
        // and listener instances.
        return new BannerUiItem(mDefaultStuff, mLongClickListener);
    }

    @Override
    public ItemTypes getType() {
        return ItemTypes.BANNER;
    }
}
