package com.sonyericsson.album.ui.layout;

import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;

import java.util.Arrays;

/**
 * Layout that arranges the items in a grid, one square per UI item.
 */
public class GridLayout extends CommonLayout {
    private static final int CACHE_INVALID_INDEX = -1;
    private static final int CACHE_SIZE_MULTIPLIER = 2;
    private static final float BANNER_Z_OFFSET = -0.0015f;
    private static final int ROAD_SIGN_SIZE = 2;

    /**
     * The size of the layout cache.
     * This value is the absolute maximum number of visible items
     * multiplied with the cache size multiplier.
     */
    private final int mCacheSize;

    /**
     * Is the size of the columns minus the "main sign", needed
     * for calculation for the start row.
     */
    private int mColsMinusRoadSign;

    /**
     * The offset x as used in the gl rendering context.
     */
    private float mGLImageOffsetX;

    /**
     * The offset y as used in the gl rendering context.
     */
    private float mGLImageOffsetY;

    /**
     * The size as used in the gl rendering context.
     */
    private float mGLImageSize;

    /**
     * The offset for the "main sign" in the gl rendering context.
     */
    private float mGLSignOffsetX;

    /**
     * The offset for the "main sign" in the gl rendering context.
     */
    private float mGLSignOffsetY;

    /**
     * The size for the "main sign" in the gl rendering context.
     */
    private float mGLSignSize;

    /**
     * The layout cache.
     */
    private float[][] mCache;

    /**
     * The minimum number of index in the layout cache.
     */
    private int mCacheMinIndex;

    /**
     * Is the left column used for the "main sign"?
     */
    private boolean mHaveRoadSign;

    /**
     * Is the number of columns to compensate for the "main sign" in
     * the first row (if road sign exist in this layout).
     */
    private int mRowOneRoadSignCompensation;

    /**
     * Is the number of columns to compensate for the "main sign" in
     * the second row (if road sign exist in this layout).
     */
    private int mRowTwoRoadSignCompensation;

    /**
     * Is the maximum number of index in the layout cache.
     */
    private int mCacheMaxIndex;

    /**
     * Index of the lowest item in grid layout.
     */
    private int mIndexOfLowestLayoutedItem;

    /**
     * The grid index to return to when moving down from the banner.
     */
    private int mPreviousGridIndex;

    /**
     * Width of banner.
     */
    private float mBannerWidth;

    /**
     * Height of banner.
     */
    private float mBannerHeight;

    /**
     * Overlap of banner over the grid.
     */
    private float mBannerOverlap;

    /**
     * Constructor.
     * @param layoutSettings The layout settings object.
     * @param viewport The specific viewport which will be adjusted (e.g. portrait, landscape or
     * offcenter for different orientations) when corresponding value changes.
     */
    public GridLayout(LayoutSettings layoutSettings, int viewport) {
        super(layoutSettings, viewport);
        // The cache has room for two screens of items.
        mCacheSize = layoutSettings.mAbsoulteMaxNbrOfItemsOnScreen * CACHE_SIZE_MULTIPLIER;
        initCache();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // This marks the whole cache empty, so the next setLayout also rebuilds the group sizes.
        mCacheMaxIndex = CACHE_INVALID_INDEX;
    }

