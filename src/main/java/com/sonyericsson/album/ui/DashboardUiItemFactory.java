package com.sonyericsson.album.ui;

import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.component.scroll.common.ItemPoolFactory;

/**
 * Factory for our dashboard item.
 */
public class DashboardUiItemFactory implements ItemPoolFactory<UiItem> {

    private DefaultStuff mDefaultStuff;

    /**
     * Default ItemPoolFactory constructor.
     *
     * @param defaultStuff DefaultStuff with stored objects.
     */
    public DashboardUiItemFactory(DefaultStuff defaultStuff) {
        mDefaultStuff = defaultStuff;
    }

    @Override
    public DashboardUiItem create() {
        // Every item created shares the one DefaultStuff instance given to the constructor.
        return new DashboardUiItem(mDefaultStuff);
    }

    @Override
    public int getType() {
        // Fixed value returned for every item this factory creates.
        return 5;
    }

}
