package com.sonyericsson.scenic.ui.input;

import android.view.ScaleGestureDetector;

import com.sonyericsson.scenic.view.RotateGestureDetector;

/**
 * This class is used as the container for multi touch event data.
 */
public class UiMultiTouchEvent {

    /**
     * A single instance is refilled by the dispatcher on every touch event, so its values only
     * hold during the callback.
     */
    private UiTouchEvent mEvent;

    /**
     * Begin and end flags are set only by the rotate methods; the scale begin and end methods copy
     * values without touching them.
     */
    private boolean mFirst;

    private boolean mLast;

    private float mCurrentSpan;

    private float mFocusX;

    private float mFocusY;

    private float mPreviousSpan;

    private float mScaleFactor;

    private long mTimeDelta;

    private long mEventTime;

    private float mRotateDegrees;

    /**
     * Viewport of the camera of the tracked touch event, as left, bottom, width and height.
     */
    private float mViewportX;

    private float mViewportY;

    private float mViewportW;

    private float mViewportH;

    /**
     * Default constructor.
     */
    public UiMultiTouchEvent() {
        reset();
    }

    /**
     * Sets the top touch event.
     *
     * @param event the event to set.
     */
    protected void setEvent(UiTouchEvent event) {
        mEvent = event;
    }

    /**
     * Get the touch event (defines the ui to be notified as well).
     *
     * @return the touch event.
     */
    public UiTouchEvent getEvent() {
        return mEvent;
    }

    /**
     * Sets the viewport.
     *
     * @param x the viewport x.
     * @param y the viewport y.
     * @param w the viewport width.
     * @param h the viewport height.
     */
    protected void setViewport(float x, float y, float w, float h) {
        mViewportX = x;
        mViewportY = y;
        mViewportW = w;
        mViewportH = h;
    }

    /**
     * Returns if the event is a begin event.
     *
     * @return true if it is the begin event.
     */
    protected boolean isFirst() {
        return mFirst;
    }

    /**
     * Returns if the event is an end event.
     *
     * @return true if it is the end event.
     */
    protected boolean isLast() {
        return mLast;
    }

    /**
     * The viewport x position this event was rendered within.
     *
     * @return the viewport x position.
     */
    public float getViewportLeft() {
        return mViewportX;
    }

    /**
     * The viewport y position this event was rendered within.
     *
     * @return the viewport y position.
     */
    public float getViewportBottom() {
        return mViewportY;
    }

    /**
     * Returns the viewport height.
     *
     * @return the viewport height.
     */
    public float getViewportHeight() {
        return mViewportH;
    }

    /**
     * Returns the viewport width.
     *
     * @return the viewport width.
     */
    public float getViewportWidth() {
        return mViewportW;
    }

    /**
     * @see ScaleGestureDetector#getCurrentSpan()
     * @return the current span (distance).
     */
    public float getCurrentSpan() {
        return mCurrentSpan;
    }

    /**
     * @see ScaleGestureDetector#getFocusX()
     * @return the x focus point.
     */
    public float getFocusX() {
        return mFocusX;
    }

    /**
     * @see ScaleGestureDetector#getFocusY()
     * @return the y focus point.
     */
    public float getFocusY() {
        return mFocusY;
    }

    /**
     * @see ScaleGestureDetector#getPreviousSpan()
     * @return the previous span (distance).
     */
    public float getPreviousSpan() {
        return mPreviousSpan;
    }

    /**
     * @see ScaleGestureDetector#getScaleFactor()
     * @return the current scale factor.
     */
    public float getScaleFactor() {
        return mScaleFactor;
    }

    /**
     * @see ScaleGestureDetector#getTimeDelta()
     * @return the time delta.
     */
    public long getTimeDelta() {
        return mTimeDelta;
    }

    /**
     * @see ScaleGestureDetector#getEventTime()
     * @return the event time.
     */
    public long getEventTime() {
        return mEventTime;
    }

    /**
     * Get the rotation angle.
     * @return the rotation in degrees.
     */
    public float getRotateDegrees() {
        return mRotateDegrees;
    }

    /**
     * Resets the scale factor, rotation and begin/end flags.
     */
    protected void reset() {
        // These are the neutral values: a factor of 1 means no scaling and 0 degrees means no
        // rotation. Span, focus and time are not reset and keep their last values.
        mScaleFactor = 1.0f;
        mRotateDegrees = 0.0f;
        mLast = false;
        mFirst = false;
    }

    /**
     * Copies a detector onto this instance.
     *
     * @param detector the rotate gesture detector.
     */
    private void copy(RotateGestureDetector detector) {
        mRotateDegrees = detector.getRotateDegrees();
    }

    /**
     * Copy a rotate gesture detector.
     *
     * @param detector the detector to copy.
     */
    public void set(RotateGestureDetector detector) {
        copy(detector);
        // A plain rotate update clears both flags, so a begin or end is reported for one event
        // only.
        mLast = false;
        mFirst = false;
    }

    /**
     * Detector copy (for begin).
     *
     * @param detector the detector to copy from.
     */
    public void setBegin(RotateGestureDetector detector) {
        copy(detector);
        mFirst = true;
        mLast = false;
    }

    /**
     * Detector copy (for end).
     *
     * @param detector the detector to copy from.
     */
    public void setEnd(RotateGestureDetector detector) {
        copy(detector);
        mFirst = false;
        mLast = true;
    }

    /**
     * Scale detector internal copy.
     *
     * @param detector the detector to copy.
     */
    private void copy(ScaleGestureDetector detector) {
        mCurrentSpan = detector.getCurrentSpan();
        mFocusX = detector.getFocusX();
        mFocusY = detector.getFocusY();
        mPreviousSpan = detector.getPreviousSpan();
        // Current span over previous span; for example 200 over 100 gives 2.
        mScaleFactor = detector.getScaleFactor();
        mTimeDelta = detector.getTimeDelta();
        mEventTime = detector.getEventTime();
    }

    /**
     * Scale detector copy (for normal cases).
     *
     * @param detector the detector to set from.
     */
    public void set(ScaleGestureDetector detector) {
        // Leaves the begin and end flags as they are, so a scale event never marks a begin or end
        // by itself.
        copy(detector);
    }

    /**
     * Scale detector copy (for begin).
     *
     * @param detector the detector to set from.
     */
    public void setBegin(ScaleGestureDetector detector) {
        copy(detector);
    }

    /**
     * Scale detector copy (for end).
     *
     * @param detector the detector to set from.
     */
    public void setEnd(ScaleGestureDetector detector) {
        copy(detector);
    }
}
