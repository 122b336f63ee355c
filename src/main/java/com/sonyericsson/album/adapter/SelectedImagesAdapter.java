/*
 * Exposes a fixed in-memory list of AlbumItems as a fullscreen adapter. There is no background
 * loading, getView yields no view, and counts and items come straight from the list.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.scenic.component.scroll.UiItem;

import java.util.List;

public class SelectedImagesAdapter extends BaseAdapter implements FullscreenAdapter {

    protected List<AlbumItem> mList;

    public SelectedImagesAdapter(Context context, List<AlbumItem> list) {
        super(null, null, context);
        mList = list;
    }

    /**
     * Nothing is loaded, because the list is supplied at construction.
     */
    @Override
    protected void startNewLoadTask(boolean invalidate) {

    }

    @Override
    public int getAlbumItemCount() {
        // Calls size on the list directly, so the list must be non-null.
        return mList.size();
    }

    @Override
    public int getSize() {
        return mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public UiItem getView(int position, UiItem view, int quality) {
        return null;
    }

    @Override
    public long getIdentity(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return getAlbumItem(position);
    }

    @Override
    public AlbumItem getAlbumItem(int adapterPosition) {
        // Out-of-range positions return null instead of throwing. For a list of 3, position 3 or
        // -1 yields null.
        return adapterPosition >= 0 && mList.size() > adapterPosition ? mList.get(adapterPosition)
                : null;
    }

    @Override
    public int getFullscreenPosition(int adapterPosition) {
        return adapterPosition;
    }

}
