package com.sonyericsson.album.fullscreen.presentation.data;

import com.sonyericsson.album.adapter.ItemAdapter;
import com.sonyericsson.album.list.AlbumItem;

/**
 * Presentation data for {@link com.sonyericsson.album.fullscreen.presentation.PresentationType#IMAGE_BROWSER} in
 * the fullscreen.
 * Contains the same data as {@link MediaPresentationData} and also an adapter.
 */
public class BurstPresentationData extends PresentationData {
    /**
     * Stored exactly as passed in, with no null check; getAdapter returns this same reference.
     */
    private final ItemAdapter mAdapter;

    /**
     * Burst presentation data with all neccessary data for the presentation.
     * @param adapter Adapter for the burst.
     * @param item AlbumItem for fullscreen.
     */
    public BurstPresentationData(ItemAdapter adapter, AlbumItem item) {
        super(item);
        mAdapter = adapter;
    }

    @Override
    public PresentationDataType getType() {
        // BURST marks the only subclass that also carries an adapter; MEDIA data has none.
        return PresentationDataType.BURST;
    }

    /**
     * Get the adapter.
     * @return The adapter.
     */
    public ItemAdapter getAdapter() {
        return mAdapter;
    }
}