    @Override
    public void updateGroupSizes() {
        // Without dividers the group arrays are left as they are, and the lowest item is the last
        // one, or 0 for an empty list.
        if (mDividerPositions == null || mDividerPositions.length <= 0) {
            this.mIndexOfLowestLayoutedItem = this.mSize - 1;
            if (this.mIndexOfLowestLayoutedItem < 0) {
                this.mIndexOfLowestLayoutedItem = 0;
            }
            return;
        }
        mGroupSizes = new float[mDividerPositions.length];
        mGroupCumulativeSizes = new float[mDividerPositions.length];
        for (int i = 0; i < mDividerPositions.length - 1; i++) {
            mGroupSizes[i] = mDividerPositions[i + 1] - mDividerPositions[i] - 1;
        }
        mGroupSizes[mDividerPositions.length - 1] = mSize
                - mDividerPositions[mDividerPositions.length - 1] - 1;

        // With a sign, the item count gains 3, because the sign is one item but covers four cells.
        // Rows round up and never fall below the sign's two rows. With 4 columns and 6 items this
        // gives 9 cells and 3 rows.
        for (int i = 0; i < mGroupSizes.length; ++i) {
            if (mHaveRoadSign) {
                mGroupSizes[i] += ROAD_SIGN_SIZE + 1;
            }
            int rows = (int)(mGroupSizes[i] / mNbrOfColumns);
            if (mGroupSizes[i] % mNbrOfColumns != 0) {
                rows++;
            }
            if (mHaveRoadSign && rows < ROAD_SIGN_SIZE) {
                rows = ROAD_SIGN_SIZE;
            }
            // Each group is its rows plus one divider cell high. The cumulative sizes give each
            // group's top, starting at 0.
            mGroupSizes[i] = rows * mGLCellSize + mLayoutSettings.mGLDividerCellHeight;
            if (i == 0) {
                mGroupCumulativeSizes[i] = 0;
            } else {
                mGroupCumulativeSizes[i] = mGroupCumulativeSizes[i - 1] + mGroupSizes[i - 1];
            }
        }

        // When the last group reaches no lower than the sign's rows, or one row without a sign,
        // its first item counts as the lowest laid-out item.
        if (getNbrOfLocalItemsInDividerGroup(mDividerPositions.length - 1)
                - mRowTwoRoadSignCompensation < mNbrOfColumns) {
            mIndexOfLowestLayoutedItem = mDividerPositions[mDividerPositions.length - 1] + 1;
        } else {
            mIndexOfLowestLayoutedItem = this.mSize - 1;
        }
    }

    /**
     * Returns the value slot for index from a ring cache of mCacheSize arrays, where the slot is
     * index % mCacheSize. The cached indexes always form one contiguous range of at most
     * mCacheSize, so no two of them share a slot. The returned array is the slot itself and is
     * overwritten once the range moves past it.
     */
    @Override
    public float[] setLayout(int index) {
        // After invalidate the group heights are stale too, so they are rebuilt before the first
        // layout.
        if (mCacheMaxIndex == CACHE_INVALID_INDEX) {
            updateGroupSizes();
            doLayout(index, mCache[index % mCacheSize]);
            mCacheMaxIndex = index;
            mCacheMinIndex = index;
        } else if (index < mCacheMinIndex || index > mCacheMaxIndex) {
            // A jump more than one cache length away would lay out every item in between, so the
            // range restarts at this index alone.
            if (index < mCacheMinIndex - mCacheSize || index > mCacheMaxIndex + mCacheSize) {
                doLayout(index, mCache[index % mCacheSize]);
                mCacheMaxIndex = index;
                mCacheMinIndex = index;
            } else {
                while (index < mCacheMinIndex) {
                    doLayout(--mCacheMinIndex, mCache[mCacheMinIndex % mCacheSize]);
                    // Growing downwards past mCacheSize entries would reuse the slot of the
                    // highest index, so that index leaves the range.
                    if (mCacheMaxIndex - mCacheMinIndex >= mCacheSize) {
                        mCacheMaxIndex--;
                    }
                }
                while (index > mCacheMaxIndex) {
                    doLayout(++mCacheMaxIndex, mCache[mCacheMaxIndex % mCacheSize]);
                    // With a size of 10, min 0 and max 9, laying out 10 moves min to 1, and slot 0
                    // now holds index 10.
                    if (mCacheMaxIndex - mCacheMinIndex >= mCacheSize) {
                        mCacheMinIndex++;
                    }
                }
            }
        } // else we've already done this layout before.
        return mCache[index % mCacheSize];
    }

