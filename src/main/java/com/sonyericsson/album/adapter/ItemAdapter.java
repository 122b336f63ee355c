package com.sonyericsson.album.adapter;

import android.net.Uri;

/**
 * An adapter base for arbitrary item types.
 */
public interface ItemAdapter {

    /** Indicate an invalid position. */
    static final int POSITION_INVALID = -1;

    /** Indicate that the size of the adapter cannot be given. Typically in uninitialized state. */
    static final int SIZE_UNKNOWN = -1;

    /**
     * Resume the adapter.
     * <p>
     * This is where the data is actually loaded, the constructor is light weight.
     */
    void resume();

    /**
     * Pause all operations triggered by this adapter. Notifications from the adapter
     * are not supposed to be sent once paused.
     * <p>
     * Reaching back to the data source shall be restrained as well.
     */
    void pause();

    /**
     * Close down the adapter. Any cursors, pools etc should be closed and released.
     */
    void close();

    /**
     * Get the position for the item index.
     *
     * @param item index in the cursor.
     * @return position the position in the adapter.
     */
    int getPosition(int item);

    /**
     * Get the position for the content URI.
     *
     * @param contentUri the content URI of the item.
     * @return position the position in the adapter.
     */
    int getPosition(Uri contentUri);

    /**
     * Register a listener that is notified when the adapter data changes.
     *
     * @param listener The listener to register.
     */
    void addAdapterListener(AdapterListener listener);

    /**
     * Remove a registered {@link AdapterListener}.
     * <p>
     * NOTE: This may also cause the removal of listeners didn't originate in the scene
     * (if the listeners are equal).
     * @param listener An {@link AdapterListener} on the form you used when you registered.
     */
    void removeAdapterListener(AdapterListener listener);

    /**
     * The number of items the adapter provides.
     *
     * If the data source behind the adapter is load asynchronously
     * this method will return SIZE_UNKNOWN.
     *
     * @return Size of the adapter or SIZE_UNKNOWN.
     */
    int getSize();

    /**
     * Returns whether the adapter currently has any items in it.
     * @return True is the adapter is empty.
     */
    boolean isEmpty();

    /**
     * Get an item from the data source at desired position.
     *
     * @param position The position of the item in the context of the adapter.
     * @return Item at desired position or null if it is not present.
     */
    Object getItem(int position);

    /**
     * Check whether the adapter has been closed.
     *
     * @return true if closed.
     */
    boolean isClosed();

    /**
     * Selects all items in the adapter.
     */
    void selectAll();

    /**
     * Sets the selected state of the item at specified position.
     *
     * @param selected true = set item selected state to selected, false = set to unselected.
     * @param position the position of the item in the context of the adapter.
     */
    void setSelected(boolean selected, int position);

    /**
     * Check if item at desired position is selected or not.
     *
     * @param position The position of the item in the context of the adapter.
     * @return Item at desired position is selected.
     */
    boolean isSelected(int position);

    /**
     * Clears out all of the selections.
     */
    void clearSelections();

    /**
     * @return a count of selectable items
     */
    int getSelectableItemCount();
}
