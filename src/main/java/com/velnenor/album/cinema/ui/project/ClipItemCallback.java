/*
 * Orders and compares list items for the sorted map adapter. Two items of the same type are
 * ordered by their own compareTo, and across types the screen-grab item sorts first. Identity and
 * content checks are delegated to the items themselves. The position-change hooks do nothing.
 */
package com.velnenor.album.cinema.ui.project;

import com.velnenor.album.cinema.common.widget.SortedMapAdapter;
import com.velnenor.album.cinema.ui.common.ComparableItem;
import com.velnenor.album.cinema.ui.common.ScreenGrabItem;

class ClipItemCallback implements SortedMapAdapter.Callback<ComparableItem> {
    @Override
    public int compare(ComparableItem o1, ComparableItem o2) {
        if (o1.isSameTypeOf(o2)) {
            return o1.compareTo(o2);
        }

        // Screen grab item always comes before clip items.
        if (o1 instanceof ScreenGrabItem) {
            return -1;
        } else {
            // A clip compared with an item of another type sorts after it; any other first item
            // makes the comparison throw.
            if (o1 instanceof ClipItem) {
                return 1;
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Position-change notifications are received but ignored here.
     */
    @Override
    public void onInsert(int position, int count) {
    }

    @Override
    public void onRemove(int position, int count) {
    }

    @Override
    public void onMove(int fromPosition, int toPosition) {
    }

    @Override
    public void onChange(int position, int count) {
    }

    @Override
    public boolean areItemsTheSame(ComparableItem item1, ComparableItem item2) {
        // Tells whether two entries are the same item, as opposed to the same content checked
        // below.
        return item1.isSameItemOf(item2);
    }

    @Override
    public boolean areContentsTheSame(ComparableItem oldItem, ComparableItem newItem) {
        return oldItem.isSameContentOf(newItem);
    }
}