    @Override
    public int findNonDividerInDirection(int index, int direction) {
        // Direction 0 moves up a row, 1 down a row, 2 to the previous item and 3 to the next item,
        // with divider cells skipped. Any other value keeps the position.
        int divider = getDividerGroup(index);
        int divBase = 0;
        int local;

        if (divider == -1) {
            local = index;
        } else {
            divBase = mDividerPositions[divider] + 1;
            local = index - divBase;
        }

        switch (direction) {
            case 0: {
                int modLocal;
                // This uses the same item-to-cell mapping as doLayout, with the sign kept at cell
                // 0.
                if (local <= mColsMinusRoadSign) {
                    if (local == 0) {
                        modLocal = local;
                    } else {
                        modLocal = local + mRowOneRoadSignCompensation;
                    }
                } else {
                    modLocal = local + mRowTwoRoadSignCompensation;
                }
                if (modLocal < mNbrOfColumns) {
                    if (divider < 1) {
                        // Moving up from the first row of the first group goes to the banner if
                        // there is one, and otherwise the index stays.
                        if (hasBanner()) {
                            // Remember where to return to when leaving the banner
                            mPreviousGridIndex = index;
                            index = 0;
                        }
                    } else {
                        divider -= 1;
                        int length = getNbrOfLocalItemsInDividerGroup(divider);

                        // When the previous group reaches past its first row, the move lands in
                        // its last row at the same column, clamped to its last item.
                        if (length > mNbrOfColumns + mRowTwoRoadSignCompensation - 1) {
                            int maxRow = length / mNbrOfColumns;
                            int lLength = length % mNbrOfColumns;
                            if (lLength == 0) {
                                maxRow--;
                            } else if (modLocal >= lLength) {
                                modLocal = lLength - 1;
                            }
                            index = maxRow  * mNbrOfColumns + modLocal;
                            // Cells n and n+1 lie under the sign, so they map to item 0. Other
                            // cells lose 1 or 3 to become item indexes.
                            if (index == mNbrOfColumns || index == mNbrOfColumns + 1) {
                                index = 0;
                            } else {
                                index -= index <= (mColsMinusRoadSign + mRowOneRoadSignCompensation)
                                        ? mRowOneRoadSignCompensation : mRowTwoRoadSignCompensation;
                            }
                            index = index + mDividerPositions[divider] + 1;
                            return index;
                        }
                        // previous group is small

                        index = 1 + (modLocal % mNbrOfColumns);
                        // When the previous group fits in one row, the column is kept where that
                        // group has one, and otherwise its last item is taken.
                        index = index < length ? index : length;
                        index -= index == 1 ? 0 : mRowOneRoadSignCompensation;
                        index = index + mDividerPositions[divider];
                    }
                } else {
                    // move to the row above
                    modLocal -= mNbrOfColumns;

                    if (modLocal == mNbrOfColumns || modLocal == mNbrOfColumns + 1) {
                        modLocal = 0;
                    } else {
                        modLocal -= modLocal <= (mColsMinusRoadSign + mRowOneRoadSignCompensation)
                                ? mRowOneRoadSignCompensation : mRowTwoRoadSignCompensation;
                    }
                    index = modLocal + divBase;
                }
            } break;
            case 1: {
                if (isBanner(index)) {
                    // Leaving the banner returns to the grid index stored on the way up, or to 2
                    // when the stored index is 1 or less.
                    if (mPreviousGridIndex > 1) {
                        index = mPreviousGridIndex;
                        mPreviousGridIndex = 0;
                    } else {
                        index = 2;
                    }
                    break;
                }
                if (mNbrOfColumns > ROAD_SIGN_SIZE) {
                    if (local <= mColsMinusRoadSign) {
                        if (local == 0) {
                            // The sign counts as cell n, its lower half, so a move down starts
                            // from the sign's second row.
                            local = mNbrOfColumns;
                        } else {
                            local += mRowOneRoadSignCompensation;
                        }
                    } else {
                        local += mRowTwoRoadSignCompensation;
                    }
                }
                int length = getNbrOfLocalItemsInDividerGroup(divider);
                int nextRow = mNbrOfColumns + local;
                if (nextRow < length) {
                    index = nextRow - mRowTwoRoadSignCompensation + divBase;
                    break;
                }
                int maxRow = length / mNbrOfColumns;
                int lLength = length % mNbrOfColumns;
                // Below is an empty cell of a partial last row, so the move stops on the group's
                // last item.
                if (local < maxRow * mNbrOfColumns && lLength > mRowTwoRoadSignCompensation - 1) {
                    // move to the last item of the group
                    index = divBase + length - mRowTwoRoadSignCompensation - 1;
                    break;
                }
                // Items outside any group, and items in the last group, have no next group, so the
                // index stays.
                if (divider != -1 && divider < mDividerPositions.length - 1) {
                    // move into the first row of the next group
                    int column = local % mNbrOfColumns + 1;
                    int nextDivider = divider + 1;
                    int nextLength = getNbrOfLocalItemsInDividerGroup(nextDivider);
                    if (column < nextLength) {
                        nextLength = column;
                    }
                    index = nextLength + mDividerPositions[nextDivider]
                            - (nextLength != 1 ? mRowOneRoadSignCompensation : 0);
                }
            } break;
            case 2: {
                // Item n-1 goes to item 0. With a sign, item n-1 sits right of the sign in the
                // second row.
                if (local == mNbrOfColumns - 1) {
                    index = 0;
                } else {
                    index = local - 1;
                }

                // Before a group's first item, the move goes to the last item of the previous
                // group and skips its divider. The first group stops at its start.
                if (index == -1) {
                    index = divider > 0 ? index - 1 : 0;
                }
                index = divBase + index;
            } break;
            case 3: {
                // The index is clamped to the last item, then steps over the next group's divider
                // cell.
                if (index < mSize - 1) {
                    index++;
                }
                if (divider != CACHE_INVALID_INDEX && divider < mDividerPositions.length - 1
                        && mDividerPositions[divider + 1] == index) {
                    index++;
                }
            } break;
            default: {
                index = (local != CACHE_INVALID_INDEX ? local : 0) + divBase;
            }
        }
        return index;
    }

