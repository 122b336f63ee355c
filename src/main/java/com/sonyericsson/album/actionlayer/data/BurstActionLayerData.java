package com.sonyericsson.album.actionlayer.data;

import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.list.AlbumItem;

/**
 * Action layer data specific for burst items.
 */
public class BurstActionLayerData extends ActionLayerData {
    /**
     * Kept next to the album item so the action layer can reach the other items of the burst
     * group. It is not null-checked.
     */
    private final ItemAdapter mAdapter;

    /**
     * Constructor for requesting the specific data.
     * @param adapter The adapter used for getting the representing burst items for the burst group.
     * @param albumItem The current albumitem in presentation for this burst group.
     */
    public BurstActionLayerData(ItemAdapter adapter, AlbumItem albumItem) {
        super(albumItem);
        mAdapter = adapter;
    }

    @Override
    public ActionLayerDataType getType() {
        // The factory creates this class only for BURST presentation data.
        return ActionLayerDataType.BURST;
    }

    /**
     * Returns the item adapter for this burst group,
     * @return The item adapter for this burst group.
     */
    public ItemAdapter getAdapter() {
        return mAdapter;
    }

}
