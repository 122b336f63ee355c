package com.velnenor.album.cinema.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velnenor.album.cinema.common.view.Dimensions;

/**
 * Class provided as ItemDecoration for general-purpose
 * {@link android.support.v7.widget.GridLayoutManager}.
 */
public class GridOffsetItemDecoration extends OffsetItemDecoration {

    /**
     * The offset dimension [dp].
     */
    private static final float DEFAULT_OFFSET_DP = 2.0f;

    /**
     * Number of columns.
     */
    private int mSpanCount;

    /**
     * Create instance setting constants to default value.
     *
     * @param context The context.
     * @param spanCount How many columns this RecyclerView will contain.
     */
    public GridOffsetItemDecoration(@NonNull Context context, @IntRange(from = 1) int spanCount) {
        super(context);
        mSpanCount = spanCount;

        // Calls the superclass directly because the override below always throws, so the
        // orientation is fixed here for the life of the object.
        super.setOrientation(VERTICAL);
        makeDefault(context);
    }

    private void makeDefault(Context context) {
        // Updates the process-wide densities from this context. It must precede Dimensions.dp,
        // which would otherwise read 0.
        Dimensions.initialize(context);
        final int margin = Dimensions.dp(DEFAULT_OFFSET_DP);
        setItemOffset(margin, margin);
    }

    /**
     * Set the item offset of first column.
     *
     * @param offset The offset.
     */
    public void setFirstColumnOffset(int offset) {
        super.setHeaderOffset(offset);
    }

    /**
     * Set the item offset of last column.
     *
     * @param offset The offset.
     */
    public void setLastColumnOffset(int offset) {
        super.setFooterOffset(offset);
    }

    /**
     * This class doesn't support changing the orientation.
     *
     * @param orientation Not used; this method always throws.
     */
    @Override
    public void setOrientation(int orientation) {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the item's layout space offset.
     * Horizontal offset is split among the columns; vertical offset depends on the item's row.
     *
     * @param outRect     The rect to receive the output.
     * @param view        The child view associated with the requested position.
     * @param parent      The RecyclerView this ItemDecoration is decorating.
     * @param state       The current state of the RecyclerView.
     */
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        final int lastItemPosition = parent.getChildAdapterPosition(view);
        // The column is derived from the adapter position, which assumes every item spans exactly
        // one column.
        final int currentColumnPosition = lastItemPosition % mSpanCount;

        // Split the horizontal offset evenly among the columns.
        final int left = (mItemHorizontalOffset * currentColumnPosition) / mSpanCount;
        // Example with offset 6 and 3 columns: the columns get (left, right) of (0, 4), (2, 2) and
        // (4, 0). Each gap between columns sums to 6, and the outer edges get 0.
        final int right = mItemHorizontalOffset - ((mItemHorizontalOffset * (currentColumnPosition + 1)) / mSpanCount);
        // Mirrored for RTL so the first column stays at the start edge.
        if (parent.getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
            outRect.left = left;
            outRect.right = right;
        } else {
            outRect.left = right;
            outRect.right = left;
        }

        if (lastItemPosition < mSpanCount) {
            // HEADER ITEM
            // The first row leaves gaps based on 'mHeaderItemOffset'.
            outRect.top = mHeaderItemOffset;
        } else {
            // DEFAULT ITEM
            outRect.top = mItemVerticalOffset;

            // Applies to the positions in the last row; for example, 7 items in 3 columns gives
            // position 6. First-row items never get it, even in a single-row grid.
            if (lastItemPosition / mSpanCount == (state.getItemCount() - 1) / mSpanCount) {
                // FOOTER ITEM
                // The last row leaves gaps based on 'mFooterItemOffset'.
                outRect.bottom = mFooterItemOffset;
            }
        }
    }

}
