package com.sonyericsson.album.adapter;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.list.AlbumItem;

/**
 * Interface decoupling adapters from underlying data source.
 */
public interface ItemBroker {

    /**
     * Get the {@link AlbumItem} of the active item.
     *
     * @return the {@link AlbumItem} currently set active.
     */
    AlbumItem getItem();

    /**
     * Get the current position of the active item.
     *
     * @return the current position of the active item.
     */
    int getPosition();

    /**
     * Determine if the active item has changed since last time {@link #reset()} was called.
     *
     * Calls will be done in pattern where this is called to resolve if item has changed and then
     * {@link #reset()} to reset the compare state.
     *
     * @return true if active item has changed, false otherwise.
     */
    boolean hasChanged();

    /**
     * Set the item visible to trigger onActiveItemChanged() on listener.
     */
    void setItemVisible();

    /**
     * Reset state to evaluate hasChange() on next call.
     */
    void reset();

    /**
     * Get the relative item for the position delta.
     *
     * @param positionDelta the delta position to current active position.
     * @return the {@link AlbumItem} object with the relative delta, null if the position does not
     * exist.
     */
    AlbumItem getItem(int positionDelta);

    /**
     * Get the offset item for position.
     *
     * @param position the adjusted position which depends on whether we have an Item set as active.
     * @return the {@link AlbumItem} for the position, null if no item.
     */
    AlbumItem getOffsetItem(int position);

    /**
     * Resume the broker.
     *
     * Shall propagate resume to underlying adapter.
     */
    void resume();

    /**
     * Pause the broker.
     *
     * Shall propagate pause to underlying adapter.
     */
    void pause();

    /**
     * Get ContentType of Item.
     *
     * @return the ContentType
     */
    ContentTypes getContentType();

    /**
     * Interface for observing broker.
     */
    interface ItemBrokerListener {

        /**
         * Active item has been changed due to either that the broker updated
         * current or that the current was removed.
         *
         * The Item is guaranteed to not be null.
         */
        void onActiveItemChanged();
    }

    /**
     * Register listener for changes in adapter content.
     *
     * @param listener to register for changes.
     */
    void setListener(ItemBrokerListener listener);
}
