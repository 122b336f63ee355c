/*
 * Turns raw Android touch input into callbacks that carry a MotionEvent3D. onTouchEvent wraps each
 * event in a pooled MotionEvent3D, adding velocity data and, when more than one pointer is down,
 * rotation and scale data. It hands that wrapper to the touch listener first, then feeds the raw
 * event to the platform GestureDetector. That detector calls back into this object, and each
 * callback is routed through handle() to the gesture listener. mCurrentEvent holds the wrapper
 * only while onTouchEvent runs, so callbacks outside it get a temporary wrapper, and the velocity
 * tracker lives from the first event of a gesture until ACTION_UP.
 */
package com.sonyericsson.scenicx.view3d;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;

import com.sonyericsson.scenic.util.ObjectPool;
import com.sonyericsson.scenic.view.RotateGestureDetector;

/**
 * Internal class to generate all gesture callbacks.
 * All existing gestures have a 3D coordinate defined by the MotionEvent3D.
 */
public class GestureDetector3D implements
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener,
        RotateGestureDetector.OnRotateGestureListener,
        ScaleGestureDetector.OnScaleGestureListener {

    // Types of touch events
    private static final int TOUCH_ON_TOUCH = 0;
    /**
     * The touch-type values run from 0 to 9, so TOUCH_NUM_TYPES is the highest value plus one.
     */
    private static final int TOUCH_ON_UP = 1;
    private static final int TOUCH_NUM_TYPES = 10;

    // Add all gestures
    private static final int TOUCH_ON_DOWN = 2;
    /**
     * Types 2 to 9 each select one OnGestureListener3D callback in handle().
     */
    private static final int TOUCH_ON_FLING = 3;
    private static final int TOUCH_ON_LONGPRESS = 4;
    private static final int TOUCH_ON_SCROLL = 5;
    private static final int TOUCH_ON_SHOWPRESS = 6;
    private static final int TOUCH_ON_SINGLETAPUP = 7;
    private static final int TOUCH_ON_DOUBLETAP = 8;
    private static final int TOUCH_ON_SINGLETAPCONFIRMED = 9;

    private GestureDetector mGestureDetector;
    private RotateGestureDetector mRotateGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private OnGestureListener3D mGestureListener3D;
    private OnTouchListener3D mTouchListener3D;

    /**
     * Non-null only during onTouchEvent; handle() checks it to decide whether to wrap and recycle
     * an event itself.
     */
    private MotionEvent3D mCurrentEvent;

    /**
     * Obtained on the first event after an ACTION_UP and released on the next ACTION_UP, so
     * velocity never spans two gestures.
     */
    private VelocityTracker mVelocityTracker;

    /**
     * Reuses MotionEvent3D objects so each touch event does not allocate a new wrapper.
     */
    private ObjectPool<MotionEvent3D> mMotionEventPool;

    public GestureDetector3D(final Context context,
            final OnTouchListener3D touchListener3D,
            final OnGestureListener3D gestureListener3D) {
        super();
        // This object is both the gesture and double-tap listener, so every platform callback
        // comes back here.
        mGestureDetector = new GestureDetector(context, this);
        mGestureDetector.setOnDoubleTapListener(this);
        mGestureListener3D = gestureListener3D;
        mTouchListener3D = touchListener3D;
        mMotionEventPool = new ObjectPool<MotionEvent3D>(
                new MotionEvent3DFactory());

        // The rotate and scale detectors report to this object, but wrapEvent reads their state
        // directly after feeding them.
        mRotateGestureDetector = new RotateGestureDetector(context, this);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    /**
     * @see GestureDetector#setIsLongpressEnabled(boolean)
     */
    public void setIsLongpressEnabled(final boolean isLongpressEnabled) {
        // With long press disabled, the platform detector never calls onLongPress, so the 3D
        // listener gets no long-press callback either.
        mGestureDetector.setIsLongpressEnabled(isLongpressEnabled);
    }

    /**
     * Routes all inputs to detectors.
     * @param event MotionEvent to forward
     * @return true if the touch listener or the gesture detector handled the event.
     */
    public boolean onTouchEvent(final MotionEvent event) {
        boolean handled = false;
        // Only the last finger lifting counts; ACTION_POINTER_UP has a different action value and
        // does not end the gesture here.
        boolean isUp = (event.getAction() == MotionEvent.ACTION_UP);

        if (mVelocityTracker == null) {
            // Obtain a tracker for this gesture.
            mVelocityTracker = VelocityTracker.obtain();
        }
        // The movement is added before wrapping so the wrapper is initialized with a tracker that
        // already includes this event.
        mVelocityTracker.addMovement(event);

        // Start by wrapping the event
        mCurrentEvent = wrapEvent(event);

        // The touch listener sees the wrapped event before any gesture callback, and returning
        // true does not stop gesture detection below.
        if (mTouchListener3D.onTouchEvent(mCurrentEvent)) {
            handled = true;
        }

        // Gesture callbacks fired synchronously from here reach handle() while mCurrentEvent is
        // set, so they share the same wrapper.
        if (mGestureDetector.onTouchEvent(event)) {
            handled = true;
        }

        if (isUp) {
            // onUp runs after the platform detector, so fling or single-tap-up callbacks for this
            // event come first; its return value does not change handled.
            mGestureListener3D.onUp(mCurrentEvent);
        }
        // The wrapper is recycled and cleared before returning, so any later callback outside this
        // method wraps its own event.
        mCurrentEvent.recycle();
        mCurrentEvent = null;

        if (isUp) {
            // The tracker is released only after the wrapper is recycled, since the wrapper was
            // initialized with it.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        return handled;
    }

    /**
     * Wrap the MotionEvent in a 3D event.
     * @param event The event to wrap.
     * @return Wrapped event.
     */
    private MotionEvent3D wrapEvent(final MotionEvent event) {
        // Wrap the event
        MotionEvent3D me3d = mMotionEventPool.get();
        // When handle() wraps an event after an ACTION_UP, mVelocityTracker is null at this point.
        me3d.init(event, mVelocityTracker);

        // Check for multi touch gestures
        if (event.getPointerCount() > 1) {

            // The multi-touch detectors only receive events with more than one pointer;
            // single-pointer events never reach them.
            mRotateGestureDetector.onTouchEvent(event);

            // An IllegalArgumentException from the scale detector is swallowed so one bad event
            // does not abort wrapping or the touch dispatch.
            try {
                mScaleGestureDetector.onTouchEvent(event);
            } catch (IllegalArgumentException e) {
                // Suppress
            }

            // Rotation and scale values are copied only while each gesture is active; otherwise
            // the wrapper keeps what init gave it.
            if (mRotateGestureDetector.isRotating()) {
                me3d.setRotationDegrees(mRotateGestureDetector.getRotateDegrees());
            }

            if (mScaleGestureDetector.isInProgress()) {
                me3d.setScaling(mScaleGestureDetector.getCurrentSpan(),
                        mScaleGestureDetector.getFocusX(),
                        mScaleGestureDetector.getFocusY(),
                        mScaleGestureDetector.getPreviousSpan(),
                        mScaleGestureDetector.getScaleFactor());
            }

        }
        return me3d;
    }

    /**
     * Returns the listener's result for the given type; TOUCH_ON_TOUCH and unknown types call no
     * listener and return true.
     */
    private boolean handle(final int type, final MotionEvent event) {
        // Wrap the event if not already wrapped
        MotionEvent3D evt = mCurrentEvent;
        if (evt == null) {
            evt = wrapEvent(event);
        }
        // Handle the selected event
        boolean ret = true;
        switch (type) {
        // common
        case TOUCH_ON_TOUCH:
            break;

        case TOUCH_ON_UP:
            ret = mGestureListener3D.onUp(evt);
            break;

        case TOUCH_ON_DOWN:
            ret = mGestureListener3D.onDown(evt);
            break;

        case TOUCH_ON_FLING:
            ret = mGestureListener3D.onFling(evt);
            break;

        case TOUCH_ON_LONGPRESS:
            ret = mGestureListener3D.onLongPress(evt);
            break;

        case TOUCH_ON_SCROLL:
            ret = mGestureListener3D.onScroll(evt);
            break;

        case TOUCH_ON_SHOWPRESS:
            ret = mGestureListener3D.onShowPress(evt);
            break;

        case TOUCH_ON_SINGLETAPUP:
            ret = mGestureListener3D.onSingleTapUp(evt);
            break;

        case TOUCH_ON_DOUBLETAP:
            ret = mGestureListener3D.onDoubleTap(evt);
            break;

        case TOUCH_ON_SINGLETAPCONFIRMED:
            ret = mGestureListener3D.onSingleTapConfirmed(evt);
            break;

        default:
            break;
        }

        // Only a wrapper made here is recycled; mCurrentEvent belongs to onTouchEvent, which
        // recycles it itself. For example, a long press firing after its timeout finds
        // mCurrentEvent null, wraps e, calls onLongPress, then recycles that wrapper.
        if (mCurrentEvent == null) {
            evt.recycle();
        }

        return ret;
    }

    // ***********************************************************************
    //
    // All OnGesture methods follow
    //
    // ***********************************************************************

    /*
     * (non-Javadoc)
     * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTap(android.view.MotionEvent)
     */
    @Override
    public boolean onDoubleTap(final MotionEvent e) {
        // The return value goes back to the platform detector, which passes it on as its own touch
        // result.
        return handle(TOUCH_ON_DOUBLETAP, e);
    }

    /*
     * (non-Javadoc)
     * @see android.view.GestureDetector.OnDoubleTapListener#onSingleTapConfirmed(android.view.MotionEvent)
     */
    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        return handle(TOUCH_ON_SINGLETAPCONFIRMED, e);
    }

    /*
     * (non-Javadoc)
     * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTapEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onDoubleTapEvent(final MotionEvent e) {
        // Ignore
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
     */
    @Override
    public boolean onDown(final MotionEvent e) {
        return handle(TOUCH_ON_DOWN, e);
    }

    /*
     * (non-Javadoc)
     * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
     */
    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2,
            final float velocityX, final float velocityY) {
        // Fling is reported with e2, the event that ends the fling; velocityX and velocityY are
        // not passed on.
        return handle(TOUCH_ON_FLING, e2);
    }

    /*
     * (non-Javadoc)
     * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
     */
    @Override
    public void onLongPress(final MotionEvent e) {
        // The listener's result is dropped because the platform callback returns void.
        handle(TOUCH_ON_LONGPRESS, e);
    }

    /*
     * (non-Javadoc)
     * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
     */
    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
            final float distanceX, final float distanceY) {
        // Scroll is reported with e2, the current move event; distanceX and distanceY are not
        // passed on.
        return handle(TOUCH_ON_SCROLL, e2);
    }

    /*
     * (non-Javadoc)
     * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
     */
    @Override
    public void onShowPress(final MotionEvent e) {
        // The listener's result is dropped because the platform callback returns void.
        handle(TOUCH_ON_SHOWPRESS, e);
    }

    /*
     * (non-Javadoc)
     * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
     */
    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        return handle(TOUCH_ON_SINGLETAPUP, e);
    }

    // ***********************************************************************
    //
    // All OnScaleGesture methods follow
    //
    // ***********************************************************************

    /*
     * (non-Javadoc)
     * @see android.view.ScaleGestureDetector.OnScaleGestureListener#onScale(android.view.ScaleGestureDetector)
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Returning false means the scale detector treats no event as handled and keeps
        // accumulating, so the scale factor and previous span read in wrapEvent are measured
        // against the span when scaling began.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.view.ScaleGestureDetector.OnScaleGestureListener#onScaleBegin(android.view.ScaleGestureDetector)
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true is required for the scale gesture to continue; otherwise isInProgress
        // stays false and wrapEvent never copies scaling values.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.view.ScaleGestureDetector.OnScaleGestureListener#onScaleEnd(android.view.ScaleGestureDetector)
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    // ***********************************************************************
    //
    // All OnRotateGesture methods follow
    //
    // ***********************************************************************

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.view.RotateGestureDetector.OnRotateGestureListener#onRotate(com.sonyericsson.scenic.view.RotateGestureDetector)
     */
    @Override
    public void onRotate(RotateGestureDetector detector) {

    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.view.RotateGestureDetector.OnRotateGestureListener#onRotateBegin(com.sonyericsson.scenic.view.RotateGestureDetector)
     */
    @Override
    public boolean onRotateBegin(RotateGestureDetector detector) {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.scenic.view.RotateGestureDetector.OnRotateGestureListener#onRotateEnd(com.sonyericsson.scenic.view.RotateGestureDetector)
     */
    @Override
    public void onRotateEnd(RotateGestureDetector detector) {
    }

    /**
     * Factory used by ObjectPool.
     */
    private static class MotionEvent3DFactory implements
            ObjectPool.ObjectFactory<MotionEvent3D> {

        /*
         * (non-Javadoc)
         * @see com.sonyericsson.scenic.util.ObjectPool.ObjectFactory#newObject(com.sonyericsson.scenic.util.ObjectPool)
         */
        @Override
        public MotionEvent3D newObject(final ObjectPool<MotionEvent3D> pool) {

            // The pool calls this to create events; each new event is constructed with that pool.
            return new MotionEvent3D(pool);
        }
    }

}
