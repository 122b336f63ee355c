package com.sonyericsson.album.scenic.component.scroll.layout;

import java.util.ArrayList;

/**
 * A layout which interpolates between different sub-layouts depending on the
 * columns. For instance,
 * <ul>
 * <li>columns between 1.0 and 2.0 will interpolate between the first and second
 * sub-layout in the layouts list</li>
 * <li>columns between 2.0 and 3.0 will interpolate between the second and third
 * sub-layout in the layouts list</li>
 * </ul>
 */
public class InterpolateLayout implements Layout {

    /**
     * This is the depth between two layouts when interpolating.
     */
    private static final float Z_ANIMATION_DEPTH = 0.001f;

    /**
     * The index of the selected start sub layout. The first layout in the list
     * is 1, not 0.
     */
    private int mStartLayout;

    /**
     * The index of the selected end sub layout. The first layout in the list is
     * 1, not 0.
     */
    private int mEndLayout;

    /**
     * The number of columns as has been set for the interpolate layout.
     */
    private float mRawInterpolateValue;

    /**
     * The interpolate value, between 0 and 1.
     */
    private float mInterpolateValue;

    /**
     * The interpolate value, between 0 and 1, mapped to a parabola.
     */
    private float mParabolaInterpolateValue;

    /**
     * The layouts to interpolate between.
     */
    private final ArrayList<Layout> mLayouts;

    /**
     * Contains the information regarding the positions for the properties
     * X,Y,W,H,Z and RZ.
     */
    protected LayoutSettings mLayoutSettings;

    /**
     * mTarget is reused for every blended result, so a caller must copy the returned array before
     * the next setLayout call. The two copy fields only hold references to arrays returned by the
     * sub-layouts.
     */
    protected int mViewport;
    private final float[] mTarget;
    private float[] mFirstCopyTarget;
    private float[] mSecondCopyTarget;

    /**
     * Creates a new empty layout.
     *
     * @param layoutSettings the layout settings
     * @param viewport the viewport
     */
    public InterpolateLayout(LayoutSettings layoutSettings, int viewport) {
        // The list starts empty. At least one layout must be added and setPosition called with a
        // position of 1 or more before setLayout; otherwise index mStartLayout - 1 is -1.
        mLayoutSettings = layoutSettings;
        mViewport = viewport;
        mLayouts = new ArrayList<Layout>();
        mTarget = Property.getDefault();
        mFirstCopyTarget = Property.getDefault();
        mSecondCopyTarget = Property.getDefault();
    }

    /**
     * Adds a layout to the listing of layouts to interpolate between.
     *
     * @param layout The layout.
     */
    public void addLayout(Layout layout) {
        mLayouts.add(layout);
    }

    /**
     * Removes a layout from the listing of layouts to interpolate between.
     *
     * @param index The index.
     * @return the element previously at the specified position
     */
    public Layout removeLayout(int index) {
        return mLayouts.remove(index);
    }

    /**
     * Replaces a layout from the listing of layouts to interpolate between.
     *
     * @param index The index for the layout to replace.
     * @param layout The layout to replace.
     */
    public void replaceLayout(int index, Layout layout) {
        mLayouts.set(index, layout);
    }

    /**
     * Gets the number of layouts.
     *
     * @return The number of layouts.
     */
    public int getNumberOfLayouts() {
        return mLayouts.size();
    }

    /**
     * Gets a layout for the given index.
     *
     * @param index The index.
     * @return The layout.
     */
    public Layout getLayout(int index) {
        return mLayouts.get(index);
    }

