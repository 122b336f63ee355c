/*
 * Tracks one touch gesture to decide when a press on a child turns into a drag. The first MOVE
 * beyond the touch slop on either axis is rewritten in place to ACTION_CANCEL, and later moves
 * return false. The listener is told when the horizontal slop is crossed, and on every ACTION_UP.
 */
package com.sonyericsson.album.common.widget.horizontallist;

import android.graphics.Point;
import android.view.MotionEvent;

/**
 * TouchCancelController.
 *
 * This class is used to properly handle horizontal swipe event
 * for a horizontal scrollable List with clickable children.
 */
final class TouchCancelController {

    interface Listener {
        void onMoveOverTouchSlopX();
        void onActionUp();
    }

    private Point mFirstTouchPos;
    private Listener mListener;

    private final int mTouchSlop;

    private boolean mDragging;

    TouchCancelController(int touchSlop) {
        mTouchSlop = touchSlop;
    }

    void setListener(Listener listener) {
        mListener = listener;
    }

    boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = true;
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mFirstTouchPos = new Point((int) ev.getX(), (int) ev.getY());
            mDragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mDragging) {
                // Both axes are measured from the DOWN point. With a slop of 8, a 10 px horizontal
                // move notifies the listener and cancels, while a 10 px vertical-only move cancels
                // without notifying it.
                boolean moveOverTouchSlopX = Math.abs(ev.getX() - mFirstTouchPos.x) > mTouchSlop;
                boolean moveOverTouchSlopY = Math.abs(ev.getY() - mFirstTouchPos.y) > mTouchSlop;
                if (!moveOverTouchSlopX && !moveOverTouchSlopY) {
                    break;
                }
                if (moveOverTouchSlopX && mListener != null) {
                    mListener.onMoveOverTouchSlopX();
                }
                mDragging = true;
                // This changes the caller's own event object, so the cancel is what
                // HorizontalListView passes to the children.
                ev.setAction(MotionEvent.ACTION_CANCEL);
            } else {
                // Moves while dragging are not dispatched to children.
                handled = false;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            mDragging = false;
            break;
        case MotionEvent.ACTION_UP:
            if (mListener != null) {
                mListener.onActionUp();
            }
            // ACTION_UP is forwarded to the children only if no drag happened, so a drag never
            // ends in a child click.
            handled = !mDragging;
            mDragging = false;
            break;
        default:
            handled = false;
            break;
        }
        return handled;
    }
}
