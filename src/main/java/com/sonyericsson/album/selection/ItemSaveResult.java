package com.sonyericsson.album.selection;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Result from an {@link ItemSaveTask}.
 */
public class ItemSaveResult {
    private FocusItem mFocusItem;
    /**
     * Keeps insertion order and never holds null or duplicate entries, as long as items are added
     * only through addSaveItem.
     */
    private List<SavedItem> mItems = new ArrayList<>();

    /**
     * Gets the focus item if any.
     *
     * @return the focus item, <code>null</code> if there is no item to be focused
     */
    public FocusItem getFocusItem() {
        return mFocusItem;
    }

    /**
     * Adds items (from another {@link ItemSaveResult}) to this save result instance.
     *
     * @param saveItems The save items to add.
     */
    public void addSaveItems(List<SavedItem> saveItems) {
        for (SavedItem saveItem : saveItems) {
            addSaveItem(saveItem);
        }
    }

    /**
     * Adds items to this save result instance.
     *
     * @param saveItems The save items to add.
     */
    public void addSaveItems(SavedItem... saveItems) {
        if (saveItems == null) {
            return;
        }
        // A null varargs array is ignored; null elements inside it are skipped one by one by
        // addSaveItem.
        addSaveItems(Arrays.asList(saveItems));
    }

    /**
     * Adds an item to this save result instance, unless it is already present.
     *
     * @param saveItem The save item to add.
     */
    public void addSaveItem(SavedItem saveItem) {
        if (saveItem == null) {
            return;
        }
        // Duplicates are detected through SavedItem.equals. The scan is linear, so adding n items
        // costs on the order of n squared comparisons.
        if (!mItems.contains(saveItem)) {
            mItems.add(saveItem);
        }
    }

    /**
     * Checks if the provided item list contains the mentioned saved item.
     *
     * @param item The saved item to check for existence.
     * @return True if this object contains the mentioned saved item, otherwise false.
     */
    public boolean contains(SavedItem item) {
        return mItems.contains(item);
    }

    /**
     * Checks if the provided item list is empty.
     *
     * @return True if is empty, otherwise false.
     */
    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    /**
     * Returns the number of items in this save result.
     *
     * @return The number of items in this save result.
     */
    public int size() {
        return mItems.size();
    }

    /**
     * Gets the saved item corresponding to the provided index.
     *
     * @param index The index of the item to get.
     * @return The saved item corresponding to the provided index.
     * @throws IndexOutOfBoundsException if the index is not with valid range, see {@link #size()}.
     */
    public SavedItem getSaveItem(int index) {
        return mItems.get(index);
    }

    /**
     * Gets the list of saved items.
     *
     * @return The list of saved items.
     */
    public List<SavedItem> getSaveItems() {
        // Returns the live list, so anything added through it bypasses the null and duplicate
        // checks above.
        return mItems;
    }

    /**
     * Gets the list of saved file paths.
     *
     * @return The list of saved file paths.
     */
    public List<String> getSaveFilePaths() {
        List<String> result = new ArrayList<>();
        for (SavedItem saveItem : mItems) {
            // One entry per saved item in the same order, so index i here matches getSaveItem(i).
            result.add(saveItem.getFilePath());
        }
        return result;
    }

    /**
     * Gets the list of saved Uris.
     *
     * @return The list of saved Uris.
     */
    public List<Uri> getSaveUris() {
        List<Uri> result = new ArrayList<>();
        for (SavedItem saveItem : mItems) {
            // Same order as mItems. ItemsSaveChecker requires every one of these Uris to appear in
            // the adapter.
            result.add(saveItem.getUri());
        }
        return result;
    }

    /**
     * Sets the focus item.
     *
     * @param focusItem the focus item, can be <code>null</code> if there is no item to be focused
     */
    public void setFocusItem(FocusItem focusItem) {
        mFocusItem = focusItem;
    }

    /**
     * <code>true</code> if this save result instance has a focus item.
     *
     * @return <code>true</code> if this save result instance has a focus item, otherwise
     *         <code>false</code>
     */
    public boolean hasFocusItem() {
        return mFocusItem != null;
    }

    @Override
    public String toString() {
        // Only the focus item is printed, not the saved items.
        return "focusItem: " + getFocusItem();
    }
}
