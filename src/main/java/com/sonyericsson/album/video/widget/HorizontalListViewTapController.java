/*
 * Tracks pressed state and turns confirmed taps into item click and item selected callbacks for
 * the child under the finger. The list controller's gesture callbacks drive it: onDown records
 * whether the touch stopped a running scroll, scroll and fling clear any press, and a tap that
 * only stopped scrolling is swallowed instead of clicked. Child lookup and callbacks go through
 * ChildViewOperator, and nothing is pressed or clicked while the operator reports children as not
 * clickable.
 */
package com.sonyericsson.album.video.widget;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * A tap handler that invokes a click on a given child of a HorizontalListView.
 */
class HorizontalListViewTapController {
    /**
     * True once this class has pressed a child; lets clearPressed skip the loop when nothing is
     * pressed.
     */
    private boolean mIsPressed;
    /**
     * True when the current touch began by stopping a scroll; it blocks the press highlight and
     * consumes the next confirmed tap.
     */
    private boolean mStoppedScrolling;
    private final ChildViewOperator mChildViewOperator;
    private final boolean mIsRtl;

    HorizontalListViewTapController(ChildViewOperator childViewOperator, boolean isRtl) {
        mChildViewOperator = childViewOperator;
        mIsRtl = isRtl;
    }

    void onDown(boolean stoppedScrolling) {
        clearPressed();
        mStoppedScrolling = stoppedScrolling;
    }

    void onFling() {
        clearPressed();
        mStoppedScrolling = false;
    }

    void onScroll() {
        clearPressed();
        mStoppedScrolling = false;
    }

    boolean onSingleTapConfirmed(MotionEvent e, int leftViewIndex) {
        return tapConfirmed(e, leftViewIndex);
    }

    boolean onDoubleTap(MotionEvent e, int leftViewIndex) {
        return tapConfirmed(e, leftViewIndex);
    }

    void onShowPress(MotionEvent e) {
        if (!mStoppedScrolling) {
            setPress(e);
        }
    }

    /**
     * Covers quick taps where onShowPress never fired, without pressing the child a second time.
     */
    void onSingleTapUp(MotionEvent e) {
        if (!mStoppedScrolling && !mIsPressed) {
            setPress(e);
        }
    }

    /**
     * Every child is released because the pressed one is not stored.
     */
    private void clearPressed() {
        if (mIsPressed) {
            for (int visiblePos = 0; visiblePos < mChildViewOperator.getChildViewCount();
                    visiblePos++) {
                View child = mChildViewOperator.getChildViewAt(visiblePos);
                child.setPressed(false);
            }
            mIsPressed = false;
        }
    }

    private void setPress(MotionEvent e) {
        View child = getClickView(e);
        if (child != null) {
            child.setPressed(true);
            mIsPressed = true;
        }
    }

    private View getClickView(MotionEvent e) {
        if (mChildViewOperator.isClickable()) {
            View view = null;
            Rect rect = new Rect();
            for (int visiblePos = 0; visiblePos < mChildViewOperator.getChildViewCount();
                    visiblePos++) {
                View child = mChildViewOperator.getChildViewAt(visiblePos);
                rect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                // Child bounds in this view's coordinates are tested against the event point
                // truncated to int; the first child that contains it wins.
                if (rect.contains((int) e.getX(), (int) e.getY())) {
                    return child;
                }
            }
            return view;
        } else {
            return null;
        }
    }

    private boolean tapConfirmed(MotionEvent e, int leftViewIndex) {
        boolean handled;
        clearPressed();
        // The tap that stopped a scroll returns false once and clears the flag, so the next tap
        // clicks normally.
        if (mStoppedScrolling) {
            mStoppedScrolling = false;
            handled = false;
        } else {
            handled = false;
            View child = getClickView(e);
            if (child != null) {
                int itemIndex;
                if (mIsRtl) {
                    // Example: with leftViewIndex 4 and the child at index 2, LTR gives 4 + 1 + 2
                    // = 7 and RTL gives 4 - 1 - 2 = 1.
                    itemIndex = leftViewIndex - 1 - mChildViewOperator.indexOfChild(child);
                } else {
                    itemIndex = leftViewIndex + 1 + mChildViewOperator.indexOfChild(child);
                }
                // Click and selection are reported with the same index and id; each reaches a
                // listener only if one is set.
                mChildViewOperator.onItemClick(child, itemIndex, mChildViewOperator.getItemId(
                        itemIndex));
                mChildViewOperator.onItemSelected(child, itemIndex, mChildViewOperator.getItemId(
                        itemIndex));
                handled = true;
            }
        }
        return handled;
    }
}