    /**
     * Sets the target properties for the specified index.
     *
     * @param index Item index.
     * @return Target property.
     */
    @Override
    public float[] setLayout(int index) {
        // At an exact layout position the sub-layout's own array is returned, not mTarget.
        if (mInterpolateValue == 0) {
            return mLayouts.get(mStartLayout - 1).setLayout(index);
        }
        if (mInterpolateValue == 1) {
            return mLayouts.get(mEndLayout - 1).setLayout(index);
        }
        // The second copy holds the start layout's values and the first copy holds the end
        // layout's values.
        mSecondCopyTarget = mLayouts.get(mStartLayout - 1).setLayout(index);
        mFirstCopyTarget = mLayouts.get(mEndLayout - 1).setLayout(index);

        // Z is not blended linearly when the item moves more than 0.01 in X. It gets a parabolic
        // offset so moving items separate in depth.
        float x = Math.abs(mSecondCopyTarget[Property.X] - mFirstCopyTarget[Property.X]);
        for (int i = 0; i < Property.NUM_OF_PROPERTIES; i++) {
            if (i == Property.Z && x > 0.01) {
                // This is the distance in units of the end layout's width. For example, x = 2, W =
                // 1 and t = 0.5 (parabola 1) give dz = 2 * 0.001 = 0.002.
                float d = x / mFirstCopyTarget[Property.W];
                float dz = mParabolaInterpolateValue * d * Z_ANIMATION_DEPTH;
                // Items moving toward smaller X get a higher Z and the others a lower Z. The
                // result is based on the start Z only, not blended toward the end Z.
                if (mFirstCopyTarget[Property.X] - mSecondCopyTarget[Property.X] < 0) {
                    mTarget[i] = mSecondCopyTarget[i] + dz;
                } else {
                    mTarget[i] = mSecondCopyTarget[i] - dz;
                }
            } else {
                // Linear blend from start to end. For example, start 0, end 4 and t = 0.25 give 1.
                mTarget[i] = mSecondCopyTarget[i] + (mFirstCopyTarget[i] - mSecondCopyTarget[i])
                        * mInterpolateValue;
            }
        }
        return mTarget;
    }

    /**
     * Used together with {@link #getCurrentLayout} and {@link #getRawColumns}
     * to update the current layout.
     *
     * @param position The layout position in the range 0-mLayouts.size()
     */
    public void setPosition(float position) {
        // For example, 2.3 with three layouts gives start 2, end 3 and t of about 0.3. The
        // parabola is 1 - (2t - 1)^2, which is 0.84 at t = 0.3, 1 at t = 0.5 and 0 at both ends.
        mRawInterpolateValue = position;
        mStartLayout = (int)position;
        // At the last layout the end is clamped to the start, so position == size never indexes
        // past the list.
        mEndLayout = mStartLayout == mLayouts.size() ? mStartLayout : mStartLayout + 1;
        mInterpolateValue = position - mStartLayout;
        float i = (mInterpolateValue - 0.5f) * 2;
        mParabolaInterpolateValue = -(i * i - 1);
    }

    /**
     * This method returns the lowest value of the current layouts. [start,
     * linear-interpolation value, end]. If interpolation is 3.5, and there are
     * 4 layouts it would return 3 (start layout). Used together with
     * {@link #setPosition(float)} and {@link #getRawColumns}.
     *
     * @return The currently visible layout.
     */
    public int getCurrentLayout() {
        return mStartLayout;
    }

    /**
     * Resets this layout to its current position.
     */
    public void reset() {
        // The fractional part is dropped, so 2.7 resets to 2.
        setPosition(mStartLayout);
    }

    /**
     * The raw columns, eg the columns contained by the layout. Used together
     * with {@link #setPosition(float)} and {@link #getCurrentLayout}. It can
     * for instance be 1.3, which means interpolation value is 0.3 and the
     * current layout is the first one.
     */
    public float getRawColumns() {
        return mRawInterpolateValue;
    }

    /**
     * Invalidates all sub-layouts.
     */
    @Override
    public void invalidate() {
        for (int i = 0; i < mLayouts.size(); i++) {
            mLayouts.get(i).invalidate();
        }
    }

