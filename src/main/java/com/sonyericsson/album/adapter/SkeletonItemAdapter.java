package com.sonyericsson.album.adapter;

import android.net.Uri;

/**
 * An empty {@link ItemAdapter} standing in where no real adapter is set, so that callers can use
 * it without null checks. It holds no items, is never closed and ignores listeners.
 */
public class SkeletonItemAdapter implements ItemAdapter {

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void close() {
    }

    @Override
    public int getPosition(int item) {
        // Nothing is held, so no item index has a position.
        return POSITION_INVALID;
    }

    @Override
    public int getPosition(Uri contentUri) {
        return POSITION_INVALID;
    }

    @Override
    public void addAdapterListener(AdapterListener listener) {
        // The content never changes, so a listener would never be notified.
    }

    @Override
    public void removeAdapterListener(AdapterListener listener) {
    }

    @Override
    public int getSize() {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public void selectAll() {
    }

    @Override
    public void setSelected(boolean selected, int position) {
    }

    @Override
    public boolean isSelected(int position) {
        return false;
    }

    @Override
    public void clearSelections() {
    }

    @Override
    public int getSelectableItemCount() {
        return 0;
    }
}
