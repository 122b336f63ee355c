package com.sonyericsson.album.video.widget;

import android.graphics.Point;
import android.view.MotionEvent;

/**
 * A class to interrupt touch events and generate ACTION_CANCEL
 * when touch event has been moved over a given threshold.
 * This class will also remember that it has generated ACTION_CANCEL
 * and only pass futher events caused by ACTION_UP.
 */
public final class TouchCancelController {

    interface Listener {
        void onMoveOverTouchSlopX();
        void onActionUp();
    }

    private final int mTouchSlop;
    private boolean mDragging;
    private Point mFirstTouchPos;
    private Listener mListener;

    public TouchCancelController(int touchSlop) {
        mTouchSlop = touchSlop;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Dispatches a touch event.
     * @param ev MotionEvent to be dispatched
     * @return {@code true} if consumed
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Every gesture starts here. Later moves are measured from this point.
            mFirstTouchPos = new Point((int) ev.getX(), (int) ev.getY());
            mDragging = false;
            ret = true;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mDragging) {
                // Passing the slop on either axis cancels the children's gesture. Only the X axis
                // asks parents not to intercept.
                boolean isOverTouchSlopX = (Math.abs(ev.getX() - mFirstTouchPos.x)
                        > mTouchSlop);
                boolean isOverTouchSlopY = (Math.abs(ev.getY() - mFirstTouchPos.y)
                        > mTouchSlop);
                if (isOverTouchSlopX || isOverTouchSlopY) {
                    if (isOverTouchSlopX && mListener != null) {
                        mListener.onMoveOverTouchSlopX();
                    }
                    mDragging = true;
                    // The same event object is rewritten, so the caller passes a cancel on to the
                    // children. Later moves in this gesture return false and are withheld.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                ret = true;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mListener != null) {
                // The listener is told on every up. The up itself is passed on only if no drag was
                // detected.
                mListener.onActionUp();
            }
            if (!mDragging) {
                ret = true;
            }
            mDragging = false;
            break;
        case MotionEvent.ACTION_CANCEL:
            ret = true;
            mDragging = false;
            break;
        default:
            // Any other action, such as a pointer down or up, is not passed on.
            break;
        }
        return ret;
    }
}
