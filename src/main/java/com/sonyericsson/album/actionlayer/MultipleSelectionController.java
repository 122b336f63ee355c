package com.sonyericsson.album.actionlayer;

import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.list.AlbumItem;

/**
 * An interface to define behavior for multiple selections.
 */
public interface MultipleSelectionController {

    /***
     * Gets whether client supports multiple selection mode.
     *
     * @return Returns value whether support multiple selection mode.
     */
    boolean isMultipleSelectionModeAvailable();

    /**
     * Dispatches selection index to client.
     *
     * @param selectionIndex The index of selected item.
     */
    void dispatchSelectedItemIndex(final int selectionIndex);

    /**
     * Dispatches select all items to client.
     */
    void dispatchSelectAllItems();

    /**
     * Listener of multiple selections.
     */
    interface MultipleSelectionListener {
        /**
         * On item selected.
         *
         * @param adapter The instance of adapter.
         * @param selectionIndex The index of selected item.
         * @param albumItem The instance of selected item.
         */
        void onItemSelected(final Adapter adapter, final int selectionIndex,
                final AlbumItem albumItem);

        /**
         * On all items selected.
         *
         * @param adapter The instance of adapter.
         */
        void onAllItemsSelected(final Adapter adapter);
    }
}
