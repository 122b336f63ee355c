/*
 * Routes every touch event through the platform gesture and scale detectors and a DownUpDetector,
 * and hover events through a HoverEventDetector, turning their callbacks into coordinate-based
 * calls on one GestureRecognizerListener. Three flags are shared by the inner listeners. mIsPaused
 * blocks all forwarding between pause() and resume(). mNewScroll is set on each down and makes the
 * first scroll of a gesture recompute its origin. mIgnoreScrollOnScale, set when the listener
 * accepts a scale begin, blocks scroll callbacks until the scale ends. setListener must be called
 * before events arrive, because the callbacks use mListener without a null check.
 */
package com.sonyericsson.album.fullscreen;

import android.content.Context;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

/**
 * Class that detects gestures.
 */
public class GestureRecognizer {

    /**
     * Point one touch-slop length from the down position, toward the first scroll position; the
     * origin distances passed to onScroll are measured from here.
     */
    private final PointF mScrollOrigin = new PointF();
    private final PointF mScrollStartVector = new PointF();

    /**
     * Velocity limit: a fling is forwarded only if either axis exceeds it, so slow flings are
     * dropped.
     */
    private static final float GHOST_FLING_FILTER = 450;
    /**
     * Minimum length of the first scroll vector. Anything shorter is rejected before the division
     * by len, and mNewScroll stays true so the next scroll event tries again.
     */
    private static final float FLT_EPSILON = 1E-6f;

    private final int mTouchSlop;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private final DownUpDetector mDownUpDetector;
    private final HoverEventDetector mHoverEventDetector;
    private GestureRecognizerListener mListener;

    private boolean mNewScroll;
    private boolean mIgnoreScrollOnScale = false;
    private boolean mIsPaused;

    /**
     * Instantiates a new gesture recognizer.
     *
     * @param context
     *            the context
     */
    public GestureRecognizer(Context context) {
        mGestureDetector = new GestureDetector(context, new MyGestureListener(), null, true);
        mScaleDetector = new ScaleGestureDetector(context, new MyScaleListener());
        mDownUpDetector = new DownUpDetector(new MyDownUpListener());
        mHoverEventDetector = new HoverEventDetector(new MyHoverListener());

        // Density-scaled touch slop in pixels, used as the length of the start vector that offsets
        // the scroll origin.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Sets the listener.
     *
     * @param l
     *            the listener to set
     */
    public void setListener(@NonNull GestureRecognizerListener l) {
        mListener = l;
    }

    /**
     * Passes touch events through gesture detectors.
     *
     * @param ev
     *            the MotionEvent
     */
    public void onTouchEvent(MotionEvent ev) {
        // Every event reaches all three detectors, so one pinch can cause both scale and scroll
        // callbacks; mIgnoreScrollOnScale is what keeps them apart.
        mGestureDetector.onTouchEvent(ev);
        mScaleDetector.onTouchEvent(ev);
        mDownUpDetector.onTouchEvent(ev);
    }

    /**
     * Passes the hover event through the hover detector
     *
     * @param ev MotionEvent with type MotionEvent.ACTION_HOVER_ENTER or
     *           MotionEvent.ACTION_HOVER_EXIT
     */
    public void onHoverEvent(MotionEvent ev) {
        mHoverEventDetector.onHoverEvent(ev);
    }

    /**
     * Returns true if any finger is down on screen.
     *
     * @return True if any finger is down on screen.
     */
    public boolean isDown() {
        return mDownUpDetector.isDown();
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mIsPaused) {
                return false;
            }
            return mListener.onSingleTapUp(e.getX(), e.getY());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mIsPaused) {
                return false;
            }
            if (e1 == null || e2 == null) {
                return false;
            }
            // Example: down at (100,100), first scroll at (130,140) with slop 16. The vector
            // (30,40) has len 50 and normalizes to (0.6,0.8), then scales to (9.6,12.8). The
            // origin becomes (109.6,112.8), distance becomes (-20.4,-27.2) and subtract becomes
            // (20.4,27.2). Movement is therefore counted from the slop edge rather than from the
            // down point.
            if (mNewScroll) {
                mScrollStartVector.x = (e2.getX() - e1.getX());
                mScrollStartVector.y = (e2.getY() - e1.getY());

                final float len = (float) Math.sqrt(
                        mScrollStartVector.x * mScrollStartVector.x +
                        mScrollStartVector.y * mScrollStartVector.y);

                if (len < FLT_EPSILON) {
                    return false;
                }

                mNewScroll = false;

                mScrollStartVector.x /= len;
                mScrollStartVector.y /= len;

                mScrollStartVector.x *= mTouchSlop;
                mScrollStartVector.y *= mTouchSlop;

                mScrollOrigin.x = e1.getX() + mScrollStartVector.x;
                mScrollOrigin.y = e1.getY() + mScrollStartVector.y;

                // The distance the detector passed in is replaced so the first step is consistent
                // with the new origin.
                distanceX = mScrollOrigin.x - e2.getX();
                distanceY = mScrollOrigin.y - e2.getY();
            }

