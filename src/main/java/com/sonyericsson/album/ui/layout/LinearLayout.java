package com.sonyericsson.album.ui.layout;

import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;

/**
 * The Linear layout. Puts items one after each other with the height according to aspect ratio.
 */
public class LinearLayout extends CommonLayout {

    private static final int CACHE_SIZE_MULTIPLIER = 1;

    private static final int CACHE_INVALID_INDEX = -1;

    /**
     * Ring buffer length: the entry for index i lives in slot i % mCacheSize, so this must be
     * positive or the modulo throws ArithmeticException. At most this many consecutive indices are
     * held at once.
     */
    private final int mCacheSize;

    private float[][] mCache;

    /**
     * Inclusive window [mCacheMinIndex, mCacheMaxIndex] of indices whose slots are current. Only
     * mCacheMaxIndex is set to CACHE_INVALID_INDEX to mark the whole cache empty; mCacheMinIndex
     * is not read while it holds that value.
     */
    private int mCacheMaxIndex;

    private int mCacheMinIndex;

    private float mGLImageWidth;

    private float mBannerOverlap;

    private float mBannerWidth;

    private float mBannerHeight;

    /**
     * Banner Z offset, relative to mGLOffsetZ.
     */
    private static final float BANNER_Z_OFFSET = -0.0015f;

    /**
     * Constructor.
     *
     * @param layoutSettings The layout settings.
     * @param viewport The view port index.
     */
    public LinearLayout(final LayoutSettings layoutSettings, final int viewport) {
        super(layoutSettings, viewport);
        // Single column: items are stacked vertically, one per row.
        mNbrOfColumns = 1;
        mCacheSize = layoutSettings.mAbsoulteMaxNbrOfItemsOnScreen * CACHE_SIZE_MULTIPLIER;

        initCache();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Each y is chained from its neighbour, so the whole window is dropped and the next
        // setLayout starts from scratch.
        mCacheMaxIndex = CACHE_INVALID_INDEX;
    }

    @Override
    protected void updateLayoutValues() {
        super.updateLayoutValues();
        // Image width is the cell minus padding on both sides.
        mGLImageWidth = mGLCellSize - mGLDoubleAdjustedPadding;
        // Banner values are zeroed when no banner is shown, so the banner terms in the y formulas
        // add nothing.
        mBannerOverlap = 0.0f;
        mBannerWidth = 0.0f;
        mBannerHeight = 0.0f;
        if (mAdapter.getContentFlags().contains(ContentFlags.SHOW_BANNER)) {
            // Banner metrics come from viewport 0 whatever mViewport is. The overlap includes the
            // padding, so the item after the banner starts this far above the banner's lower edge.
            mBannerOverlap = mLayoutSettings.mViewports[0].mGLBannerOverlap + mGLAdjustedPadding;
            mBannerWidth = mLayoutSettings.mViewports[0].mGLBannerWidth;
            mBannerHeight = mLayoutSettings.mViewports[0].mGLBannerHeight;
        }
    }

    @Override
    public void aspectRatioChanged(final int aspectRatioChangedIndex) {
        // A new aspect ratio changes that item's height and shifts every item after it, so the
        // whole window is dropped, not just that index.
        mCacheMaxIndex = CACHE_INVALID_INDEX;
    }

    /**
     * Implements linear layout with cache.
     * {@inheritDoc}
     */
    @Override
    public float[] setLayout(final int dataViewIndexToLayout) {
        // Hits inside the window come straight from the ring buffer. Requests within mCacheSize of
        // an edge extend the window one item at a time from the nearest cached neighbour, because
        // each y depends on the item next to it. Farther requests restart the window at the
        // requested index.
        if (mCacheMaxIndex == CACHE_INVALID_INDEX) {
            // Flush the cache.
            doLayoutFromScratch(dataViewIndexToLayout);
        } else if (dataViewIndexToLayout < mCacheMinIndex
                || dataViewIndexToLayout > mCacheMaxIndex) {
            if (dataViewIndexToLayout >= mCacheMinIndex - mCacheSize
                    && dataViewIndexToLayout <= mCacheMaxIndex + mCacheSize) {
                // If we are a bit outside the cache, step out from the cached range.
                while (dataViewIndexToLayout < mCacheMinIndex) {
                    doLayoutBasedOnNeighbor(mCacheMinIndex - 1,
                            mCache[mCacheMinIndex % mCacheSize], false,
                            mCache[(mCacheMinIndex - 1) % mCacheSize]);
                    mCacheMinIndex--;
                    // Each step reuses the slot of the index mCacheSize away, so the far end is
                    // trimmed to keep at most mCacheSize entries.
                    if (mCacheMaxIndex - mCacheMinIndex >= mCacheSize) {
                        mCacheMaxIndex--;
                    }
                }
                // For example, with mCacheSize 10, window 20..29 and a request for 31: 30 is laid
                // out below 29 into slot 0 and the window becomes 21..30. Then 31 goes into slot
                // 1, giving 22..31.
                while (dataViewIndexToLayout > mCacheMaxIndex) {
                    doLayoutBasedOnNeighbor(mCacheMaxIndex + 1,
                            mCache[mCacheMaxIndex % mCacheSize], true,
                            mCache[(mCacheMaxIndex + 1) % mCacheSize]);
                    mCacheMaxIndex++;
                    if (mCacheMaxIndex - mCacheMinIndex >= mCacheSize) {
                        mCacheMinIndex++;
                    }
                }
            } else {
                // Flush the cache.
                doLayoutFromScratch(dataViewIndexToLayout);
            }
        }
        return mCache[dataViewIndexToLayout % mCacheSize];
    }

