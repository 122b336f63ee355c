package com.sonyericsson.album.ui.layout;

import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;

/**
 * The List layout.
 */
public class ListLayout extends CommonLayout {

    private static final int CACHE_SIZE_MULTIPLIER = 1;

    private static final int CACHE_INVALID_INDEX = -1;

    private final int mCacheSize;

    private float[][] mCache;

    private int mCacheMaxIndex;

    private int mCacheMinIndex;

    /**
     * Number of columns in portrait mode on phones.
     */
    public static final int NUMBER_COLS_PHONE_PORTRAIT = 1;

    /**
     * Number of columns in landscape mode on phones.
     */
    public static final int NUMBER_COLS_PHONE_LANDSCAPE = 2;

    /**
     * Number of columns in multi window mode on phones.
     */
    public static final int NUMBER_COLS_PHONE_MULTI_WINDOW = 1;

    /**
     * Number of columns in portrait mode on tablets.
     */
    public static final int NUMBER_COLS_TABLET_PORTRAIT = 2;

    /**
     * Number of columns in landscape mode on tablets.
     */
    public static final int NUMBER_COLS_TABLET_LANDSCAPE = 3;

    /**
     * Constructor.
     *
     * @param layoutSettings The layout settings.
     * @param viewport The view port index.
     */
    public ListLayout(final LayoutSettings layoutSettings, final int viewport) {
        super(layoutSettings, viewport);
        // Read once here; getNbrOfColumns reads the settings again on every call.
        mNbrOfColumns = mLayoutSettings.mListViewNbrCols;
        // Ring buffer length: the entry for index i lives in slot i % mCacheSize, so this must be
        // positive.
        mCacheSize = layoutSettings.mAbsoulteMaxNbrOfItemsOnScreen * CACHE_SIZE_MULTIPLIER;

        initCache();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        mCacheMaxIndex = CACHE_INVALID_INDEX;
    }

    @Override
    public void aspectRatioChanged(final int aspectRatioChangedIndex) {
        // Drops the whole window; entries are recomputed on demand.
        mCacheMaxIndex = CACHE_INVALID_INDEX;
    }

    /**
     * Implements grid layout with cache.
     * {@inheritDoc}
     */
    @Override
    public float[] setLayout(final int dataViewIndexToLayout) {
        // Each entry depends only on its index. Stepping out of the window just fills the slots
        // between the edge and the request, keeping at most mCacheSize indices.
        if (mCacheMaxIndex == CACHE_INVALID_INDEX) {
            doLayout(dataViewIndexToLayout, mCache[dataViewIndexToLayout % mCacheSize]);
        } else if (dataViewIndexToLayout < mCacheMinIndex
                || dataViewIndexToLayout > mCacheMaxIndex) {
                if (dataViewIndexToLayout >= mCacheMinIndex - mCacheSize
                        && dataViewIndexToLayout <= mCacheMaxIndex + mCacheSize) {
                    // If we are a bit outside the cache,
                    // just iterate out rapidly.
                    while (dataViewIndexToLayout < mCacheMinIndex) {
                        // Pre-decrement, so the slot written belongs to the new minimum. The far
                        // end is trimmed once its slot is reused.
                        doLayout(--mCacheMinIndex, mCache[mCacheMinIndex % mCacheSize]);
                        if (mCacheMaxIndex - mCacheMinIndex >= mCacheSize) {
                            mCacheMaxIndex--;
                        }
                    }
                    while (dataViewIndexToLayout > mCacheMaxIndex) {
                        doLayout(++mCacheMaxIndex, mCache[mCacheMaxIndex % mCacheSize]);
                        if (mCacheMaxIndex - mCacheMinIndex >= mCacheSize) {
                            mCacheMinIndex++;
                        }
                    }
                } else {
                    // Far jumps restart the window with only the requested index.
                    doLayout(dataViewIndexToLayout, mCache[dataViewIndexToLayout % mCacheSize]);
                    mCacheMaxIndex = dataViewIndexToLayout;
                    mCacheMinIndex = dataViewIndexToLayout;
                }
        }
        return mCache[dataViewIndexToLayout % mCacheSize];
    }

    /**
     * Find the next item according
     * to the {@link com.sonyericsson.album.scenic.input.ITapHandler} direction definitions.
     *
     * @param start The initial start index.
     * @param direction The direction.
     * @return The next item in the given direction.
     */
    @Override
    public int findNonDividerInDirection(final int start, final int direction) {
        // Directions 2 and 3 move by one item, while 1 and 0 move by a whole row of
        // numberOfColumns. No dividers are skipped here, and any other direction returns start.
        final int numberOfColumns = getNbrOfColumns();
        int dt = start;
        if (direction == 2) {
            if (start == 0) {
                dt = 0;
            } else {
                dt = start - 1;
            }
        } else if (direction == 3) {
            if (start < mSize - 1) {
                dt = start + 1;
            }
        } else if (direction == 1) {
            if (start + numberOfColumns < mSize) {
                dt = start + numberOfColumns;
            }
        } else if (direction == 0) {
            if (start < numberOfColumns) {
                dt = start;
            } else {
                dt = start - numberOfColumns;
            }
        }
        return dt;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasBanner() {
        return mAdapter.getContentFlags().contains(ContentFlags.SHOW_BANNER);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBanner(final int index) {
        return (hasBanner() && index == 0);
    }

    @Override
    public void updateGroupSizes() {
        // Not needed in a flat layout.
    }

    /**
     * Creates the cache. A construction in the heap that holds all layout values for the current
     * time frozen.
     */
    private void initCache() {
        mCache = new float[mCacheSize][];
        for (int i = 0; i < mCacheSize; i++) {
            mCache[i] = new float[6];
        }
        mCacheMaxIndex = CACHE_INVALID_INDEX;
    }

    /**
     * Calculates the layout values.
     *
     * @param itemIndex The item index to be layed out.
     * @param layoutValues The layout values to output.
     */
    private void doLayout(final int itemIndex, final float[] layoutValues) {
        // Row-major grid. For example, with 2 columns, index 5 gives col 1 and row 2, so x =
        // cellWidth - freeHalfSpace and y = -2 * cellHeight. Every item has the same size.
        final int col = itemIndex % getNbrOfColumns();
        final int row = itemIndex / getNbrOfColumns();
        layoutValues[2] = mLayoutSettings.mListViewItemWidth;
        layoutValues[3] = mLayoutSettings.mListViewItemHeight;
        layoutValues[0] = col * mLayoutSettings.mListViewCellWidth
                - mLayoutSettings.mListViewFreeHalfSpace;
        // Negated like the y in LinearLayout, so higher rows in the index go further down.
        layoutValues[1] = -(row * mLayoutSettings.mListViewCellHeight);
    }

    /**
     * @return The number of columns in this layout.
     */
    @Override
    public int getNbrOfColumns() {
        return mLayoutSettings.mListViewNbrCols;
    }

    @Override
    public boolean isItemAspectRatioDependent() {
        return true;
    }

    @Override
    public boolean mayChangeTopBottomTargetProperties() {
        return false;
    }
}