    @Override
    public int getIndexOfLowestLayoutedItem() {
        return mIndexOfLowestLayoutedItem;
    }

    @Override
    public boolean hasBanner() {
        // Without an adapter there is no banner.
        return mAdapter != null ? mAdapter.getContentFlags()
                .contains(ContentFlags.SHOW_BANNER) : false;
    }

    @Override
    public boolean isBanner(int index) {
        return index == 0 && hasBanner();
    }

    @Override
    protected void updateLayoutValues() {
        super.updateLayoutValues();
        // The offsets place the centre of cell 0 relative to the viewport centre, one divider cell
        // below the top. The sign spans two cells minus one double padding.
        mGLSignSize = mGLCellSize * 2.0f - mGLDoubleAdjustedPadding;
        mGLSignOffsetX = mLayoutSettings.mViewports[mViewport].mGLMarginLeft
                + mGLSignSize * 0.5f - mLayoutSettings.mViewports[mViewport].mGLWidth * 0.5f;
        mGLSignOffsetY = mGLAdjustedPadding + mLayoutSettings.mGLDividerCellHeight
                + mGLSignSize * 0.5f;
        mGLImageSize = mGLCellSize - mGLDoubleAdjustedPadding;
        mGLImageOffsetX = mLayoutSettings.mViewports[mViewport].mGLMarginLeft
                + mGLImageSize * 0.5f - mLayoutSettings.mViewports[mViewport].mGLWidth * 0.5f;
        mGLImageOffsetY = mGLAdjustedPadding + mLayoutSettings.mGLDividerCellHeight
                + mGLImageSize * 0.5f;

        mHaveRoadSign = mNbrOfColumns > ROAD_SIGN_SIZE;
        if (mHaveRoadSign) {
            mColsMinusRoadSign = mNbrOfColumns - ROAD_SIGN_SIZE;
            // With more than two columns, local item 0 of each group is a sign covering a 2x2
            // block of cells. Items 1 to n-2 fill the rest of the first row, so their cell index
            // is the item index plus 1. Later items also skip cells n and n+1 under the sign, so
            // they add 3. With 4 columns, items 1, 2, 3 and 5 go to cells 2, 3, 6 and 8.
            mRowOneRoadSignCompensation = 1;
            mRowTwoRoadSignCompensation = 3;
        } else {
            mColsMinusRoadSign = mNbrOfColumns;
            mRowOneRoadSignCompensation = 0;
            mRowTwoRoadSignCompensation = 0;
        }
        // Banner sizes always come from viewport 0, whatever mViewport is.
        mBannerWidth = mLayoutSettings.mViewports[0].mGLBannerWidth;
        mBannerHeight = mLayoutSettings.mViewports[0].mGLBannerHeight;
        mBannerOverlap = mLayoutSettings.mViewports[0].mGLBannerOverlap;
    }

