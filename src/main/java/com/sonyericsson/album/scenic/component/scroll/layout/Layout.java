package com.sonyericsson.album.scenic.component.scroll.layout;

/**
 * An interface which indicates a plane on which items together can do some sort
 * of interesting rendering (aligned in a major/minor direction).
 */
public interface Layout {

    /**
     * The cursor should be abandoned.
     */
    static final int ABANDON_FOCUS = -1;

    /**
     * Directions which indicates movement when looking at the layout as a grid.
     * Used in for instance
     * {@link Layout#findNonDividerInDirection(int, int)}.
     */
    public interface Direction {
        /**
         * The movement directions are 0 to 3. NONE lies outside that range and means no movement.
         */
        int UP = 0;
        int DOWN = 1;
        int LEFT = 2;
        int RIGHT = 3;

        int NONE = 4;
    }

    /**
     * Sets the view aspect ratio.
     *
     * @param viewAspectRatio aspect ratio of viewport
     */
    public void aspectRatioChanged(int viewAspectRatio);

    /**
     * Invalidates the layout.
     */
    public void invalidate();

    /**
     * Sets the target properties.
     *
     * @param index Item index.
     * @return target property.
     */
    public float[] setLayout(int index);

    /**
     * Updates the size of the layout.
     *
     * @param size of the layout
     */
    public void resize(int size);

    /**
     * Returns true if the aspect ratio of item i depends on the viewport's
     * aspect ratio and column.
     *
     * @return true if item is aspect ratio dependent.
     */
    public boolean isItemAspectRatioDependent();

    /**
     * Returns the index of the first item in the given direction, starting at
     * index.
     *
     * @param index Item index.
     * @param direction Either UP, DOWN, LEFT or RIGHT.
     * @return The first item.
     */
    public int findNonDividerInDirection(int index, int direction);

    /**
     * @return The viewport.
     */
    public int getViewport();

    /**
     * @param orientation The orientation.
     */
    public void setViewport(int orientation);

    /**
     * @return item index of the lowest layouted item.
     */
    public int getIndexOfLowestLayoutedItem();

    /**
     * @return topmost target property
     */
    public float[] getTopTargetProperty();

    /**
     * @return bottommost target property
     */
    public float[] getBottomTargetProperty();

    /**
     * @return true if the bottom or the top item might change.
     */
    public boolean mayChangeTopBottomTargetProperties();

    /**
     * @return true if the layout has a banner.
     */
    public boolean hasBanner();

    /**
     * Checks whether the item in this index is a banner or not.
     *
     * @param index the row index
     * @return true if the row at <code>index</code> is a banner, false
     *         otherwise.
     */
    public boolean isBanner(int index);

    /**
     * InterpolateLayout implements this as a no-op and does not forward it to its sub-layouts, so
     * an implementation cannot rely on it being called through a wrapping layout.
     */
    public void updateGroupSizes();
}
