/*
 * Turns raw touch events into the face image's taps, pinches and drags by feeding each event to a
 * framework ScaleGestureDetector and GestureDetector and passing their callbacks on to one
 * Listener. Two flags are shared between the callbacks. mScaling keeps scrolls from starting a
 * drag while a pinch runs. mMoving makes each drag report onMoveStart once before its first onMove
 * and onMoveEnd once at its end. A drag ends on finger up, on cancel, or when a pinch begins,
 * while taps, double taps and flings pass straight through.
 */
package com.sonyericsson.album.faceeditor.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touch events into the taps, pinches and drags of the face image.
 */
final class GestureEventDetector {

    /**
     * Told of the gestures. Each method returns true if it handled the gesture.
     */
    interface Listener {
        boolean onSingleTap(float positionX, float positionY);

        boolean onDoubleTap(float positionX, float positionY);

        boolean onScaleStart(float positionX, float positionY);

        /** @param scaleSize the scale factor since the previous call. */
        boolean onScale(float scaleSize);

        boolean onScaleEnd();

        boolean onMoveStart(float positionX, float positionY);

        /** The touch position; the move is measured from the position given to onMoveStart. */
        boolean onMove(float touchX, float touchY);

        boolean onMoveEnd();

        boolean onFlick();
    }

    private final Listener mListener;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    /**
     * Set only between onScaleBegin and onScaleEnd.
     */
    private boolean mScaling;
    /**
     * Set by the first scroll of a drag and cleared only in endMove, so start and end calls always
     * come in pairs.
     */
    private boolean mMoving;

    private GestureEventDetector(Context context, Listener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // Fires only after the double-tap timeout passes with no second tap, so a
                        // double tap never also reports a single tap.
                        return mListener.onSingleTap(e.getX(), e.getY());
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        return mListener.onDoubleTap(e.getX(), e.getY());
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
                        // Returning here before touching mMoving means a scroll during a pinch
                        // can't begin a drag.
                        if (mScaling) {
                            return false;
                        }
                        if (!mMoving) {
                            mMoving = true;
                            // When e1 is null the start falls back to the current event, so the
                            // first onMove is measured as zero movement.
                            float startX = e1 != null ? e1.getX() : e2.getX();
                            float startY = e1 != null ? e1.getY() : e2.getY();
                            mListener.onMoveStart(startX, startY);
                        }
                        return mListener.onMove(e2.getX(), e2.getY());
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                            float velocityY) {
                        return mListener.onFlick();
                    }
                });
        mScaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        mScaling = true;
                        // Closes any running drag, so the listener sees onMoveEnd before
                        // onScaleStart.
                        endMove();
                        return mListener.onScaleStart(detector.getFocusX(), detector.getFocusY());
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The factor is relative to the previous call, so factors 1.1 then 1.2
                        // give a total zoom of 1.32.
                        return mListener.onScale(detector.getScaleFactor());
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        mScaling = false;
                        mListener.onScaleEnd();
                    }
                });
    }

    /**
     * Creates a detector.
     *
     * @param context the context.
     * @param listener told of the gestures.
     * @return the detector.
     */
    static GestureEventDetector newInstance(Context context, Listener listener) {
        return new GestureEventDetector(context, listener);
    }

    /**
     * Feeds a touch event.
     *
     * @param event the event.
     * @return true if a gesture used it.
     */
    boolean onTouchEvent(MotionEvent event) {
        // The scale detector goes first so mScaling is already set when onScroll runs for the same
        // event.
        boolean handled = mScaleDetector.onTouchEvent(event);
        // Uses |= rather than || so the gesture detector gets every event even when the scale
        // detector handled it, keeping its state in step.
        handled |= mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // GestureDetector has no callback for the end of a scroll, so the drag is closed here
            // on up or cancel.
            handled |= endMove();
        }
        return handled;
    }

    /**
     * Reports onMoveEnd at most once per drag and returns false when no drag was running.
     */
    private boolean endMove() {
        if (mMoving) {
            mMoving = false;
            return mListener.onMoveEnd();
        }
        return false;
    }
}
