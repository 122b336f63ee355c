package com.sonyericsson.album.adapter;

import android.net.Uri;

import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.UiItem;

import java.util.Set;

/**
 * Wrapper to make a GridAdapter support UpdatablePropertiesAdapter and only items in the adapter -
 * that is filter out all other items like banners and dividers.
 */
class GridAdapterWrapper implements UpdatablePropertiesAdapter {
    private final GridAdapter mAdapter;
    /**
     * Fixed at construction. When true, size and item lookups use the grid view
     * (getGridSize/getGridItem), which also holds banners and dividers. When false, only the plain
     * item range from getSize/getItem is used.
     */
    private final boolean mIncludeBannerAndDividers;

    /**
     * Constructor for the GridAdapterWrapper.
     *
     * @param adapter                  the GridAdapter to wrap
     * @param includeBannerAndDividers indicate that dividers and banners should be included,
     *                                 otherwise only the items are passed on
     */
    public GridAdapterWrapper(GridAdapter adapter, boolean includeBannerAndDividers) {
        mAdapter = adapter;
        mIncludeBannerAndDividers = includeBannerAndDividers;
    }

    @Override
    public Properties[] getProperties() {
        return mAdapter.getProperties();
    }

    @Override
    public void setProperties(Properties[] properties) {
        mAdapter.setProperties(properties);
    }

    @Override
    public void setFlags(Set<ContentFlags> flags) {
        mAdapter.setFlags(flags);
    }

    /**
     * Constructor for the GridAdapterWrapper, including banners and dividers.
     *
     * @param adapter the GridAdapter to wrap
     */
    public GridAdapterWrapper(GridAdapter adapter) {
        // Defaults to the grid view, so banners and dividers are included.
        this(adapter, true);
    }

    /**
     * Create a clone of this adapter but with banners and dividers filtered out.
     *
     * @return a new adapter
     */
    public GridAdapterWrapper createOnlyItemsAdapter() {
        // The new wrapper wraps the same GridAdapter instance. Pausing, closing, listener or
        // selection calls on either wrapper therefore affect both.
        return new GridAdapterWrapper(mAdapter, false);
    }

    @Override
    public void resume() {
        mAdapter.resume();
    }

    @Override
    public void pause() {
        mAdapter.pause();
    }

    @Override
    public void close() {
        mAdapter.close();
    }

    @Override
    public int getPosition(int item) {
        return mAdapter.getPosition(item);
    }

    @Override
    public void addAdapterListener(AdapterListener listener) {
        mAdapter.addAdapterListener(listener);
    }

    @Override
    public void removeAdapterListener(AdapterListener listener) {
        mAdapter.removeAdapterListener(listener);
    }

    @Override
    public int getSize() {
        // getSize and getItem must check the same flag, so that every position below the reported
        // size is valid for getItem in that mode.
        if (mIncludeBannerAndDividers) {
            return mAdapter.getGridSize();
        }
        // This is just a filter over the base adapter so only pass thru
        return mAdapter.getSize();
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }

    @Override
    public Object getItem(int position) {
        if (mIncludeBannerAndDividers) {
            // Positions here count banners and dividers, so they differ from the positions used in
            // the filtered mode below.
            return mAdapter.getGridItem(position);
        }
        // This is just a filter over the base adapter so only pass thru
        return mAdapter.getItem(position);
    }

    @Override
    public boolean isClosed() {
        return mAdapter.isClosed();
    }

    @Override
    public void releaseItem(UiItem uiItem) {
        mAdapter.releaseItem(uiItem);
    }

    @Override
    public float getViewAspectRatio(int position) {
        return mAdapter.getViewAspectRatio(position);
    }

    @Override
    public int[] getDividerPositions() {
        return mAdapter.getDividerPositions();
    }

    @Override
    public void invalidateData(boolean forceUpdate) {
        mAdapter.invalidateData(forceUpdate);
    }

    /**
     * Positions are passed through unchanged in both modes. Callers of these position-based
     * methods use the wrapped adapter's own position space, whatever the flag says.
     */
    @Override
    public ItemTypes getItemType(int position) {
        return mAdapter.getItemType(position);
    }

    @Override
    public void displayItem(int position, UiItem uiItem, int width, int height) {
        mAdapter.displayItem(position, uiItem, width, height);
    }

    @Override
    public UiItem generateUiItem(int position) {
        return mAdapter.generateUiItem(position);
    }

    @Override
    public long getIdentity(int position) {
        return mAdapter.getIdentity(position);
    }

    @Override
    public long getHighResIdentity(int position) {
        return mAdapter.getHighResIdentity(position);
    }

    @Override
    public int getPosition(Uri contentUri) {
        return mAdapter.getPosition(contentUri);
    }

    @Override
    public Set<ContentFlags> getContentFlags() {
        return mAdapter.getContentFlags();
    }

    @Override
    public void selectAll() {
        mAdapter.selectAll();
    }

    @Override
    public void setSelected(boolean selected, int position) {
        mAdapter.setSelected(selected, position);
    }

    @Override
    public boolean isSelected(int position) {
        return mAdapter.isSelected(position);
    }

    @Override
    public void clearSelections() {
        mAdapter.clearSelections();
    }

    @Override
    public int getSelectableItemCount() {
        return mAdapter.getSelectableItemCount();
    }
}
