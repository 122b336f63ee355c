/*
 * Collects album items to save and items to delete for a save operation; subclasses define the
 * target directory and react to each accepted save item through onItemAdded. Both lists reject
 * duplicates and are exposed only as read-only views.
 */
package com.sonyericsson.album.selection;

import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class ItemSaveRequest {

    private final List<AlbumItem> mItemsToSave;
    private final List<AlbumItem> mItemsToDelete;

    public ItemSaveRequest() {
        this(0);
    }

    public ItemSaveRequest(int capacity) {
        // A capacity of zero or less falls back to the default ArrayList size.
        if (capacity > 0) {
            mItemsToSave = new ArrayList<>(capacity);
            mItemsToDelete = new ArrayList<>(capacity);
        } else {
            mItemsToSave = new ArrayList<>();
            mItemsToDelete = new ArrayList<>();
        }
    }

    public ItemSaveRequest addItemsToSave(AlbumItem... items) {
        return addItemsToSave(Arrays.asList(items));
    }

    public ItemSaveRequest addItemsToSave(List<AlbumItem> itemsToSave) {
        // An item is accepted only if it is not already present, its file path is non-empty and
        // that file exists on disk; skipped items never reach onItemAdded.
        for (AlbumItem item : itemsToSave) {
            // contains scans the list, so adding n items takes on the order of n squared
            // comparisons.
            if (!mItemsToSave.contains(item)) {
                String filePath = item.getFileUri();
                if (TextUtils.isEmpty(filePath)) {
                    continue;
                }
                File file = new File(filePath);
                if (!file.exists()) {
                    Logger.w("Source file does not exist.");
                    continue;
                }

                mItemsToSave.add(item);
                onItemAdded(item);
            }
        }
        return this;
    }

    public ItemSaveRequest addItemsToDelete(List<AlbumItem> itemsToDelete) {

        // Unlike items to save, items to delete are not checked against the file system.
        for (AlbumItem item : itemsToDelete) {
            if (!mItemsToDelete.contains(item)) {
                mItemsToDelete.add(item);
            }
        }
        return this;
    }

    public abstract void onItemAdded(AlbumItem item);

    /**
     * Helper for subclasses; two nulls count as equal, so only differing values throw.
     */
    protected void throwIfNotEquals(String value1, String value2) {
        if (!TextUtils.equals(value1, value2)) {
            throw new IllegalArgumentException("items should be located in same directory");
        }
    }

    public abstract String getSaveDirectoryPath();

    public abstract String getParentDirectoryPath();

    public abstract boolean isSaveDirectoryAvailable();

    public List<AlbumItem> getItemsToSave() {
        return Collections.unmodifiableList(mItemsToSave);
    }

    public List<AlbumItem> getItemsToDelete() {
        return Collections.unmodifiableList(mItemsToDelete);
    }

    public boolean isEmpty() {
        return mItemsToSave.isEmpty() && mItemsToDelete.isEmpty();
    }

}
