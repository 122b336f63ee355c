/*
 * Tracks the current selection mode and the selected album items or albums. It keeps these sets in
 * step with the adapter's own selected flags. Each toggle does nothing outside selection mode;
 * otherwise it records the adapter as the selection target, flips the adapter flag, updates the
 * matching set and notifies the listener. setSelectionMode drops all recorded selections before
 * switching. getSelectedPositions and getSelectionTargetSize read back from the last target
 * adapter.
 */
package com.sonyericsson.album;

import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.selection.SelectionListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages selection mode of adapter views.
 */
public class SelectionModeManager {

    private SelectionListener mSelectionListener;
    /**
     * Hash sets hold each item at most once; the getters return unordered copies.
     */
    private final Set<AlbumItem> mSelectedItemList = new HashSet<AlbumItem>();
    private final Set<Album> mSelectedAlbumList = new HashSet<Album>();
    private SelectionMode mSelectionMode = SelectionMode.NONE;
    /**
     * Menu in effect until setSelectionMode supplies another.
     */
    private int mMenuResId = R.menu.options_menu;
    /**
     * Last adapter passed to a toggle or selectAll; null after clearSelectedItems.
     */
    private Adapter mSelectionTargetAdapter;

    public void setSelectionListener(SelectionListener listener) {
        mSelectionListener = listener;
    }

    /**
     * Gets the selection mode.
     */
    public SelectionMode getSelectionMode() {
        return mSelectionMode;
    }

    public List<AlbumItem> getSelectedItemList() {
        return new ArrayList<AlbumItem>(mSelectedItemList);
    }

    public List<Album> getSelectedAlbumList() {
        return new ArrayList<Album>(mSelectedAlbumList);
    }

    public boolean isInSelectionMode() {
        return SelectionMode.NONE != mSelectionMode;
    }

    public boolean isInSingleSelectionMode() {
        return SelectionMode.SINGLE == mSelectionMode;
    }

    public boolean isInSingleChoiceMode() {
        return SelectionMode.SINGLE_CHOICE == mSelectionMode;
    }

    public boolean isInMultipleSelectionMode() {
        return SelectionMode.MULTIPLE == mSelectionMode;
    }

    public void clearSelectedItems() {
        mSelectedItemList.clear();
        mSelectedAlbumList.clear();
        // Only the recorded state is dropped; flags already set on the adapter are left as they
        // are.
        mSelectionTargetAdapter = null;
    }

    /**
     * @return size of selection-target Adapter.
     */
    public int getSelectionTargetSize() {
        if (mSelectionTargetAdapter == null) {
            return 0;
        }
        return mSelectionTargetAdapter.getSize();
    }

    /**
     * returns a list of the selected positions in the selection-target Adapter.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<Integer>();
        // Returns 0 when there is no target, so the loop is skipped and the null adapter is never
        // used.
        int size = getSelectionTargetSize();
        for(int i = 0; i < size; i++) {
            if(mSelectionTargetAdapter.isSelected(i)) {
                positions.add(i);
            }
        }
        return positions;
    }

    public void toggleAlbumItemSelectionState(Adapter adapter, int position, AlbumItem item) {
        if (!isInSelectionMode()) {
            return;
        }
        mSelectionTargetAdapter = adapter;
        // Item toggles ignore the mode variant and always flip, as MULTIPLE does for albums.
        boolean wasSelected = adapter.isSelected(position);
        adapter.setSelected(!wasSelected, position);
        if(wasSelected) {
            mSelectedItemList.remove(item);
        } else {
            mSelectedItemList.add(item);
        }
        notifySelectionChanged();
    }

    public void toggleAlbumSelectionState(Adapter adapter, int position, Album item) {
        if (!isInSelectionMode()) {
            return;
        }
        mSelectionTargetAdapter = adapter;
        boolean wasSelected = adapter.isSelected(position);
        // Example in SINGLE with A selected: tapping A clears all, sets A false and removes A,
        // leaving none; tapping B instead clears all, selects B and adds B.
        switch (mSelectionMode) {
            case SINGLE:
                adapter.clearSelections();
                mSelectedAlbumList.clear();
                adapter.setSelected(!wasSelected, position);
                break;
            case SINGLE_CHOICE:
                adapter.clearSelections();
                mSelectedAlbumList.clear();
                adapter.setSelected(true, position);
                // Forced to false so a re-tapped album is added back and stays selected, unlike
                // SINGLE.
                wasSelected = false;
                break;
            case MULTIPLE:
                adapter.setSelected(!wasSelected, position);
                break;
            // Reached only for NONE, which the guard above already returns on.
            default:
                // do nothing
        }
        if (wasSelected) {
            mSelectedAlbumList.remove(item);
        } else {
            mSelectedAlbumList.add(item);
        }
        notifySelectionChanged();
    }

    public void setSelectionMode(SelectionMode selectionMode, int menuResId) {
        // Clearing first keeps selections from the old mode from carrying over.
        clearSelectedItems();
        mSelectionMode = selectionMode;
        mMenuResId = menuResId;
    }

    public int getMenuResId() {
        return mMenuResId;
    }

    public void selectAll(Adapter adapter) {
        mSelectionTargetAdapter = adapter;
        // Only positions the adapter reports as selected are recorded; each item is cast to
        // AlbumItem, and earlier entries stay in the set.
        adapter.selectAll();
        final int size = adapter.getSize();
        for (int position = 0; position < size; position++) {
            if (adapter.isSelected(position) ) {
                AlbumItem item = (AlbumItem) adapter.getItem(position);
                mSelectedItemList.add(item);
            }
        }
        notifySelectionChanged();
    }


    /**
     *  Prevents invalidating the Option Menu when the menu is the Burst option menu.
     *
     * @return True if the Option Menu needs invalidate, False for the Burst option menu.
     */
    public boolean shouldInvalidateOptionsMenu() {
        // Only the burst select-mode menu suppresses invalidation.
        if (mMenuResId == R.menu.burst_selectmode_options_menu) {
            return false;
        }
        return true;
    }

    private void notifySelectionChanged() {
        // With no listener set, changes are recorded silently.
        if (mSelectionListener != null) {
            mSelectionListener.onSelectionChange();
        }
    }
}
