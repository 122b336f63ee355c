package com.sonyericsson.album.ui.layout;

import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.scenic.component.scroll.layout.InterpolateLayout;
import com.sonyericsson.album.scenic.component.scroll.layout.Layout;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;

/**
 * Class for controlling grouping layout transitions.
 */
public class GroupLayout extends InterpolateLayout {
    /**
     * Bounce layer depth position (GL z-coordinate).
     */
    private static final float BOUNCE_Z = -0.25f;

    /**
     * The minimum number of columns allowed (must be one or higher).
     */
    private final int mMinNbrOfColumns;

    /**
     * The maximum number of columns allowed.
     */
    private final int mMaxNbrOfColumnsCap;

    /**
     * The initial number of columns, can be less than {@link #mMinNbrOfColumns}.
     */
    private final int mStartNbrOfColumns;

    /**
     * Maximum number of columns before flattening/single column.
     */
    private int mMaxNbrOfColumns = 0;

    /**
     * An extra layout layer for showing bounce in/out of item views.
     */
    private final GridLayout mBounceLayout;

    /**
     * The adapter.
     */
    private Adapter mAdapter;

    /**
     * Constructor.
     * @param layoutSettings The layout settings object.
     * @param viewport The specific viewport which will be adjusted (e.g. portrait, landscape or
     * offcenter for different orientations) when corresponding value changes.
     */
    public GroupLayout(LayoutSettings layoutSettings, int viewport) {
        this(layoutSettings, viewport, layoutSettings.mPersistedStartNbrOfColumns, 1, -1);
    }

    /**
     * Constructor.
     * @param layoutSettings The layout settings object.
     * @param viewport The specific viewport which will be adjusted (e.g. portrait, landscape or
     * offcenter for different orientations) when corresponding value changes.
     * @param startNbrOfCols The initial number of columns, can be less than minNbrOfCols.
     * @param minNbrOfCols The minimum number of columns allowed (must be one or higher).
     * @param maxNbrOfColsCap The maximum number of columns allowed.
     */
    public GroupLayout(LayoutSettings layoutSettings, int viewport,
            int startNbrOfCols, int minNbrOfCols, int maxNbrOfColsCap) {
        super(layoutSettings, viewport);

        mMinNbrOfColumns = minNbrOfCols;
        mMaxNbrOfColumnsCap = maxNbrOfColsCap;
        mStartNbrOfColumns = startNbrOfCols;

        mLayoutSettings = layoutSettings;

        // Layout i has i + 1 columns, and index 0 is the single-column layout. The bounce layer
        // added next sits at index mMaxNbrOfColumns, which is 1 here.
        addLayout(new LinearLayout(mLayoutSettings, viewport)); // Layout 0 (single column)
        mMaxNbrOfColumns = 1;

        // bounce in/out of views
        mBounceLayout = new GridLayout(mLayoutSettings, viewport);
        mBounceLayout.setOffsetZ(BOUNCE_Z);
        addLayout(mBounceLayout);

        setMaxNbrOfColumns(mLayoutSettings.mMaxNbrOfColumns);

        setPosition(startNbrOfCols);
    }

    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        // Every layout in the list must be a CommonLayout, or this cast throws ClassCastException.
        for (int i = 0; i < getNumberOfLayouts(); i++) {
            ((CommonLayout) getLayout(i)).setAdapter(mAdapter);
        }
        reset();
    }

    /**
     * Set a new maxNbrOfColumn, if the most right layout in list is flattened then
     * readd GridLayouts so we have max of mMaxNbrOfColumns.
     * @param newMax The new max value.
     */
    public void setMaxNbrOfColumns(int newMax) {
        // The layout at index mMaxNbrOfColumns is always the bounce layer, and the last layout is
        // moved to the bounce layer's old place. The first swap undoes that move, so new grids are
        // appended only when the list is too short. Layouts above the new maximum stay in the
        // list.
        if (mMaxNbrOfColumns != newMax) {
            int flatLayoutIndex = getNumberOfLayouts() - 1;
            swapLayouts(mMaxNbrOfColumns, flatLayoutIndex);
            mMaxNbrOfColumns = newMax;
            if (flatLayoutIndex < mMaxNbrOfColumns) {
                // The bounce layer comes off the end while grids with flatLayoutIndex + 1 to
                // newMax columns are appended, and it is then put back last.
                Layout flatOne = removeLayout(flatLayoutIndex);
                for (int i = flatLayoutIndex; i < mMaxNbrOfColumns; ++i) {
                    CommonLayout l = new GridLayout(mLayoutSettings, mViewport);
                    l.setNumOfColumns(i + 1);
                    addLayout(l);
                    // Layouts created after setAdapter need the adapter too.
                    if (mAdapter != null) {
                        l.setAdapter(mAdapter);
                    }
                }
                // Re-add the removed flat layout again
                addLayout(flatOne);
            }
            swapLayouts(mMaxNbrOfColumns, getNumberOfLayouts() - 1);

            // The bounce layer takes the widest column count and lays out again on its next use.
            mBounceLayout.setNumOfColumns(mMaxNbrOfColumns);
            mBounceLayout.invalidate();
        }
    }

    /**
     * Does swapping of layouts using temporary variable to
     * swap places of layout object using there unique index.
     * @param indexA first layout index
     * @param indexB second layout index
     */
    private void swapLayouts(int indexA, int indexB) {
        if (indexA == indexB) {
            return;
        }
        // Both layouts are read before either slot is replaced, so neither is lost.
        Layout layoutA = getLayout(indexA);
        Layout tmpLayout = getLayout(indexB);
        replaceLayout(indexA, tmpLayout);
        replaceLayout(indexB, layoutA);
    }

    /**
     * Returns the initial number of columns.
     * @return The initial number of columns.
     */
    public int getStartValue() {
        return mStartNbrOfColumns;
    }

    /**
     * Returns the minimum number of columns.
     * @return The minimum number of columns.
     */
    public int getMinNbrColumns() {
        return mMinNbrOfColumns;
    }

    /**
     * Returns maximum number of columns.
     * @return The maximum number of columns.
     */
    public int getMaxNbrColumnsCap() {
        return mMaxNbrOfColumnsCap;
    }

}
