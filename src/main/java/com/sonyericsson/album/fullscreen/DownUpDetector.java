package com.sonyericsson.album.fullscreen;

import android.view.MotionEvent;

/**
 * Detects when the first finger touches the screen and when the last finger leaves it (or the
 * gesture is cancelled), and forwards them to the provided {@link DownUpListener}. In between the
 * detector reports that the screen is down.
 */
public class DownUpDetector {

    /**
     * Listener interface for down and up events.
     */
    public interface DownUpListener {

        /**
         * Called when the first finger touches the screen.
         *
         * @param e the down event.
         */
        void onDown(MotionEvent e);

        /**
         * Called when the last finger leaves the screen or the gesture is cancelled.
         *
         * @param e the up or cancel event.
         */
        void onUp(MotionEvent e);
    }

    private final DownUpListener mListener;

    private boolean mIsDown;

    /**
     * Instantiates a new down and up detector.
     *
     * @param listener the callback to notify for down and up events
     */
    public DownUpDetector(DownUpListener listener) {
        mListener = listener;
    }

    /**
     * Handles a touch event, telling the listener when the touch starts and ends.
     *
     * @param ev the touch event.
     */
    public void onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setState(true, ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setState(false, ev);
                break;
            default:
                break;
        }
    }

    /**
     * @return true while a finger is on the screen.
     */
    public boolean isDown() {
        return mIsDown;
    }

    private void setState(boolean down, MotionEvent ev) {
        if (down == mIsDown) {
            return;
        }
        mIsDown = down;
        if (down) {
            mListener.onDown(ev);
        } else {
            mListener.onUp(ev);
        }
    }
}
