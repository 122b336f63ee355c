package com.sonyericsson.album.camera;

import com.sonyericsson.album.list.AlbumItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps track of which items in a grid that have been selected.
 */
public class SelectionManager {

    /**
     * Membership relies on AlbumItem's equals and hashCode, so equal items collapse into one
     * entry.
     */
    private Set<AlbumItem> mClickedSet = new HashSet<AlbumItem>();

    private boolean mInSelectionMode;

    private SelectionListener mListener;

    /**
     * Sets a SelectionListener that listens to changes.
     * 
     * @param listener The listener.
     */
    public void setSelectionListener(SelectionListener listener) {
        mListener = listener;
    }

    /**
     * Enters selection mode and clears the clicked items.
     */
    public void selectAll() {
        enterSelectionMode();
        mClickedSet.clear();
    }

    /**
     * De-selects all.
     */
    public void deSelectAll() {
        // Unlike toggle, this does not notify the listener.
        mClickedSet.clear();
    }

    /**
     * Checks if selection mode is active.
     */
    public boolean inSelectionMode() {
        return mInSelectionMode;
    }

    /**
     * Enter selection mode.
     */
    public void enterSelectionMode() {
        // The mode is tracked apart from the clicked items; toggle neither enters nor leaves it.
        mInSelectionMode = true;
    }

    /**
     * Leave selection mode. de-selects all items.
     */
    public void leaveSelectionMode() {
        mInSelectionMode = false;
        mClickedSet.clear();
    }

    /**
     * Gets the number of selected items.
     * 
     * @return The number of selected items.
     */
    public int getSelectedCount() {
        return mClickedSet.size();
    }

    /**
     * Toggles selection for an item.
     * 
     * @param item AlbumItem to select or deselect.
     */
    public void toggle(AlbumItem item) {
        // The listener is notified on both add and remove.
        if (mClickedSet.contains(item)) {
            mClickedSet.remove(item);
        } else {
            mClickedSet.add(item);
        }
        if (mListener != null) {
            mListener.onSelectionChange();
        }
    }

    /**
     * Gets a list of selected items.
     * 
     * @return The list of selected items.
     */
    public List<AlbumItem> getSelected() {
        // Returns a copy in HashSet order, not click order, which matters to callers that act on
        // the first item.
        List<AlbumItem> selected = new ArrayList<AlbumItem>();
        for (AlbumItem item : mClickedSet) {
            selected.add(item);
        }
        return selected;
    }

    /**
     * SelectionListener that listens to changes in the selection.
     */
    public interface SelectionListener {

        /**
         * Triggered when the selection has changed.
         */
        void onSelectionChange();
    }
}
