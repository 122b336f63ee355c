/*
 * Holds the state shared by the scroll layouts: the item count and divider positions read from the
 * adapter, the column count, a z offset, and the padding and cell size derived from them. Setting
 * the adapter, the z offset or a different column count calls invalidate. invalidate reloads the
 * count and dividers, then recomputes the derived values. The top and bottom target properties
 * come from setLayout, for index 0 and for the last laid-out item.
 */
package com.sonyericsson.album.ui.layout;

import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.scenic.component.scroll.layout.Layout;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;

/**
 * Base class for the different types of {@link Layout} implementations.
 */
public abstract class CommonLayout implements Layout {

    protected static final float DIVIDER_Z_OFFSET = -0.001f;
    protected static final int NO_GROUP = -1;

    protected LayoutSettings mLayoutSettings;
    protected Adapter mAdapter;
    /**
     * Starts at -1, so the first setNumOfColumns call with any real count is seen as a change and
     * triggers invalidate.
     */
    protected int mNbrOfColumns = -1;
    protected float[] mGroupSizes;
    protected float[] mGroupCumulativeSizes;
    protected int mViewport;
    protected int mSize = 0;
    protected float mGLOffsetZ = 0;
    protected float mGLAdjustedPadding;
    protected float mGLDoubleAdjustedPadding;
    protected float mGLCellSize;
    protected int[] mDividerPositions;
    protected int mLastKnownDivGroup;

    public CommonLayout(LayoutSettings layoutSettings, int viewport) {
        mLayoutSettings = layoutSettings;
        mViewport = viewport;
    }

    protected void updateLayoutValues() {
        // Padding shrinks as the column count grows: one column gives a scale of 1.0, four columns
        // give 0.75 / 4 + 0.25 = 0.4375; a positive column count is expected here.
        float paddingScale = (0.75f / mNbrOfColumns + 0.25f);

        mGLAdjustedPadding = mLayoutSettings.mGLPadding * paddingScale;
        mGLDoubleAdjustedPadding = mGLAdjustedPadding * 2;
        // Each column gets an equal share of the width inside the margins, widened by the adjusted
        // padding on both sides.
        mGLCellSize = (mLayoutSettings.mViewports[mViewport].mGLWidthMinusMargins
                + mGLDoubleAdjustedPadding) / mNbrOfColumns;
    }

    @Override
    public void invalidate() {
        // The size and dividers are reloaded before the derived values are recomputed, and the
        // cached divider group restarts at the first group.
        setupSize();
        updateLayoutValues();
        mLastKnownDivGroup = 0;
    }

    private void setupSize() {
        if (mAdapter != null) {
            mSize = mAdapter.getSize();
            mDividerPositions = mAdapter.getDividerPositions();
        }
    }

    @Override
    public void resize(int newSize) {
        if (mAdapter != null) {
            mDividerPositions = mAdapter.getDividerPositions();
        }
        // The size comes from the argument rather than the adapter, while the dividers are still
        // reread from the adapter when one is set.
        mSize = newSize;
        updateGroupSizes();
    }

    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        invalidate();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setNumOfColumns(int numOfColumns) {
        if (mNbrOfColumns != numOfColumns) {
            mNbrOfColumns = numOfColumns;
            invalidate();
        }
    }

    public void setOffsetZ(float offsetZ) {
        mGLOffsetZ = offsetZ;
        invalidate();
    }

    @Override
    public int getIndexOfLowestLayoutedItem() {
        // Five items give index 4; an empty layout gives 0 rather than -1.
        return mSize > 0 ? mSize - 1 : 0;
    }

    @Override
    public void aspectRatioChanged(int aspectRatioWithBar) {
        // do nothing
    }

    @Override
    public int getViewport() {
        return mViewport;
    }

    @Override
    public void setViewport(int viewport) {
        mViewport = viewport;
    }

    @Override
    public float[] getTopTargetProperty() {
        return setLayout(0);
    }

    @Override
    public float[] getBottomTargetProperty() {
        return setLayout(getIndexOfLowestLayoutedItem());
    }

    /**
     * Gets the current number of columns.
     *
     * @return number of columns.
     */
    public int getNbrOfColumns() {
        return mNbrOfColumns;
    }

}
