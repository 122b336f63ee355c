package com.sonyericsson.album.adapter;

import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.UiItem;

import java.util.Set;

/**
 * An adapter with capabilities to generate UiItems.
 */
public interface Adapter extends ItemAdapter {

    /**
     * Displays the item at the given position in a UiItem.
     */
    void displayItem(int pos, UiItem uiItem, int widthHint, int heightHint);

    /**
     * Generate a UiItem for a given position in the adapter.
     *
     * @param position The adapter position.
     * @return The generated item.
     */
    UiItem generateUiItem(int position);

    /**
     * Releases a UiItem.
     *
     * @param item The UiItem to release.
     */
    void releaseItem(UiItem item);

    /**
     * Returns the item type for the given position.
     *
     * @param position the index position of the ui item inside the adapter.
     * @return the item type for the item at the given ui item position
     */
    public ItemTypes getItemType(int position);

    /**
     * Notifies all listeners that the adapter is complete prepared and ready to fetch content
     * data from.
     */
    void invalidateData(boolean forceRefresh);

    /**
     * Used to determine if the adapter has been closed or not.
     */
    public boolean isClosed();

    /**
     * Returns the content flags that are added when creating the albumitem in the aggregator.
     *
     * @return Flags used when creating albumitems.
     */
    Set<ContentFlags> getContentFlags();

    /**
     * Get the usual aspect ratio of the view.
     *
     * @param position the position of the item to the get the aspect ratio from.
     * @return the usual aspect ratio of the view
     */
    float getViewAspectRatio(int position);

    /**
     * @param position position of the item in the ui item list
     * @return an unique identifier for the item
     */
    long getIdentity(int position);

    /**
     * For items containing low-resolution position representations,
     * the real unique identifier will be returned if the item at the given position has a high resolution representation.
     *
     * @param position position of the item in the ui item list
     * @return real unique identifier
     */
    long getHighResIdentity(int position);

    /**
     * Get all divider position for the content in this adapter.
     *
     * @return all position where there is a need for a divider for the content in this adapter.
     */
    int[] getDividerPositions();

}
