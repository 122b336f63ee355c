package com.sonyericsson.album.pdc;

import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wrapper class for store items when PDC is performed.
 */
public class PdcSaveResult {
    /**
     * Keeps insertion order. Adding through addSaveItem keeps it free of nulls and of items
     * already contained according to equals.
     */
    private List<PdcSaveItem> mItems;

    /**
     * Constructor.
     */
    public PdcSaveResult() {
        mItems = new ArrayList<PdcSaveItem>();
    }

    /**
     * Fetch the selected item.
     * @return first selected item, or null if none is selected.
     */
    @Nullable
    public PdcSaveItem getSelectedItem() {
        // Returns the first selected item in insertion order; later selected items are ignored.
        // Returns null for an empty result.
        PdcSaveItem uriResult = null;
        for (PdcSaveItem item : mItems) {
            if (item.isSelected()) {
                uriResult = item;
                break;
            }
        }
        return uriResult;
    }

    /**
     * Adds a set of accumulated multiple results to the current result object.
     * @param pdcResultItems Multiple results to add.
     */
    public void addSaveItems(List<PdcSaveItem> pdcResultItems) {
        // Each item goes through addSaveItem, so null and duplicate items are skipped. A null list
        // throws NullPointerException.
        for (PdcSaveItem item : pdcResultItems) {
            addSaveItem(item);
        }
    }

    /**
     * Adds a set of accumulated multiple results to the current result object.
     * @param pdcResultItems Multiple results to add.
     */
    public void addSaveItems(PdcSaveItem... pdcResultItems) {
        // A null array is ignored; null elements inside it are skipped by addSaveItem.
        if (pdcResultItems != null) {
            addSaveItems(Arrays.asList(pdcResultItems));
        }
    }

    /**
     * Adds an individual result to save.
     * @param item The item to add.
     */
    public void addSaveItem(PdcSaveItem item) {
        // The duplicate check scans the whole list, so adding n items costs on the order of n
        // squared comparisons.
        if (item != null && !mItems.contains(item)) {
            mItems.add(item);
        }
    }

    /**
     * Checks if item is contained in the list of save items.
     * @param item The item to check.
     * @return The truth.
     */
    public boolean contains(PdcSaveItem item) {
        return mItems.contains(item);
    }

    /**
     * Checks if the current object contains any results.
     * @return The truth.
     */
    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    /**
     * Retrieves the number of results in the current object.
     * @return The item count.
     */
    public int size() {
        return mItems.size();
    }

    /**
     * Retrieves the result item at a certain index.
     * @param index The index to retrieve from.
     * @return The result item at a certain index.
     */
    public PdcSaveItem getSaveItem(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
        return mItems.get(index);
    }

    /**
     * Retrieves a list of all result items.
     * @return The list of all items.
     */
    public List<PdcSaveItem> getSaveItems() {
        // Returns the live list. Changes made through it bypass the null and duplicate checks of
        // addSaveItem.
        return mItems;
    }

    /**
     * Retrieves a list of all result file paths.
     * @return The list of all file paths.
     */
    public List<String> getSaveFilePaths() {
        List<String> itemPaths = new ArrayList<String>();
        for (PdcSaveItem item : mItems) {
            itemPaths.add(item.getFilePath());
        }
        return itemPaths;
    }

    /**
     * Retrieves a list of all result Uris.
     * @return The list of all URIs.
     */
    public List<Uri> getSaveUris() {
        // One entry per item, in item order, including null for items saved without a uri.
        List<Uri> itemUris = new ArrayList<Uri>();
        for (PdcSaveItem item : mItems) {
            itemUris.add(item.getUri());
        }
        return itemUris;
    }

    /**
     * Gets string representation of the PdcSaveResult.
     * @return string.
     */
    public String toString() {
        // Only the selected item is shown, or "Selected: null" when none is selected.
        StringBuilder sb = new StringBuilder();
        PdcSaveItem selectedItem = getSelectedItem();
        sb.append("Selected: ");
        sb.append(selectedItem);
        return sb.toString();
    }
}
