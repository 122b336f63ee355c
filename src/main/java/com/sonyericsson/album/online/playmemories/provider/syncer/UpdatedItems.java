package com.sonyericsson.album.online.playmemories.provider.syncer;

import java.util.List;

/**
 * This class holds information of the updated items from the PlayMemories
 * Online service.
 * The list of updated items and the date of the last update.
 */
public class UpdatedItems {
    private final List<Item> mItems;
    private final String mLastUpdatedDate;

    /**
     * Constructor.
     * @param lastUpdatedDate The date of the last update.
     * @param items The updated items.
     */
    public UpdatedItems(final String lastUpdatedDate, final List<Item> items) {
        mLastUpdatedDate = lastUpdatedDate;
        // The list is kept as given, so later changes to it by the caller are seen through
        // getItems().
        mItems = items;
    }

    public List<Item> getItems() {
        return mItems;
    }

    public String getLastUpdatedDate() {
        return mLastUpdatedDate;
    }
}