            // Total displacement of the current finger position from the slop-adjusted origin,
            // reported as the gesture's origin distance.
            final float subtractX = e2.getX() - mScrollOrigin.x;
            final float subtractY = e2.getY() - mScrollOrigin.y;

            // While an accepted scale is in progress the listener is not called and the scroll
            // reports false.
            return !mIgnoreScrollOnScale && mListener.onScroll(distanceX, distanceY, subtractX, subtractY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mIsPaused) {
                return false;
            }
            if (Math.abs(velocityX) > GHOST_FLING_FILTER || Math.abs(velocityY) > GHOST_FLING_FILTER) {
                return mListener.onFling(velocityX, velocityY);
            } else {
                return false;
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mIsPaused) {
                return false;
            }
            return mListener.onSingleTapConfirmed(e.getX(), e.getY());
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mIsPaused) {
                return false;
            }
            return mListener.onDoubleTap(e.getX(), e.getY());
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mIsPaused) {
                return;
            }
            mListener.onLongPress(e.getX(), e.getY());
        }

    }

    private class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            super.onScaleBegin(detector);
            if (mIsPaused) {
                return false;
            }
            // The listener's answer decides whether scrolling is blocked, so a scale it rejects
            // still lets scrolls through.
            boolean didZoom = mListener.onScaleBegin(detector.getFocusX(), detector.getFocusY());
            mIgnoreScrollOnScale = didZoom;
            return didZoom;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            super.onScale(detector);
            if (mIsPaused) {
                return false;
            }
            return mListener.onScale(detector.getFocusX(), detector.getFocusY(),
                    detector.getScaleFactor());
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (mIsPaused) {
                return;
            }
            // If the scale ends while paused, this reset is skipped and the flag stays set until
            // resume() clears it.
            mIgnoreScrollOnScale = false;
            mListener.onScaleEnd();
        }

    }

    private class MyDownUpListener implements DownUpDetector.DownUpListener {
        @Override
        public void onDown(MotionEvent e) {
            if (mIsPaused) {
                return;
            }
            // Each new down arms the first-scroll origin computation in onScroll.
            mNewScroll = true;
            mListener.onDown(e.getX(), e.getY());
        }

        @Override
        public void onUp(MotionEvent e) {
            if (mIsPaused) {
                return;
            }
            mListener.onUp();
        }
    }

    private class MyHoverListener implements HoverEventDetector.HoverListener {

        @Override
        public void onHoverEnter(MotionEvent ev) {
            if (mIsPaused) {
                return;
            }
            mListener.onHoverEnter(ev.getX(), ev.getY());
        }

        @Override
        public void onHoverExit(MotionEvent ev) {
            if (mIsPaused) {
                return;
            }
            mListener.onHoverExit();
        }
    }

    /**
     * Stop ignoring gestures.
     */
    public void resume() {
        // A down or scale end that arrived during the pause was swallowed, so the scroll state is
        // reset here rather than left stale.
        mIsPaused = false;
        mIgnoreScrollOnScale = false;
        mNewScroll = true;
    }

    /**
     * Ignore any gestures received after this call has been made, until resume()
     * is called.
     */
    public void pause() {
        // Only the flag changes; the detectors keep receiving events and tracking gesture state
        // while paused.
        mIsPaused = true;
    }
}
