package com.sonyericsson.album.common.widget.horizontallist;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Interface for controlling scrolling.
 *
 */
interface Controller {

    /**
     * Layout child views. Resets the controller if data changed since last layout().
     */
    void layout();

    /**
     * Scrolls view to specific x and y positions.
     *
     * @param x To position x.
     * @param y To position y.
     */
    void scrollTo(int x, int y);

    /**
     * Scrolls view to specific x and y positions in specific duration.
     *
     * @param x To position x.
     * @param y To position y.
     * @param duration Scrolling duration in milliseconds.
     */
    void scrollTo(int x, int y, int duration);

    /**
     * Resets CommonScrollController.
     *
     * @param suppressLayout If true, does not request layout(), otherwise calls requestLayout().
     */
    void reset(boolean suppressLayout);

    /**
     * Sets data changed. Next layout() will reset the controller and remove all child views.
     * Is called, when adapter data is changed before layout a be requested by system.
     *
     * @param isDataChanged If true, layout will reset on next layout().
     */
    void setDataChanged(boolean isDataChanged);

    /**
     * Dispatches touch event.
     *
     * @param ev Touch event.
     * @return True, if touch event was consumed. Otherwise false.
     */
    boolean dispatchTouchEvent(MotionEvent ev);

    /**
     * Dispatches key event.
     *
     * @param ev Key event.
     * @return True, if key event was consumed. Otherwise false.
     */
    boolean dispatchKeyEvent(KeyEvent ev);

    /**
     * Scrolls to position. Setting animate to true will smoothly scroll.
     *
     * @param position Position to scroll.
     * @param animate  If true, scrolling the position animates.
     */
    void setSelection(int position, boolean animate);

    /**
     * Sets selected position.
     *
     * @param position Position to scroll.
     */
    void setSelection(int position);

    /**
     * Scrolls to position with duration. Setting animate to true will smoothly scroll.
     *
     * @param position Position to scroll.
     * @param animate  If true, scrolling the position animates.
     * @param duration Scrolling duration.
     */
    void setSelection(int position, boolean animate, int duration);

    /**
     * Gets selected view.
     *
     * @return Selected view. Return null, if no selection.
     */
    View getSelectedView();

    /**
     * Gets position of center most visible child view.
     *
     * @return Center most child view position in adapter.
     */
    int getCenterVisiblePosition();

    /**
     * Gets child view position in center.
     * If position is invalid or not visible, then returns -1.
     *
     * @return Position of child view in center. Will return -1, if not found.
     */
    int getCenterChildViewPosition();

    /**
     * Gets first visible child view position.
     *
     * @return First visible child view position.
     */
    int getFirstVisiblePosition();

    /**
     * Sets scroll listener.
     *
     * @param listener Scroll listener.
     */
    void setOnScrollListener(OnScrollListener listener);

    /**
     * Set looping.
     *
     * @param isLoopMode True looping is on.
     */
    void setLoopMode(boolean isLoopMode);

    /**
     * Listener to handle scrolling.
     */
    interface OnScrollListener {

        /**
         * Handler function for list scroll event.
         *
         * @param leftViewIndex The index of the left most view
         * @param centerViewIndex The index of the center most view
         */
        void onScroll(int leftViewIndex, int centerViewIndex);
    }

    /**
     * Snap mode to be used in HorizontalListView.
     */
    enum SnapMode {
        /**
         * Snap mode identifier to viewpager.
         */
        NONE(0),
        /**
         * Snap mode identifier to grid.
         */
        EDGE(1),
        /**
         * Snap mode identifier to flat list.
         */
        CENTER(2);

        /**
         * Numeric id kept apart from ordinal(). getSnapModeFromId matches on it, so each constant
         * needs a distinct id.
         */
        private final int mId;

        SnapMode(int id) {
            mId = id;
        }

        /**
         * Return the id of the snapmode.
         * @return the id
         */
        int getId() {
            // The ids equal the ordinals here (0, 1, 2), but reordering the constants would not
            // change what this returns.
            return mId;
        }

        /**
         * Get a snap mode from its id
         * @param id the id to look for
         * @return the snap mode
         */
        static SnapMode getSnapModeFromId(int id) {
            // Linear scan in declaration order. If two constants shared an id, the first declared
            // one would win.
            for (SnapMode t : values()) {
                if (t.mId == id) {
                    return t;
                }
            }
            // An unknown id, such as 7 or -1, falls back to NONE rather than null or an exception,
            // so callers always get a usable mode.
            return NONE;
        }
    }

}
