/*
 * Wraps another SortedMapAdapter callback and forwards every call to it unchanged except compare,
 * which reverses the order among items of the same type. The update notifications and identity
 * checks therefore behave exactly as in the wrapped callback.
 */
package com.velnenor.album.cinema.ui.common;

import com.velnenor.album.cinema.common.widget.SortedMapAdapter;

public class ReversedOrderClipItemCallback implements SortedMapAdapter.Callback<ComparableItem> {
    private SortedMapAdapter.Callback<ComparableItem> mCallback;

    public ReversedOrderClipItemCallback(SortedMapAdapter.Callback<ComparableItem> callback) {
        this.mCallback = callback;
    }

    @Override // com.velnenor.album.cinema.common.widget.SortedMapAdapter.Callback
    public boolean areContentsTheSame(ComparableItem oldItem, ComparableItem newItem) {
        return this.mCallback.areContentsTheSame(oldItem, newItem);
    }

    @Override // com.velnenor.album.cinema.common.widget.SortedMapAdapter.Callback
    public boolean areItemsTheSame(ComparableItem item1, ComparableItem item2) {
        return this.mCallback.areItemsTheSame(item1, item2);
    }

    @Override // com.velnenor.album.cinema.common.widget.SortedMapAdapter.Callback
    public int compare(ComparableItem item1, ComparableItem item2) {
        // Only same-type pairs are reversed. If the delegate returns 2 for two ScreenGrabItems,
        // this returns -2, so they sort in descending order. A pair of different types keeps the
        // delegate's result, so the groups of each type stay where the delegate places them.
        return item1.isSameTypeOf(item2) ? this.mCallback.compare(item1, item2) * (-1) : this.mCallback.compare(item1, item2);
    }

    @Override // com.velnenor.album.cinema.common.widget.SortedMapAdapter.Callback
    public void onInsert(int position, int count) {
        this.mCallback.onInsert(position, count);
    }

    @Override // com.velnenor.album.cinema.common.widget.SortedMapAdapter.Callback
    public void onRemove(int position, int count) {
        this.mCallback.onRemove(position, count);
    }

    @Override // com.velnenor.album.cinema.common.widget.SortedMapAdapter.Callback
    public void onMove(int fromPosition, int toPosition) {
        this.mCallback.onMove(fromPosition, toPosition);
    }

    @Override // com.velnenor.album.cinema.common.widget.SortedMapAdapter.Callback
    public void onChange(int position, int count) {
        this.mCallback.onChange(position, count);
    }
}
