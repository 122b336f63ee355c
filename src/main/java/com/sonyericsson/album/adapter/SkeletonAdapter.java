package com.sonyericsson.album.adapter;

import android.net.Uri;

import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.scenic.component.scroll.ItemGenerator;
import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.UiItem;

import java.util.EnumSet;
import java.util.Set;

/**
 * Adapter for Skeleton album
 */
public class SkeletonAdapter implements Adapter {

    /**
     * Every query reports an empty adapter that is never closed, and all changes are ignored.
     */
    @Override
    public Set<ContentFlags> getContentFlags() {
        return EnumSet.noneOf(ContentFlags.class);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public int getSize() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public int getPosition(int position) {
        // Positions map to themselves even though there are no items.
        return position;
    }

    @Override
    public UiItem generateUiItem(int position) {
        return null;
    }

    @Override
    public long getHighResIdentity(int position) {
        return 0;
    }

    @Override
    public long getIdentity(int position) {
        return 0;
    }

    @Override
    public ItemTypes getItemType(int position) {
        // The item type comes from ItemGenerator regardless of position.
        return ItemGenerator.getType();
    }

    @Override
    public void displayItem(int position, UiItem item, int maxQuality, int maxHighResQuality) {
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
    public void selectAll() {
    }

    @Override
    public int getSelectableItemCount() {
        return 0;
    }

    @Override
    public void releaseItem(UiItem item) {
    }

    @Override
    public void addAdapterListener(AdapterListener adapterListener) {
    }

    @Override
    public void removeAdapterListener(AdapterListener adapterListener) {
    }

    @Override
    public int[] getDividerPositions() {
        // An empty array rather than null, so callers can iterate without a check.
        return new int[0];
    }

    @Override
    public float getViewAspectRatio(int position) {
        return 0f;
    }

    @Override
    public int getPosition(Uri uri) {
        // No uri is ever found here.
        return -1;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public void invalidateData(boolean showNoContentImage) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }
}
