package com.velnenor.album.cinema.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velnenor.album.cinema.common.view.Dimensions;

/**
 * An offset item decoration can be use to add offset for item that placed in a RecyclerView.
 */
public class OffsetItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Default offset in dp when create by constructor with an orientation.
     */
    public static final float DEFAULT_OFFSET_DP = 2f;

    /**
     * Defined orientations for offset:
     * <ul>
     *     <li><em>HORIZONTAL</em>: Offsets will be applied for left and right sides of items</li>
     *     <li><em>VERTICAL</em>: Offsets will be applied for top and bottom sides of items</li>
     * </ul>
     */
    public static final int HORIZONTAL = 0;
    /**
     * Any other value is treated as horizontal by getItemOffsets() and getItemOffset().
     * makeDefault() then leaves both item offsets at 0.
     */
    public static final int VERTICAL = 1;

    protected int mOrientation;
    protected int mHeaderItemOffset;
    protected int mFooterItemOffset;
    protected int mItemHorizontalOffset;
    protected int mItemVerticalOffset;

    /**
     * Leaves every offset at 0 and the orientation at 0, which is HORIZONTAL.
     */
    public OffsetItemDecoration(@NonNull Context context) {
    }

    public OffsetItemDecoration(@NonNull Context context, int orientation) {
        this(context);
        // The orientation must be set first because makeDefault() branches on mOrientation.
        setOrientation(orientation);
        makeDefault();
    }

    /**
     * Make an default item offset decoration with default value applied:
     * <ul>
     *     <li>Header offset: 0</li>
     *     <li>Footer offset: 0</li>
     *     <li>Offset along the orientation: <em>DEFAULT_OFFSET_DP</em></li>
     *     <li>Offset across the orientation: 0</li>
     * </ul>
     */
    private void makeDefault() {
        int offset = Dimensions.dp(DEFAULT_OFFSET_DP);
        // VERTICAL sets the vertical item offset to the default and the horizontal one to 0.
        // HORIZONTAL does the reverse.
        if (mOrientation == VERTICAL) {
            setItemOffset(0, offset);
        } else if (mOrientation == HORIZONTAL) {
            setItemOffset(offset, 0);
        }
    }

    /**
     * Sets the orientation of the layout.
     * @param orientation It is one of HORIZONTAL or VERTICAL.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    /**
     * Set the offset value for header item, i.e. top offset if the orientation is VERTICAL,
     * or left offset if the orientation is HORIZONTAL.
     * @param offset The new header offset.
     */
    public void setHeaderOffset(int offset) {
        mHeaderItemOffset = offset;
    }

    /**
     * Set the offset value for footer item, i.e. bottom offset if the orientation is VERTICAL,
     * or right offset if the orientation is HORIZONTAL.
     * @param offset The new footer offset.
     */
    public void setFooterOffset(int offset) {
        mFooterItemOffset = offset;
    }

    /**
     * Set the offset value for item, this method set offset for both side of items except the first
     * and the last.
     * @param horizontal The horizontal offset, applied to left and right sides.
     * @param vertical The vertical offset, applied to top and bottom sides.
     */
    public void setItemOffset(int horizontal, int vertical) {
        mItemHorizontalOffset = horizontal;
        mItemVerticalOffset = vertical;
    }

    /**
     * Returns single side item offset, i.e. if the decoration was constructed with HORIZONTAL
     * orientation, this method returns the right or left offset; than returns the top or bottom
     * offset if the orientation is VERTICAL.
     * @return single side item offset of current orientation.
     */
    public int getItemOffset() {
        return (mOrientation == VERTICAL) ? mItemVerticalOffset : mItemHorizontalOffset;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // A view being removed may report -1 here. With items still present, -1 matches neither 0
        // nor end, so it gets the middle-item offsets.
        int position = parent.getChildAdapterPosition(view);
        int count = parent.getAdapter().getItemCount();
        int end = count - 1;
        if (mOrientation == VERTICAL) {
            // Position 0 is tested before end. A single item (count 1, end 0) therefore gets the
            // header offset and the normal item offset, never the footer offset.
            if (position == 0) {
                // The vertical item offset goes on the bottom only. The gap between two items is
                // one offset: with 2px, items are 2px apart, not 4px.
                outRect.set(mItemHorizontalOffset, mHeaderItemOffset, mItemHorizontalOffset, mItemVerticalOffset);
            } else if (position != end) {
                outRect.set(mItemHorizontalOffset, 0, mItemHorizontalOffset, mItemVerticalOffset);
            } else {
                outRect.set(mItemHorizontalOffset, 0, mItemHorizontalOffset, mFooterItemOffset);
            }
        } else {
            // In RTL the first item sits at the right. The header offset goes on the right, the
            // footer offset on the left, and each gap on the left side.
            if (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                if (position == 0) {
                    outRect.set(mItemHorizontalOffset, mItemVerticalOffset, mHeaderItemOffset, mItemVerticalOffset);
                } else if (position != end) {
                    outRect.set(mItemHorizontalOffset, mItemVerticalOffset, 0, mItemVerticalOffset);
                } else {
                    outRect.set(mFooterItemOffset, mItemVerticalOffset, 0, mItemVerticalOffset);
                }
            } else {
                if (position == 0) {
                    // Example: header 8, item 2. The first item gets left 8 and right 2, middle
                    // items get right 2, and the last item gets right equal to the footer offset.
                    outRect.set(mHeaderItemOffset, mItemVerticalOffset, mItemHorizontalOffset, mItemVerticalOffset);
                } else if (position != end) {
                    outRect.set(0, mItemVerticalOffset, mItemHorizontalOffset, mItemVerticalOffset);
                } else {
                    outRect.set(0, mItemVerticalOffset, mFooterItemOffset, mItemVerticalOffset);
                }
            }
        }
    }

}
