package com.sonyericsson.album.adapter;

import android.content.Context;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.CursorInfo;
import com.sonyericsson.album.scenic.component.scroll.UiItem;

/**
 * An adapter that always returns just one item
 */
public class OneImageAdapter extends CursorAdapter implements FullscreenAdapter {

    private AlbumItem mAlbumItem;

    /**
     * Creates an {@link OneImageAdapter}.
     *
     * @param context  A context.
     * @param albumItem The {@link AlbumItem} to always return.
     */
    public OneImageAdapter(Context context, AlbumItem albumItem) {
        // The adapter has no real cursor, so every CursorInfo field is null. The single item comes
        // from mAlbumItem instead.
        super(null, null, context, new CursorInfo(null, null, null, null, null));
        mAlbumItem = albumItem;
    }

    @Override
    public void resume() {
        // Not supported
    }

    /**
     * Sets the {@link AlbumItem} to always return.
     *
     * @param album The {@link AlbumItem}.
     */
    public void setAlbumItem(AlbumItem album) {
        mAlbumItem = album;
    }

    @Override
    public int getSize() {
        // The size is 0 until an item is set and 1 after that; it never goes higher.
        return mAlbumItem != null ? 1 : 0;
    }

    @Override
    public int getAlbumItemCount() {
        return mAlbumItem != null ? 1 : 0;
    }

    @Override
    public AlbumItem getAlbumItem(int position) {
        // The position is ignored. Every position returns the same item, which may be null.
        return mAlbumItem;
    }

    @Override
    public int getFullscreenPosition(int position) {
        return position;
    }

    @Override
    protected void setColumnIxs() {
        // NOP
    }

    @Override
    public UiItem getView(int position, UiItem view, int quality) {
        // NOP
        return null;
    }

    @Override
    public long getIdentity(int position) {
        // NOP
        return 0;
    }

    @Override
    protected void onCursorLoaded() {
        // NOP
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
