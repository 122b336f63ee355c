package com.sonyericsson.album.video.widget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * A controller that gives snap feeling to a ScrolleView.
 */
class SnapController {
    /**
     * Snap animation length in milliseconds.
     */
    private static final int SNAP_DURATION = 500;
    private static final int SNAP_DIRECTION_NONE = 0;
    private static final int SNAP_DIRECTION_PLUS = 1;
    private static final int SNAP_DIRECTION_MINUS = -1;
    /**
     * A last drag delta under 5 px in magnitude gives no direction, and the view snaps to the
     * nearest child.
     */
    private static final float SNAP_DIRECTION_THRESHOLD = 5.0f;
    private final Scroller mScroller;
    private final ChildViewOperator mChildViewOperator;
    private float mLastScrollDistanceX;
    private boolean mIsSnapping;
    private final boolean mIsRtlLaunguage;

    /**
     * An constructor with parameters.
     * @param scroller A scroller.
     * @param childViewOperator A view hierarchy operator.
     * @param isRtlLaunguage A flag telling whether RTL launguage is being used or not.
     */
    SnapController(final Scroller scroller, final ChildViewOperator childViewOperator,
            boolean isRtlLaunguage) {
        if (scroller == null || childViewOperator == null) {
            throw new IllegalArgumentException("Parameters should not be null.");
        }
        mScroller = scroller;
        mChildViewOperator = childViewOperator;
        mIsRtlLaunguage = isRtlLaunguage;
    }

    /**
     * Handles a scroll event.
     * <p>
     * In most cases, this method behave as same as the onScroll of
     * GestureDetector. A ScrollView should call this method when it receive
     * GestureDetector.onScroll().
     * </p>
     *
     * @param e1 The first down motion event that started the scrolling.
     * @param e2 The move motion event that triggered the current onScroll.
     * @param dx The delta X since the last event.
     * @param dy The delta Y since the last event.
     */
    void onDrag(final MotionEvent e1, final MotionEvent e2,
            final float dx, final float dy) {
        // Only the most recent dx is kept. It alone decides the snap direction.
        mLastScrollDistanceX = dx;
    }

    /**
     * Handles a scroll-finish event.
     */
    void onScrollFinish() {
        mIsSnapping = false;
    }

    /**
     * Snap scroll if needed.
     * @param currentX current x
     */
    void snap(int currentX) {
        if (!mIsSnapping) {
            View nearestChild = getNearestChildFromSnapTarget();
            int snapDirection = getSnapDirection();
            float distance = getDistanceFromSnapTarget(nearestChild);
                // Snaps to the nearest child when there is no direction, or when that child
                // already lies on the side the direction moves toward. Otherwise it snaps to that
                // child's neighbour.
                if (snapDirection == SNAP_DIRECTION_NONE
                        || snapDirection == SNAP_DIRECTION_PLUS && distance > 0
                        || snapDirection == SNAP_DIRECTION_MINUS && distance < 0) {
                    snapScrollTo(currentX, distance);
                    // Blocks further snaps until onScrollFinish() is called.
                    mIsSnapping = true;
                } else {
                    View childForSnapTo = getChildForSnapTo(nearestChild, snapDirection);
                    if (childForSnapTo != null) {
                        distance = getDistanceFromSnapTarget(childForSnapTo);
                        snapScrollTo(currentX, distance);
                        mIsSnapping = true;
                    }
                }
            // Cleared so that a later snap without a new drag treats the direction as none.
            mLastScrollDistanceX = 0;
        }
    }

    private int getSnapDirection() {
        // Negative dx gives PLUS and positive gives MINUS. For example, dx = -8 gives PLUS, and dx
        // = 3 gives NONE.
        return Math.abs(mLastScrollDistanceX) < SNAP_DIRECTION_THRESHOLD ? SNAP_DIRECTION_NONE
                : mLastScrollDistanceX < 0 ? SNAP_DIRECTION_PLUS : SNAP_DIRECTION_MINUS;
    }

    /**
     * LTR compares the left edges of the child and this view, RTL the right edges. For example,
     * view x 0 and child x -40 give a distance of 40. A null view gives 0.
     */
    private float getDistanceFromSnapTarget(View view) {
        float distance;
        if (view == null) {
            distance = 0;
        } else {
            float snapTargetPos;
            float childPos;
            if (mIsRtlLaunguage) {
                snapTargetPos = mChildViewOperator.getX() + mChildViewOperator.getWidth();
                childPos = view.getX() + view.getWidth();
            } else {
                snapTargetPos = mChildViewOperator.getX();
                childPos = view.getX();
            }
            distance = snapTargetPos - childPos;
        }
        return distance;
    }

    private View getNearestChildFromSnapTarget() {
        final int childCount = mChildViewOperator.getChildViewCount();
        View nearChild = null;
        float minDistance = Float.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            View child = mChildViewOperator.getChildViewAt(i);
            float distance = Math.abs(getDistanceFromSnapTarget(child));

            if (minDistance > distance) {
                nearChild = child;
                minDistance = distance;
            }
        }
        return nearChild;
    }

    /**
     * PLUS picks the child before the nearest, MINUS the one after. At either end the result is
     * null and no snap starts.
     */
    private View getChildForSnapTo(View nearestView, int snapDirection) {
        View childForSnapTo = null;
        final int childCount = mChildViewOperator.getChildViewCount();
        View prevChild = null;
        for (int i = 0; i < childCount; i++) {
            View child = mChildViewOperator.getChildViewAt(i);
            if (child == nearestView) {
                if (snapDirection == SNAP_DIRECTION_PLUS) {
                    childForSnapTo = prevChild;
                } else if (snapDirection == SNAP_DIRECTION_MINUS && i + 1 < childCount) {
                    childForSnapTo = mChildViewOperator.getChildViewAt(i + 1);
                }
                break;
            } else {
                prevChild = child;
            }
        }
        return childForSnapTo;
    }

    private void snapScrollTo(int currentX, float distance) {
        // For example, currentX 300 and distance 40 give a destination of 260.
        final float dest = currentX - distance;
        int diffInt = (int) distance;
        // Distances under 1 px truncate to 0 and start no scroll.
        if (Math.abs(diffInt) > 0) {
            scrollTo(currentX, (int) dest, 0);
        }
    }

    private void scrollTo(int currentX, int destX, int destY) {
        // Only x moves. The layout pass requested here is what drives the scroller.
        mScroller.startScroll(currentX, 0, destX - currentX, 0, SNAP_DURATION);
        mChildViewOperator.requestLayout();
    }
}