    /**
     * Initializes the layout cache.
     */
    private void initCache() {
        mCache = new float[mCacheSize][];
        for (int i = 0; i < mCacheSize; ++i) {
            // Each slot takes the x, y, width, height and z that doLayout writes at positions 0 to
            // 4.
            mCache[i] = new float[6];
        }
        mCacheMaxIndex = CACHE_INVALID_INDEX;
    }

    /**
     * @param index The index to check.
     * @return The divider group that the item is in, -1 if it in not in any group
     */
    private int getDividerGroup(int index) {
        // The banner belongs to no group.
        if (isBanner(index)) {
            return CACHE_INVALID_INDEX;
        }
        int divider = CACHE_INVALID_INDEX;
        int dividerLength = mDividerPositions.length;
        if (dividerLength == 0) {
            return CACHE_INVALID_INDEX;
        }
        // mLastKnownDivGroup holds the previous result, so nearby indexes resolve to it or to a
        // neighbouring group without a full search.
        if (index >= mDividerPositions[mLastKnownDivGroup]) {
            if (mLastKnownDivGroup < dividerLength - 1
                    && index >= mDividerPositions[mLastKnownDivGroup + 1]) {
                divider = mLastKnownDivGroup + 1;
                divider = Arrays.binarySearch(mDividerPositions, divider, dividerLength, index);
                if (divider < 0) {
                    // A miss returns -(insertion point) - 1, so this gives the last group whose
                    // divider position is at or below index. With positions {0, 5, 12} and index
                    // 7, the search returns -3, which gives 1.
                    divider =  -divider - 2;
                }
                mLastKnownDivGroup = divider;
            } else {
                divider = mLastKnownDivGroup;
            }
        } else {
            int lastKnownDivGroup = mLastKnownDivGroup;
            if (lastKnownDivGroup > 0) {
                if (index >= mDividerPositions[lastKnownDivGroup - 1]) {
                    divider = lastKnownDivGroup - 1;
                } else {
                    // The upper bound is exclusive, so only positions below the group just checked
                    // are searched. An insertion point of 0 gives -1.
                    divider = Arrays.binarySearch(mDividerPositions, 0, lastKnownDivGroup - 1,
                            index);
                    if (divider < 0) {
                        divider = -divider - 2;
                    }
                }
                mLastKnownDivGroup = divider;
            } else {
                divider = lastKnownDivGroup;
            }
        }
        return divider;
    }

