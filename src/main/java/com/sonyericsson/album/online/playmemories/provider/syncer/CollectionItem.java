package com.sonyericsson.album.online.playmemories.provider.syncer;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection -> items relation data.
 */
public class CollectionItem {

    /**
     * Links one collection to the items it contains. The collection is fixed when the object is
     * constructed.
     */
    private final Collection mCollection;
    private final List<Item> mItems;
    private Long mDbId;
    private Integer mVisibility;

    public CollectionItem(final Collection collection) {

        mCollection = collection;
        // The list starts empty and is never null.
        mItems = new ArrayList<Item>();
    }

    public Long getDbId() {
        return mDbId;
    }

    public CollectionItem setDbId(Long dbId) {
        mDbId = dbId;
        return this;
    }

    /**
     * Get collection which is source for rows relations to items.
     */
    public Collection getCollection() {
        return mCollection;
    }

    /**
     * Returns the live list, so changes made by the caller also change this object.
     */
    public List<Item> getItems() {
        return mItems;
    }

    public CollectionItem addItem(final Item item) {
        mItems.add(item);
        return this;
    }

    /**
     * Appends the items in order and keeps duplicates. Passing a null list throws
     * NullPointerException.
     */
    public CollectionItem addItems(final List<Item> items) {
        for (Item item : items) {
            mItems.add(item);
        }

        return this;
    }

    /**
     * @return the visibility 'hidden' or 'visible' see {@link Visibility}
     */
    public Integer getVisibility() {
        return mVisibility;
    }

    /**
     * @param visibility the visibility to set 'hidden' or 'visible' see {@link Visibility}
     * @return this to continue building
     */
    public CollectionItem setVisibility(Integer visibility) {
        mVisibility = visibility;
        return this;
    }
}
