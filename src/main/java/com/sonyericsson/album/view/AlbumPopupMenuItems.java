package com.sonyericsson.album.view;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * Wrapper class for list item data (icon and title).
 */
public class AlbumPopupMenuItems {

    /**
     * Listener interface for popup menu item.
     */
    public interface ItemClickListener {

        /**
         * Called when menu is clicked.
         */
        void onItemClick();
    }

    /**
     * Items appear in the order addItem() was called, and that index is the popup position.
     * Duplicate entries are allowed.
     */
    ArrayList<Item> mItems = new ArrayList<>();

    /**
     * Add icon and title for menu item.
     *
     * @param iconResId Icon resource id to be displayed.
     * @param titleResId Title resource id to be displayed.
     * @param listener Click event listener.
     */
    public void addItem(int iconResId, int titleResId, @NonNull ItemClickListener listener) {
        Item menuItem = new Item(iconResId, titleResId, listener);
        mItems.add(menuItem);
    }

    int getCount() {
        return mItems.size();
    }

    /**
     * An index outside 0..getCount()-1 throws IndexOutOfBoundsException from ArrayList.get().
     */
    int getTitleResId(int index) {
        return mItems.get(index).mTitleResId;
    }

    int getIconResId(int index) {
        return mItems.get(index).mIconResId;
    }

    ItemClickListener getClickListener(int index) {
        return mItems.get(index).mListener;
    }

    /**
     * Fields are final, so an item cannot change after it is added.
     */
    private static class Item {

        final int mIconResId;
        final int mTitleResId;
        final ItemClickListener mListener;

        private Item(int iconResId, int titleResId, ItemClickListener listener) {
            mIconResId = iconResId;
            mTitleResId = titleResId;
            mListener = listener;
        }
    }
}