    /**
     * Find the next non-divider in same group according
     * to the {@link com.sonyericsson.album.scenic.input.ITapHandler} direction definitions.
     *
     * @param start The initial start index.
     * @param direction The direction.
     * @return The next item that is not a divider.
     */
    @Override
    public int findNonDividerInDirection(final int start, final int direction) {
        // Directions 0 and 2 step back one, 1 and 3 step forward one, and any other direction
        // stays put. A single divider in the way is skipped by one more step in the same
        // direction, except that a divider at index 0 moves forward to 1.
        int dt = start;
        if (direction == 0 || direction == 2) {
            if (start == 0) {
                dt = 0;
            } else {
                dt = start - 1;
            }
            if (mAdapter.getItemType(dt) == ItemTypes.DIVIDER) {
                if (dt == 0) {
                    dt = 1;
                } else {
                    dt--;
                }
            }
        } else if (direction == 1 || direction == 3) {
            if (start < mSize - 1) {
                dt = start + 1;
            }
            if (mAdapter.getItemType(dt) == ItemTypes.DIVIDER) {
                dt++;
            }
        } else {
            if (mAdapter.getItemType(start) == ItemTypes.DIVIDER) {
                dt++;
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
        // Only index 0 can be the banner, and only while SHOW_BANNER is set.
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
            // Slots written by these layouts: [0] x, [1] y (negated), [2] width, [3] height, [4]
            // z.
            mCache[i] = new float[6];
        }
        mCacheMaxIndex = CACHE_INVALID_INDEX;
    }

    /**
     * Counts divider positions below index. This relies on mDividerPositions being ascending,
     * since the loop stops at the first one >= index. Returns 0 without an adapter.
     */
    private int getNbrDividerseUntilIndex(final int index) {
        if (mAdapter == null) {
            return 0;
        }
        int i = 0;
        while (i < mDividerPositions.length && mDividerPositions[i] < index) {
            i++;
        }
        return i;
    }

    /**
     * Lays out an item to the cache without relying on any previously laid out neighbor.
     *
     * @param firstIndexToLayOut The first index.
     */
    private void doLayoutFromScratch(final int firstIndexToLayOut) {
        mCacheMinIndex = firstIndexToLayOut;
        mCacheMaxIndex = firstIndexToLayOut;
        int numberOfGroupsBeforeIndex = getNbrDividerseUntilIndex(firstIndexToLayOut);
        // From scratch, each non-divider before the index is counted as mGLCellSize and each
        // divider as mGLDividerHeight; chained layouts use the actual heights instead. For
        // example, index 5 with one divider before it gives (4 - 1) * cell + dividerHeight, before
        // the banner term.
        float dy = (((Math.max(0, firstIndexToLayOut - 1) - numberOfGroupsBeforeIndex)
                * mGLCellSize + numberOfGroupsBeforeIndex * mLayoutSettings.mGLDividerHeight));
        if (firstIndexToLayOut > 0) {
            dy += mBannerHeight * 0.5f - mBannerOverlap;
        }
        doLayoutFromYPosition(firstIndexToLayOut,
                dy,
                true,
                mCache[firstIndexToLayOut % mCacheSize]);
    }

    /**
     * Lays out an item to the cache based on a previously laid out entry next to it.
     *
     * @param indexToLayOut The index that should be layed out.
     * @param neighbor The layout values of the neighbor that indexToLayOut is related to.
     * @param isIndexToLayOutBelowNeighbor True means the index that should be layed out follows
     *            the neighbor (below it). False means it precedes the neighbor (above it).
     * @param layoutValues The layout values to output.
     */
    private void doLayoutBasedOnNeighbor(final int indexToLayOut, final float[] neighbor,
            final boolean isIndexToLayOutBelowNeighbor, final float[] layoutValues) {
        float dy;
        // The neighbour is the index just before or after, matching the direction being laid out.
        final ItemTypes neighborType = mAdapter.getItemType(isIndexToLayOutBelowNeighbor
                ? indexToLayOut - 1 : indexToLayOut + 1);
        // The stored y value is negated, see doLayoutFromYPosition.
        final float neighborY = -neighbor[1];
        if (!isIndexToLayOutBelowNeighbor) {
            if (neighborType == ItemTypes.DIVIDER) {
                // Going up from a divider: dy becomes the top of the divider cell, which undoes
                // the centre offset applied in doLayoutFromYPosition.
                dy = neighborY - mLayoutSettings.mGLDividerCenterOffsetY;
            } else if (neighborType == ItemTypes.BANNER) {
                // The banner is only ever index 0, so it cannot lie below the item being laid out.
                throw new IllegalStateException(
                        "An item can not have a ItemTypes.BANNER below itself.");
            } else {
                // Top edge of the neighbour's padded box; the new item gets its bottom there.
                dy = neighborY
                        + (-0.5f * neighbor[3] - mGLAdjustedPadding);
            }

            // Laying out the banner upward mirrors the downward banner step, so both directions
            // agree.
            if (isBanner(indexToLayOut)) {
                dy = (float) (dy - (mBannerHeight * 0.5 - mBannerOverlap));
            }
        } else {
            if (neighborType == ItemTypes.DIVIDER) {
                // Bottom of the divider cell: its centre minus the offset plus its cell height.
                dy = neighborY + (mLayoutSettings.mGLDividerCellHeight
                        - mLayoutSettings.mGLDividerCenterOffsetY);
            } else if (neighborType == ItemTypes.BANNER) {
                // The next item starts mBannerOverlap above the banner's lower edge.
                dy = (float) (neighborY + (mBannerHeight * 0.5 - mBannerOverlap));
            } else {
                dy = neighborY
                        + (0.5f * neighbor[3] + mGLAdjustedPadding);
            }
        }

        doLayoutFromYPosition(indexToLayOut, dy, isIndexToLayOutBelowNeighbor,
                layoutValues);
    }

    /**
     * Calculates the layout values.
     *
     * @param itemIndex The item index to be layed out.
     * @param dy The y position to lay out from.
     * @param isIndexToLayOutBelowNeighbor See
     *            {@link #doLayoutBasedOnNeighbor(int, float[], boolean, float[])}
     * @param layoutValues The layout values to output.
     */
    private void doLayoutFromYPosition(final int itemIndex, final float dy,
            final boolean isIndexToLayOutBelowNeighbor, final float[] layoutValues) {

        final ItemTypes type = mAdapter.getItemType(itemIndex);

        // Banners and dividers get small, distinct z offsets from mGLOffsetZ, so they do not share
        // a depth with items or with each other.
        if (type == ItemTypes.BANNER) {
            layoutValues[1] = dy;
            layoutValues[4] = mGLOffsetZ + BANNER_Z_OFFSET;
            layoutValues[2] = mBannerWidth;
            layoutValues[3] = mBannerHeight;
        } else if (type == ItemTypes.DIVIDER) {
            layoutValues[0] = mLayoutSettings.mViewports[mViewport].mGLDividerCenterOffsetX;
            layoutValues[1] = dy + mLayoutSettings.mGLDividerCenterOffsetY;
            if (!isIndexToLayOutBelowNeighbor) {
                layoutValues[1] -= mLayoutSettings.mGLDividerCellHeight;
            }
            layoutValues[4] = mGLOffsetZ + -0.001f;
            layoutValues[2] = mLayoutSettings.mViewports[mViewport]
                    .mGLDividerWidth;
            layoutValues[3] = mLayoutSettings.mGLDividerHeight;
        } else {
            final float aspectRatio = mAdapter.getViewAspectRatio(itemIndex);
            // Height is clamped to the viewport, and width shrinks by the same ratio to keep the
            // aspect. For example, width 1.0 and aspect 0.5 give height 2.0; with a limit of 1.5,
            // width becomes 0.75.
            float height = mGLImageWidth / aspectRatio;
            float width = mGLImageWidth;
            if (height > mLayoutSettings.mViewports[mViewport].mGLHeightMinusMargins) {
                width = mGLImageWidth
                        * mLayoutSettings.mViewports[mViewport].mGLHeightMinusMargins
                        / height;
                height = mLayoutSettings.mViewports[mViewport].mGLHeightMinusMargins;
            }
            // dy is the top edge when laying out downward and the bottom edge when laying out
            // upward. The upward case moves the centre up by the full padded height.
            layoutValues[0] = 0.0f;
            layoutValues[1] = dy + 0.5f * height + mGLAdjustedPadding;
            layoutValues[4] = mGLOffsetZ;
            if (!isIndexToLayOutBelowNeighbor) {
                layoutValues[1] -= mGLDoubleAdjustedPadding + height;
            }
            layoutValues[2] =  width;
            layoutValues[3] = height;
        }

        // Layout y grows downwards; negate it for the output coordinate system.
        layoutValues[1] = -layoutValues[1];
    }

    @Override
    public boolean isItemAspectRatioDependent() {
        return true;
    }

    @Override
    public boolean mayChangeTopBottomTargetProperties() {
        return true;
    }
}
