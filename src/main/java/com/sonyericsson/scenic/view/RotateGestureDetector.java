package com.sonyericsson.scenic.view;

import android.content.Context;
import android.view.MotionEvent;

import com.sonyericsson.scenic.math.SMath;

/**
 * Class implementing rotate gesture detection.
 */
public class RotateGestureDetector {
    /**
     * Interface definition for a callback to be invoked when a rotate gesture
     * event has occurred.
     */
    public interface OnRotateGestureListener {
        /**
         * Called when a rotate gesture starts.
         *
         * @param detector The detector reporting the event, use
         *            {@link RotateGestureDetector#getRotateDegrees()} to retrieve the rotate
         *            degrees.
         * @return The value to be returned from {@link RotateGestureDetector#onTouchEvent}.
         */
        boolean onRotateBegin(RotateGestureDetector detector);

        /**
         * Upon receiving this callback, the listener can retrieve the rotate degrees.
         *
         * @param detector The detector reporting the event, use
         *            {@link RotateGestureDetector#getRotateDegrees()} to retrieve the rotate
         *            degrees.
         */
        void onRotate(RotateGestureDetector detector);

        /**
         * Upon receiving this callback, one of the two first pointers has been lifted.
         *
         * @param detector The detector reporting the event, use
         *            {@link RotateGestureDetector#getRotateDegrees()} to retrieve the rotate
         *            degrees.
         */
        void onRotateEnd(RotateGestureDetector detector);
    }

    /**
     * True from onRotateBegin until the gesture ends, is reset, or drops to one pointer.
     */
    private boolean mRotating;

    /**
     * Rotation measured on the latest ACTION_MOVE, in degrees; zero after any reset.
     */
    private float mRotateDegrees;

    /** X Position of touch point one before last pointer change. */
    private float mPreviousPointOneX;

    /** Y Position of touch point one before last pointer change. */
    private float mPreviousPointOneY;

    /** X Position of touch point two before last pointer change. */
    private float mPreviousPointTwoX;

    /** Y Position of touch point two before last pointer change. */
    private float mPreviousPointTwoY;

    /** X Position of touch point one after last pointer change. */
    private float mNewPointOneX;

    /** Y Position of touch point one after last pointer change. */
    private float mNewPointOneY;

    /** X Position of touch point two after last pointer change. */
    private float mNewPointTwoX;

    /** Y Position of touch point two after last pointer change. */
    private float mNewPointTwoY;

    private OnRotateGestureListener mOnRotateGestureListener;

    /**
     * Creates a RotateGestureDetector with the supplied listener.
     *
     * @param context The context this gesture detector is running inside.
     * @param onRotateGestureListener The callback that will be notified when rotate gesture events
     *            occur.
     */
    public RotateGestureDetector(Context context, OnRotateGestureListener onRotateGestureListener) {
        mOnRotateGestureListener = onRotateGestureListener;
    }

    /**
     * Use for regular touch events.
     *
     * @param event The MotionEvent used to detect rotation.
     * @return <code>true</code> if the gesture is handled.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Only events with two or more pointers are handled; any other event resets the state and
        // returns false without calling onRotateEnd.
        if (event.getPointerCount() > 1) {
            final int action = event.getActionMasked();
            final int pointerId = event.getPointerId(event.getActionIndex());

            if (action == MotionEvent.ACTION_POINTER_UP) {
                // Lifting pointer id 0 or 1 ends the gesture; lifting any later pointer is
                // ignored. onRotateEnd fires here even if no gesture had begun.
                if ((pointerId == 0) || (pointerId == 1)) {
                    resetGesture();
                    mRotating = false;
                    mOnRotateGestureListener.onRotateEnd(this);
                }
            } else if ((action == MotionEvent.ACTION_MOVE) || (action
                    == MotionEvent.ACTION_POINTER_DOWN)) {
                // The first multi-pointer MOVE or POINTER_DOWN starts the gesture. Previous and
                // new points are both set to the current positions, so the first delta is measured
                // from here.
                if (!mRotating) {
                    resetGesture();
                    mRotating = true;
                    // getX(0) and getX(1) take pointer indices, not ids, so the tracked points are
                    // the first two in the event.
                    mPreviousPointOneX = event.getX(0);
                    mPreviousPointOneY = event.getY(0);
                    mPreviousPointTwoX = event.getX(1);
                    mPreviousPointTwoY = event.getY(1);
                    mNewPointOneX = event.getX(0);
                    mNewPointOneY = event.getY(0);
                    mNewPointTwoX = event.getX(1);
                    mNewPointTwoY = event.getY(1);

                    // Whatever onRotateBegin returns becomes the result for this event.
                    return mOnRotateGestureListener.onRotateBegin(this);
                } else if (action == MotionEvent.ACTION_MOVE) {
                    mNewPointOneX = event.getX(0);
                    mNewPointOneY = event.getY(0);
                    mNewPointTwoX = event.getX(1);
                    mNewPointTwoY = event.getY(1);

                    // Radians to degrees.
                    mRotateDegrees = getRotationDegrees(mNewPointOneX, mNewPointOneY, mNewPointTwoX,
                            mNewPointTwoY) * 57.295776f;

                    // Previous points advance only after the angle is computed, so each value is
                    // the change since the last move, not a running total.
                    mPreviousPointOneX = event.getX(0);
                    mPreviousPointOneY = event.getY(0);
                    mPreviousPointTwoX = event.getX(1);
                    mPreviousPointTwoY = event.getY(1);

                    mOnRotateGestureListener.onRotate(this);
                }
            }

            return true;
        }
        resetGesture();

        return false;
    }

    /**
     * Retrieves the rotate degrees since the previous move event.
     *
     * @return Rotate degrees.
     */
    public float getRotateDegrees() {
        return mRotateDegrees;
    }

    /**
     * @return true if the detector is currently rotating.
     */
    public boolean isRotating() {
        return mRotating;
    }

    /**
     * Call this method to cancel the rotate operation.
     */
    public void cancel() {
        // Cancelling clears the state without calling onRotateEnd.
        resetGesture();
    }

    /**
     * Computes the angle, in radians, between the line through the previous points and the line
     * through the new points.
     *
     * @param newPointOneX X position of the new point one.
     * @param newPointOneY Y position of the new point one.
     * @param newPointTwoX X position of the new point two.
     * @param newPointTwoY Y position of the new point two.
     * @return The rotation in radians.
     */
    private float getRotationDegrees(float newPointOneX, float newPointOneY, float newPointTwoX,
            float newPointTwoY) {
        double angleOld = SMath.atan2(mPreviousPointOneY - mPreviousPointTwoY,
                mPreviousPointOneX - mPreviousPointTwoX);
        double angleNew = SMath.atan2(newPointOneY - newPointTwoY, newPointOneX - newPointTwoX);
        // Old minus new: with screen y pointing down, a positive value means the line between the
        // points turned counterclockwise on screen.
        float rotation = (float)(angleOld - angleNew);

        // Brings a jump across the atan2 wrap back near zero. For example, old 3.1 and new -3.1
        // give 6.2, which becomes about -0.083.
        if (rotation > Math.PI) {
            rotation = (float) (rotation - 2 * Math.PI);
        } else if (rotation < -Math.PI) {
            rotation = (float) (rotation + 2 * Math.PI);
        }

        return rotation;
    }

    /**
     * Stored points are kept; the next gesture overwrites them when it begins.
     */
    private void resetGesture() {
        mRotating = false;
        mRotateDegrees = 0.f;
    }
}
