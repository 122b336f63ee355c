package com.sonyericsson.album.ui.layout;

import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.ui.DashboardIndexManager;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.ui.input.UiTouchEvent;
import com.sonyericsson.scenic.ui.util.UiHelper;

/**
 * Layouts the DashboardView.
 */
public class DashboardLayout extends CommonLayout {

    private float mGLImageOffsetX;
    private float mGLImageOffsetY;
    private float mGLItemSize;
    private DashboardIndexManager mIndexManager;

    public DashboardLayout(LayoutSettings settings, int viewportNr) {
        super(settings, viewportNr);
        // mIndexManager is still null here, because it is only assigned on the next line;
        // updateLayoutValues checks for null for this reason.
        updateLayout();
        mIndexManager = new DashboardIndexManager(this);
    }

    @Override
    protected void updateLayoutValues() {
        super.updateLayoutValues();
        // The item is the cell minus the padding on both sides, so the gap between neighbouring
        // items is two paddings.
        mGLItemSize = mGLCellSize - mGLDoubleAdjustedPadding;
        // This places the centre of column 0 relative to the centre of the viewport. For example,
        // margin 0.1, item 0.8 and viewport width 4 give 0.1 + 0.4 - 2 = -1.5.
        mGLImageOffsetX = mLayoutSettings.mGLMarginLeft +
                mGLItemSize * 0.5f - mLayoutSettings.mViewports[mViewport].mGLWidth * 0.5f;
        mGLImageOffsetY = mGLAdjustedPadding + mLayoutSettings.mGLDividerCellHeight +
                mGLItemSize * 0.5f;
        // Null while the constructor has not yet assigned the index manager.
        if (mIndexManager != null) {
            mIndexManager.updateLayoutOnSurfaceChange();
        }
    }

    public void updateLayout() {
        // The column count must be set before calcItemPxHeight, which divides by it.
        mNbrOfColumns = mLayoutSettings.getNbrOfDashboardColumns();

        // One column's width in pixels. For example, 1080 px across 3 columns gives 360.
        int calcItemPxWidth = calcItemPxHeight();
        mLayoutSettings.updateDashboardLayouts(calcItemPxWidth);
    }

    private int calcItemPxHeight() {
        float widthPx = mLayoutSettings.mViewports[mViewport].mGLWidth * mLayoutSettings.mGLToPxRatio;
        float colWidth = widthPx / mNbrOfColumns;
        return Math.round(colWidth);
    }

    @Override
    public float[] setLayout(int selectedId) {
        mIndexManager.populate(selectedId);
        float[] indexesProperties = mIndexManager.getUpdatedTargetProperties(selectedId);
        return indexesProperties;
    }

    /**
     * Row-major placement: x grows with the column and y falls with the row. For example, with 3
     * columns, index 4 gives col 1 and row 1, so x = cell + offsetX and y = -cell + offsetY. dst
     * must hold at least 5 values.
     */
    public void calcDefaultTargetProperties(int index, float[] dst) {
        int col = index % mNbrOfColumns;
        int row = index / mNbrOfColumns;
        dst[0] = col * mGLCellSize + mGLImageOffsetX;
        dst[1] = -row * mGLCellSize + mGLImageOffsetY;
        dst[2] = mGLItemSize;
        dst[3] = mGLItemSize;
        dst[4] = mGLOffsetZ;
    }

    @Override
    public void prepareInvalidate() {
        mIndexManager.clear();
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    public boolean isItemAspectRatioDependent() {
        // Dashboard items are always square.
        return false;
    }

    /**
     * At grid edges the index stays the same. In viewport 2, leaving a row sideways returns -1
     * instead of wrapping to the next row.
     */
    @Override
    public int findNonDividerInDirection(int fromIndex, int direction) {
        int returnIndex;
        // Directions: 0 = one row up, 1 = one row down, 2 = previous item, 3 = next item.
        if (direction == 0) {
            returnIndex = fromIndex >= mNbrOfColumns ?
                    fromIndex - mNbrOfColumns : fromIndex;
        } else if (direction == 1) {
            // The move only happens when index + columns is a valid item. For example, with size 7
            // and 3 columns, 3 goes to 6 but 4 stays at 4.
            returnIndex = fromIndex < mSize - mNbrOfColumns ?
                    fromIndex + mNbrOfColumns : fromIndex;
        } else if (direction == 2) {
            // In viewport 2 the first column is a horizontal edge, so no move to the previous
            // row's last item.
            if (mViewport == 2 && fromIndex % mNbrOfColumns == 0) {
                returnIndex = -1;
            } else {
                returnIndex = fromIndex > 0 ? fromIndex - 1
                        : fromIndex;
            }
        } else if (direction == 3) {
            // In viewport 2, the last item and the last column both count as the right edge.
            if (mViewport == 2 && (fromIndex == mSize - 1
                    || fromIndex % mNbrOfColumns == (mNbrOfColumns - 1))) {
                returnIndex = -1;
            } else {
                returnIndex = fromIndex < mSize - 1 ? fromIndex + 1
                        : fromIndex;
            }
        } else {
            returnIndex = fromIndex;
        }

        return returnIndex;
    }

    public int getNrOfColumns() {
        return mNbrOfColumns;
    }

    /**
     * Starts the fingerFollow/process/finish life cycle of this layout.
     *
     * @param index The index of the initially targeted position/item.
     * @param camera The camera for the stage associated with this layout.
     * @param helper for doing ray/GL math.
     */
    public void start(int index, Camera camera, UiHelper helper) {
        mIndexManager.start(index, camera, helper);
    }

    /**
     * Passes the ui event on to the index manager while it is active.
     *
     * @param event The ui event to calculate target position from.
     * @param nativeWidth The horizontal value passed on to the index manager.
     * @param nativeHeight The vertical value passed on to the index manager.
     */
    public void followFinger(UiTouchEvent event, float nativeWidth, float nativeHeight) {
        if (mIndexManager.isActive()) {
            mIndexManager.followFinger(event, nativeWidth, nativeHeight);
        }
    }

    /**
     * Processes the current user interaction while the index manager is active.
     */
    public void process() {
        if (mIndexManager.isActive()) {
            mIndexManager.process();
        }
    }

    /**
     * Finishes the current user interaction while the index manager is active.
     */
    public void finish() {
        if (mIndexManager.isActive()) {
            mIndexManager.finish();
        }
    }

    /**
     * Gets information about the top target
     *
     * @return The top targets target properties.
     */
    @Override
    public float[] getTopTargetProperty() {
        float[] topPos = mIndexManager.getTopTarget();
        return topPos;
    }

    /**
     * Gets information about the bottom target
     *
     * @return The bottom targets target properties.
     */
    @Override
    public float[] getBottomTargetProperty() {
        float[] bottomPos = mIndexManager.getBottomTarget();
        return bottomPos;
    }
}