    /**
     * Sets the view aspect ratio.
     *
     * @param viewAspectRatio aspect ratio of viewport
     */
    @Override
    public void aspectRatioChanged(int viewAspectRatio) {
        // While blending (t strictly between 0 and 1), neither sub-layout is notified.
        if (mInterpolateValue == 0) {
            mLayouts.get(mStartLayout - 1).aspectRatioChanged(viewAspectRatio);
        } else if (mInterpolateValue == 1) {
            mLayouts.get(mEndLayout - 1).aspectRatioChanged(viewAspectRatio);
        }
    }

    /**
     * Updates the size of the layout.
     *
     * @param size of the layout
     */
    @Override
    public void resize(int size) {
        for (int i = 0; i < mLayouts.size(); i++) {
            mLayouts.get(i).resize(size);
        }
    }

    /**
     * Returns true if the aspect ratio of item i depends on the viewport's
     * aspect ratio and column.
     *
     * @return true if item is aspect ratio dependent.
     */
    @Override
    public boolean isItemAspectRatioDependent() {
        if (mInterpolateValue == 0) {
            return mLayouts.get(mStartLayout - 1).isItemAspectRatioDependent();
        } else if (mInterpolateValue == 1) {
            return mLayouts.get(mEndLayout - 1).isItemAspectRatioDependent();
        } else {
            return mLayouts.get(mStartLayout - 1).isItemAspectRatioDependent()
                    || mLayouts.get(mEndLayout - 1).isItemAspectRatioDependent();
        }
    }

    /**
     * Returns the index of the first item in the given direction, starting at
     * index.
     *
     * @param index Item index.
     * @param direction Either UP, DOWN, LEFT or RIGHT.
     * @return The first item.
     */
    @Override
    public int findNonDividerInDirection(int index, int direction) {
        // Navigation always follows the start layout, even while blending.
        return mLayouts.get(mStartLayout - 1).findNonDividerInDirection(index, direction);
    }

    @Override
    public int getViewport() {
        return mViewport;
    }

    @Override
    public void setViewport(int viewport) {
        mViewport = viewport;
    }

    /**
     * @return item index of the lowest layouted item.
     */
    @Override
    public int getIndexOfLowestLayoutedItem() {
        // During any blend the end layout decides the lowest item.
        if (mInterpolateValue == 0) {
            return mLayouts.get(mStartLayout - 1).getIndexOfLowestLayoutedItem();
        } else {
            return mLayouts.get(mEndLayout - 1).getIndexOfLowestLayoutedItem();
        }
    }

    /**
     * @return topmost target property
     */
    @Override
    public float[] getTopTargetProperty() {
        // This goes through setLayout, so while blending it returns the shared mTarget. A later
        // getBottomTargetProperty call overwrites it.
        return setLayout(0);
    }

    /**
     * @return bottommost target property
     */
    @Override
    public float[] getBottomTargetProperty() {
        return setLayout(getIndexOfLowestLayoutedItem());
    }

    /**
     * @return true if the bottom or the top item might change.
     */
    @Override
    public boolean mayChangeTopBottomTargetProperties() {
        if (mInterpolateValue == 0) {
            return mLayouts.get(mStartLayout - 1).mayChangeTopBottomTargetProperties();
        } else if (mInterpolateValue == 1) {
            return mLayouts.get(mEndLayout - 1).mayChangeTopBottomTargetProperties();
        } else {
            return mLayouts.get(mStartLayout - 1).mayChangeTopBottomTargetProperties()
                    || mLayouts.get(mEndLayout - 1).mayChangeTopBottomTargetProperties();
        }
    }

    /**
     * Only the start layout decides whether there is a banner.
     */
    @Override
    public boolean hasBanner() {
        // mStartLayout is 1-based
        return getLayout(mStartLayout - 1).hasBanner();
    }

    @Override
    public boolean isBanner(int index) {
        // Only index 0 can be a banner.
        return hasBanner() && index == 0;
    }

    /**
     * This is a no-op, and sub-layouts are not forwarded the call.
     */
    @Override
    public void updateGroupSizes() {
    }
}