    /**
     * Does the main work of the layout.
     * @param index The index to do layout for.
     * @param value The values of the layout for the index: offset x, offset y, width,
     * height and offset z.
     */
    private void doLayout(int index, float[] value) {
        final int divider = getDividerGroup(index);
        final boolean isBanner = isBanner(index);
        // Groups stack downwards by their cumulative heights. Items outside any group start at 0.
        final float dividerOffsetY = divider != CACHE_INVALID_INDEX ? mGroupCumulativeSizes[divider] : 0;
        final boolean dividerCell = divider != CACHE_INVALID_INDEX
                && index == mDividerPositions[divider];
        // The banner sits at the origin, slightly behind the grid in z.
        if (isBanner) {
            value[0] = 0.0f;
            value[1] = 0.0f;
            value[4] = mGLOffsetZ + BANNER_Z_OFFSET;
            value[2] = mBannerWidth;
            value[3] = mBannerHeight;
        } else if (dividerCell) {
            value[0] = mLayoutSettings.mViewports[mViewport].mGLDividerCenterOffsetX;
            value[1] = dividerOffsetY
                    + mLayoutSettings.mGLDividerCenterOffsetY;
            value[4] = mGLOffsetZ + -0.001f; // Bias this cell in Z
            value[2] = mLayoutSettings.mViewports[mViewport].mGLDividerWidth;
            value[3] = mLayoutSettings.mGLDividerHeight;
        } else {
            if (divider != CACHE_INVALID_INDEX) {
                // From here on, index is the position within the group, with the divider cell
                // excluded.
                index = index - mDividerPositions[divider] - 1;
            }
            if (mHaveRoadSign && index == 0) {
                value[0] = mGLSignOffsetX;
                value[1] = mGLSignOffsetY + dividerOffsetY;
                value[2] = mGLSignSize;
                value[3] = mGLSignSize;
            } else {
                if (mHaveRoadSign) {
                    index += index <= mColsMinusRoadSign
                            ? mRowOneRoadSignCompensation : mRowTwoRoadSignCompensation;
                }
                // The column times the cell size gives x and the row times the cell size gives y.
                // With 4 columns, cell 6 is column 2, row 1.
                value[0] = (index % mNbrOfColumns) * mGLCellSize
                        + mGLImageOffsetX;
                value[1] = (index / mNbrOfColumns) * mGLCellSize
                        + mGLImageOffsetY + dividerOffsetY;
                value[2] = mGLImageSize;
                value[3] = mGLImageSize;
            }
            value[4] = mGLOffsetZ;
        }
        // Adjust Y pos to grid start
        value[1] = -(value[1]);
        // Rows grow towards negative y. With a banner, every other item moves down by half the
        // banner height, then back up by the overlap and the padding.
        if (hasBanner() && !isBanner) {
            value[1] -= mBannerHeight * 0.5f;
            value[1] += mBannerOverlap;
            value[1] += mGLAdjustedPadding;
        }
    }

    /**
     * @param divider The divider group to check.
     * @return Number of items in a divider group minus the "divider cell".
     */
    private int getNbrOfLocalItemsInDividerGroup(int divider) {
        // Returns the group's item count, with the divider excluded, plus the cells the sign
        // shifts its last item by: 1 if every item fits beside the sign in the first row, else 3.
        // With 4 columns, 2 items give 3 and 5 items give 8, one past the last item's cell.
        // Divider -1 counts all mSize items.
        int rowOneRS;
        int localItems;
        if (divider == CACHE_INVALID_INDEX) {
            rowOneRS = mSize <= mColsMinusRoadSign ? mRowOneRoadSignCompensation
                    : mRowTwoRoadSignCompensation;
            localItems = mSize;
        } else {
            int groupSize;
            if (divider == mDividerPositions.length - 1) {
                groupSize = mSize - mDividerPositions[divider] - 1;
            } else {
                groupSize = mDividerPositions[divider + 1] - mDividerPositions[divider] - 1;
            }
            rowOneRS = groupSize <= mColsMinusRoadSign
                    ? mRowOneRoadSignCompensation : mRowTwoRoadSignCompensation;

            localItems = groupSize;
        }
        return localItems + rowOneRS;
    }

    @Override
    public boolean isItemAspectRatioDependent() {
        return false;
    }

    @Override
    public boolean mayChangeTopBottomTargetProperties() {
        return false;
    }
}
