package com.sonyericsson.album.common.widget.horizontallist;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * This class processes Snap.
 */
class SnapController {

    // snap direction is NONE
    private final static int SNAP_DIRECTION_NONE = 0;

    // snap direction is PLUS
    private static final int SNAP_DIRECTION_PLUS = 1;

    // snap direction is MINUS
    private static final int SNAP_DIRECTION_MINUS = -1;

    /**
     * A drag direction is taken into account when the last scroll distance is at least this value.
     */
    private static final float SNAP_DIRECTION_THRESHOLD = 5;

    // SNAP duration.
    private static final int SNAP_DURATION = 500;

    private final ChildViewOperator mChildViewOperator;

    private final Scroller mScroller;

    /**
     * Horizontal distance of the latest drag step. It is reset to 0 after each snap so an old drag
     * cannot steer the next one.
     */
    private float mLastScrollDistanceX;

    /**
     * Set when a snap scroll starts and cleared by onScrollFinish. While it is set, further snap
     * calls return early.
     */
    private boolean mIsSnapping;

    private final boolean mIsRtlLaunguage;

    SnapController(Scroller scroller, ChildViewOperator childViewOperator,
            boolean isRtl) {
        if (scroller == null || childViewOperator == null) {
            throw new IllegalArgumentException("Parameters should not be null.");
        }
        mScroller = scroller;
        mChildViewOperator = childViewOperator;
        mIsRtlLaunguage = isRtl;
    }

    /**
     * Called on drag.
     * Saves the last horizontal scroll distance.
     */
    void onDrag(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {
        // Save distance of scroll lastly for snapping at scroll finish.
        mLastScrollDistanceX = distanceX;
    }

    /**
     * Call when scrolling finished.
     */
    void onScrollFinish() {
        mIsSnapping = false;
    }

    /**
     * Snap.
     *
     * Snaps to the nearest child, or to the next child in the last drag direction.
     *
     * @param scrollX position.
     */
    void snap(int scrollX) {
        if (mIsSnapping) {
            return;
        }

        View target = getNearestChildFromSnapTarget();
        // A negative drag distance gives PLUS. Snap distance is the parent edge minus the child
        // edge.
        int direction = getSnapDirection();
        float distance = getDistanceFromSnapTarget(target);

        // if last scroll very near from snap target, not need to calculate drag
        // direction.
        if (direction == SNAP_DIRECTION_NONE
                || (direction == SNAP_DIRECTION_PLUS && distance > 0)
                || (direction == SNAP_DIRECTION_MINUS && distance < 0)) {
            snapScrollTo(scrollX, distance);
            mIsSnapping = true;
        } else {
            // snap destination is next target of drag direction
            View childForSnap = getChildForSnapTo(target, direction);
            // With no neighbour in the drag direction, nothing scrolls. The drag distance is still
            // cleared.
            if (childForSnap != null) {
                distance = getDistanceFromSnapTarget(childForSnap);
                snapScrollTo(scrollX, distance);
                mIsSnapping = true;
            }
        }
        mLastScrollDistanceX = 0.0f;
    }

    /**
     * Get a drag direction.
     *
     * @return {@link #SNAP_DIRECTION_NONE}
     * {@link #SNAP_DIRECTION_PLUS}
     * {@link #SNAP_DIRECTION_MINUS}.
     */
    private int getSnapDirection() {
        // Drag steps under 5 px count as no direction, so a slow release snaps to the nearest
        // child.
        if (Math.abs(mLastScrollDistanceX) < SNAP_DIRECTION_THRESHOLD) {
            return SNAP_DIRECTION_NONE;
        } else if (mLastScrollDistanceX < 0) {
            return SNAP_DIRECTION_PLUS;
        } else {
            return SNAP_DIRECTION_MINUS;
        }
    }

    /**
     * Calculate distance between child and the snap edge of the parent.
     *
     * @param child child view.
     * @return distance.
     */
    private float getDistanceFromSnapTarget(final View child) {
        if (child == null) {
            return 0.0f;
        }

        float parentPos;
        float childPos;
        // In RTL, right edges are compared instead of left edges.
        if (mIsRtlLaunguage) {
            parentPos = mChildViewOperator.getX() + mChildViewOperator.getWidth();
            childPos = child.getX() + child.getWidth();
        } else {
            parentPos = mChildViewOperator.getX();
            childPos = child.getX();
        }

        // parent position - childposition
        return parentPos - childPos;
    }

    /**
     * Retrieve the nearest child from target.
     *
     * This method compares the distance between each view and the target.
     *
     * @return the nearest child.
     */
    private View  getNearestChildFromSnapTarget() {
        final int childCount = mChildViewOperator.getChildViewCount();
        View nearestChild = null;
        float minDistance = Float.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            final View child = mChildViewOperator.getChildViewAt(i);
            final float distance = Math.abs(getDistanceFromSnapTarget(child));
            // The comparison is strict, so on a tie the earlier child wins. With no children the
            // result is null, and its distance is 0.
            if (minDistance > distance) {
                nearestChild = child;
                minDistance = distance;
            }
        }
        return nearestChild;
    }

    /**
     * Get child view to for snap.
     *
     * @param centerView view that is near center.
     * @param direction snap direction.
     * @return next child view for snap.
     */
    private View getChildForSnapTo(View centerView, int direction) {
        final int childCount = mChildViewOperator.getChildViewCount();

        View beforeView = null;
        View view = null;
        boolean hit = false;
        int i;
        for (i = 0; i < childCount; i++) {
            view = mChildViewOperator.getChildViewAt(i);
            if (view == centerView) {
                hit = true;
                break;
            }
            beforeView = view;
        }

        View targetView = null;
        if (hit) {
            // PLUS picks the child before centerView in child order, and MINUS the child after.
            // The result is null at either end or when centerView is not found.
            if (direction == SNAP_DIRECTION_PLUS) {
                targetView = beforeView;
            } else if (direction == SNAP_DIRECTION_MINUS) {
                // view is next of centerView.
                view = i + 1 < childCount ? mChildViewOperator.getChildViewAt(i + 1) : null;
                targetView = view;
            }
        }

        return targetView;
    }

    /**
     * snap to an appropriate position.
     *
     * @param scrollX position.
     * @param distance distance to move to next position.
     */
    private void snapScrollTo(int scrollX, float distance) {
        float x = scrollX - distance;
        // The distance is truncated to int, so under 1 px no scroll starts.
        if (Math.abs((int) distance) > 0) {
            scrollTo(scrollX, (int) x, 0);
        }
    }

    /**
     * Snap scroll.
     *
     * @param scrollX x position.
     * @param scrollTo target position.
     * @param duration unused; {@link #SNAP_DURATION} is used.
     */
    private void scrollTo(int scrollX, int scrollTo, int duration) {
        mScroller.startScroll(scrollX, 0, scrollTo - scrollX, 0, SNAP_DURATION);
        // Requests a layout so the owner lays out again while the scroller runs.
        mChildViewOperator.requestLayout();
    }
}
