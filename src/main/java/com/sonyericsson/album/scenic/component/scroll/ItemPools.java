package com.sonyericsson.album.scenic.component.scroll;

import com.sonyericsson.album.scenic.component.scroll.common.ItemPool;
import com.sonyericsson.album.scenic.component.scroll.common.ItemPoolFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Container class for all ItemPools.
 */
public class ItemPools {
    private final Map<ItemTypes, ItemPool<UiItem>> mPools = new HashMap<ItemTypes, ItemPool<UiItem>>();

    /**
     * Adds an new ItemPool.
     * @param factory The factory
     */
    public void addFactory(ItemPoolFactory<UiItem> factory) {
        // One pool per type. A second factory of the same type replaces the earlier pool.
        mPools.put(factory.getType(), new ItemPool<UiItem>(factory));
    }

    /**
     * Gets an new UI-item from a specified ItemPool
     * @param type the type that corresponds to the ItemPool
     * @return a new item.
     */
    public UiItem getItem(ItemTypes type) {
        // Throws NullPointerException when no factory was added for the type.
        return mPools.get(type).getItem();
    }

    /**
     * Release an item to a certain ItemPool.
     *
     * @param type the type that corresponds to the ItemPool
     * @param item The item that will be released
     */
    public void releaseItem(ItemTypes type, UiItem item) {
        ItemPool<UiItem> pool = mPools.get(type);
        // Items of an unregistered type are dropped silently.
        if (pool != null) {
            pool.releaseItem(item);
        }
    }

    /**
     * Destroy all pools and their items.
     */
    public void destroy() {
        // After this, getItem and generateItems fail for every type until factories are added
        // again.
        for (ItemTypes type: mPools.keySet()) {
            ItemPool<UiItem> pool = mPools.get(type);
            pool.destroy();
        }
        mPools.clear();
    }

    protected int getUnusedSize(ItemTypes type) {
        ItemPool<UiItem> pool = mPools.get(type);
        // -1 means no pool exists for the type.
        return (pool != null) ? pool.getUnusedSize() : -1;
    }

    public int getNumFactories() {
        return mPools.size();
    }

    public void generateItems(ItemTypes type, int minUnused) {
        ItemPool<UiItem> pool = mPools.get(type);
        // No null check, so an unregistered type throws.
        pool.generateItems(minUnused);
    }
}
