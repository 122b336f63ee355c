package com.sonyericsson.album.common.widget.horizontallist;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * This class processes tap.
 */
class TapController {
    private final ChildViewOperator mChildViewOperator;

    private boolean mIsPressed;
    /**
     * Set when the down event stopped a running scroll. That tap only halts the scroll and must
     * not press or click an item.
     */
    private boolean mStoppedScrolling;

    private final boolean mIsRtl;

    private enum ClickType {
        SHORT,
        LONG
    }

    TapController(ChildViewOperator childViewOperator, boolean isRtl) {
        mChildViewOperator = childViewOperator;
        mIsRtl = isRtl;
    }

    void onDown(boolean stoppedScrolling) {
        // A new touch clears any pressed state left from the previous gesture.
        clearPressed();
        mStoppedScrolling = stoppedScrolling;
    }

    void onFling() {
        // A fling means the gesture is not a tap.
        clearPressed();
        mStoppedScrolling = false;
    }

    void onScroll() {
        clearPressed();
        mStoppedScrolling = false;
    }

    boolean onSingleTapConfirmed(MotionEvent e, int firstVisiblePos) {
        return tapConfirmed(e, firstVisiblePos);
    }

    void onLongPress(MotionEvent e, int firstVisiblePos) {
        handleLongPress(e, firstVisiblePos);
    }

    boolean onDoubleTap(MotionEvent e, int firstVisiblePos) {
        return tapConfirmed(e, firstVisiblePos);
    }

    /**
     * Called when the items is visibly pressed.
     *
     * @param e MotionEvent that told us the tap location.
     */
    void onShowPress(MotionEvent e) {
        if (!mStoppedScrolling) {
            setPress(e);
        }
    }

    /**
     * Called on a single tap up.
     *
     * @param e MotionEvent that told us the tap location.
     */
    void onSingleTapUp(MotionEvent e) {
        // onShowPress may not fire for a quick tap, so the pressed state is set here instead, at
        // most once.
        if (!mStoppedScrolling && !mIsPressed) {
            setPress(e);
        }
    }

    /**
     * Clear pressed state of views.
     */
    private void clearPressed() {
        if (!mIsPressed) {
            return;
        }

        final int count = mChildViewOperator.getChildViewCount();
        for (int i = 0; i < count; i++) {
            final View child = mChildViewOperator.getChildViewAt(i);
            child.setPressed(false);
        }
        mIsPressed = false;
    }

    /**
     * Set pressed state to a view to appearance.
     * @param e MotionEvent that from onShowPress or onSingleTapUp
     */
    private void setPress(MotionEvent e) {
        View v = getClickView(e);
        if (v != null) {
            v.setPressed(true);
            mIsPressed = true;
        }
    }

    private View getClickView(MotionEvent e) {
        // Returns null when children are not clickable, so no press or click reaches an item.
        if (!mChildViewOperator.isClickable()) {
            return null;
        }
        View ret = null;
        Rect rect = new Rect();
        final int childCount = mChildViewOperator.getChildViewCount();
        for (int i = 0; i < childCount; i++) {
            View child = mChildViewOperator.getChildViewAt(i);
            rect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            // The hit test uses child bounds in this view's coordinates. The first child
            // containing the point wins.
            if (rect.contains((int) e.getX(), (int) e.getY())) {
                ret = child;
                break;
            }
        }
        return ret;
    }

    /**
     * Called when the user has tap up event confirmed.
     *
     * @param e MotionEvent that told us the tap location.
     * @param firstVisiblePos first visible position.
     * @return true if there was handled.
     */
    private boolean tapConfirmed(MotionEvent e, int firstVisiblePos) {
        clearPressed();
        // The scroll-stopping tap is consumed only once, and the next tap clicks normally.
        if (mStoppedScrolling) {
            mStoppedScrolling = false;
            return false;
        } else {
            return dispatchClick(e, firstVisiblePos, ClickType.SHORT);
        }
    }

    /**
     * Called when the user has long press event confirmed.
     *
     * @param e MotionEvent that told us the tap location.
     * @param firstVisiblePos first visible position.
     */
    private void handleLongPress(MotionEvent e,int firstVisiblePos) {
        clearPressed();
        dispatchClick(e, firstVisiblePos, ClickType.LONG);
    }

    /**
     * Dispatches a click to the child under the tap location.
     *
     * @param event MotionEvent that told us the tap location.
     * @param firstVisiblePos first visible position.
     * @return true if there was handled.
     */
    private boolean dispatchClick(final MotionEvent event, int firstVisiblePos, ClickType clickType) {
        View v = getClickView(event);
        boolean handle = true;
        if (v != null) {
            // For example, with firstVisiblePos 4 and child index 2, position is 7 in LTR and 1 in
            // RTL.
            int position = mIsRtl ? firstVisiblePos - 1 - mChildViewOperator.indexOfChild(v)
                    : firstVisiblePos + 1 + mChildViewOperator.indexOfChild(v);
            switch (clickType) {
                case LONG:
                    mChildViewOperator.onItemLongClick(v, position, mChildViewOperator.getItemId(position));
                    break;
                case SHORT:
                default:
                    mChildViewOperator.onItemClick(v, position, mChildViewOperator.getItemId(position));
                    break;
            }
            // Selection is reported after every short or long click, following the click callback.
            mChildViewOperator.onItemSelected(v, position, mChildViewOperator.getItemId(position));
        } else {
            // Returns false only when no child is under the tap.
            handle = false;
        }
        return handle;
    }
}
