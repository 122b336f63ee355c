/*
 * Wraps a caller-supplied list of album items as an ItemAdapter, where a position is simply the
 * list index. Listener, selection and pause/resume calls do nothing, so no item is ever selected
 * and no change is reported. Closing clears the very list passed in, since the constructor keeps
 * that reference rather than a copy.
 */
package com.sonyericsson.album.adapter;

import android.net.Uri;

import com.sonyericsson.album.list.AlbumItem;

import java.util.List;

/**
 * An item adapter that carry small amount of album items.
 */
public class AlbumItemAdapter implements ItemAdapter {

    private final List<AlbumItem> mList;
    private boolean mIsClosed;

    /**
     * Construct an albumItemAdapter.
     *
     * @param list the albumItems of this adapter.
     */
    public AlbumItemAdapter(List<AlbumItem> list) {
        mList = list;
    }

    @Override
    public void addAdapterListener(AdapterListener listener) {
    }

    @Override
    public void clearSelections() {
    }

    @Override
    public void close() {
        // After clearing, getSize reports 0 and isEmpty true, while getItem throws for any index.
        mList.clear();
        mIsClosed = true;
    }

    @Override
    public int getPosition(Uri uri) {
        if (mIsClosed) {
            return -1;
        }
        for (int i = 0, size = mList.size(); i < size; i++) {
            // A linear scan compares content URIs and the first match wins, so a duplicated URI
            // yields its lowest index and an absent one yields -1.
            if (uri.equals(mList.get(i).getContentUri())) {
                return i;
            }
        }
        return -1;

    }

    @Override
    public int getPosition(int index) {
        return index;
    }

    @Override
    public int getSelectableItemCount() {
        return mList.size();
    }

    @Override
    public int getSize() {
        return mList.size();
    }

    @Override
    public boolean isSelected(int pos) {
        return false;
    }

    @Override
    public boolean isClosed() {
        return mIsClosed;
    }

    @Override
    public boolean isEmpty() {
        return mList.isEmpty();
    }

    @Override
    public void pause() {
    }

    @Override
    public void removeAdapterListener(AdapterListener listener) {
    }

    @Override
    public void resume() {
    }

    @Override
    public void selectAll() {
    }

    @Override
    public void setSelected(boolean selected, int pos) {
    }

    @Override
    public AlbumItem getItem(int index) {
        return mList.get(index);
    }

}
