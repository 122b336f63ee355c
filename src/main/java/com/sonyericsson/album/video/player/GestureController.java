/*
 * Turns raw touch events on a view into zoom, pan, tap and page-change callbacks on a single
 * Listener. The touch listener sends single-pointer events to a GestureDetector and multi-pointer
 * events to a ScaleGestureDetector. Its return value decides whether the view consumes each event
 * or leaves it to other handlers. Pinch zoom runs through a state machine held in ScaleInfo that
 * stalls for a while after crossing 2x before scaling resumes. The pager listener records scroll
 * state and the selected page; scroll state gates scaling, and a page change is committed only
 * once scrolling is idle.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

class GestureController {
    /**
     * The detector factor's distance from 1 is stretched by this rate, so a raw factor of 1.2
     * becomes 1 + 0.2 * 1.5 = 1.3.
     */
    private static final float ADJUST_SCALE_RATE = 1.5F;
    /**
     * Crossing this scale in either direction during a pinch moves the state to IGNORE_SCALING.
     */
    private static final float PAUSE_SCALE_RATE = 2;
    /**
     * Number of onScale calls swallowed in IGNORE_SCALING before scaling resumes.
     */
    private static final int IGNORE_SCALING_MAX_COUNT = 20;
    static final float MIN_SCALE_RATE = 1.0F;
    static final float MAX_SCALE_RATE = 4.0F;
    /**
     * Means no page has been committed yet; it is also passed to changeScaleState as a "no scale"
     * marker, which isValidScale rejects.
     */
    static final int INVALID_CURRENT_POSITION = -1;

    interface Listener {
        void onSingleTapConfirmed(boolean isSinglePointer);
        void onDoubleTap();
        /**
         * Return true when the scroll is applied; only then does the stored reference point move,
         * so rejected distances keep adding up.
         */
        boolean onScroll(float scale, float distanceX, float distanceY);
        /**
         * Return true to accept the scale; only an accepted scale is stored as the current one.
         */
        boolean onScaling(float scale, float focusX, float focusY);
        void onScaleEnd(float scale);
        void onPageScrolled(int position, float offset, int offsetPixels);
        void onPageScrollStarted();
        void onPageScrollFinished();
        /**
         * Return true to commit nextPosition as the current page; false keeps the old page.
         */
        boolean onPagePositionChanging(int currentPosition, int nextPosition);
    }
    private final Listener mListener;

    private enum ScaleState {
        IDLE,
        SCALING,
        IGNORE_SCALING,
        PAUSE_SCALING,
        SCALING_AFTER_PAUSE,
    }

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    private final ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Each new pinch uses the current scale and the detector's first factor as its
            // baseline.
            updateScaleInitialValue(detector.getScaleFactor());
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (isInitialized() && !ScaleState.IGNORE_SCALING.equals(mScaleInfo.mScaleState)) {
                float scaleFactor = detector.getScaleFactor();
                // After a pause the factor is divided by the one recorded at resume. The 0.01
                // guard keeps a near-zero divisor from being used.
                if (ScaleState.SCALING_AFTER_PAUSE.equals(mScaleInfo.mScaleState)
                        && mScaleInfo.mBeginScaleDetectorFactor > 0.01f) {
                    scaleFactor = detector.getScaleFactor() / mScaleInfo.mBeginScaleDetectorFactor;
                }
                //Make scaling more sensitive in touch screen.
                scaleFactor = 1 + (scaleFactor - 1) * ADJUST_SCALE_RATE;
                // Example: baseline 1.5 with raw factor 1.2 gives 1.3 and then 1.95. The result is
                // clamped to [1, 4], so baseline 3.5 with the same factor gives 4.
                float scale = Math.min(MAX_SCALE_RATE, Math.max(MIN_SCALE_RATE, mScaleInfo.mBeginScale
                        * scaleFactor));
                // The state is updated before mScale changes, so SCALING compares against the last
                // accepted scale. The call that crosses 2 still reaches the listener.
                changeScaleState(scale, detector.getScaleFactor(), false);
                if (mListener.onScaling(scale, detector.getFocusX(), detector.getFocusY())) {
                    mScaleInfo.mScale = scale;
                }
            } else if (ScaleState.IGNORE_SCALING.equals(mScaleInfo.mScaleState)) {
                // While ignoring, only the counter advances and the listener hears nothing.
                changeScaleState(INVALID_CURRENT_POSITION, detector.getScaleFactor(), false);
            }
            return super.onScale(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (isInitialized()) {
                // A pinch that ends while ignoring leaves PAUSE_SCALING so the next pinch resumes;
                // any other state returns to IDLE.
                changeScaleState(INVALID_CURRENT_POSITION, INVALID_CURRENT_POSITION, true);
                // Reports the last scale the listener accepted, not the last one computed.
                mListener.onScaleEnd(mScaleInfo.mScale);
            }
        }

        private void changeScaleState(float scale, float scaleDetectorFactor, boolean isScaleEnd) {
            if (isScaleEnd) {
                if (ScaleState.IGNORE_SCALING.equals(mScaleInfo.mScaleState)) {
                    mScaleInfo.mScaleState = ScaleState.PAUSE_SCALING;
                } else {
                    mScaleInfo.mScaleState = ScaleState.IDLE;
                }
            } else {
                switch (mScaleInfo.mScaleState) {
                case IDLE:
                    if (isValidScale(scale)) {
                        mScaleInfo.mScaleState = ScaleState.SCALING;
                    }
                    break;
                case SCALING:
                    float preScale = mScaleInfo.mScale;
                    // Example: previous 1.8 and new 2.1 cross upward and start ignoring. A pinch
                    // sitting exactly at 2.0 that moves to 2.3 does not, because neither strict
                    // comparison on preScale holds.
                    if (isValidScale(scale)
                            && ((scale >= PAUSE_SCALE_RATE && preScale < PAUSE_SCALE_RATE)
                            || (scale <= PAUSE_SCALE_RATE && preScale > PAUSE_SCALE_RATE))) {
                        mScaleInfo.mScaleState = ScaleState.IGNORE_SCALING;
                    }
                    break;
                case IGNORE_SCALING:
                    mScaleInfo.mIgnoreScalingCount++;
                    // On the 20th ignored call, scaling resumes from the current scale and
                    // detector factor, and the count restarts.
                    if (mScaleInfo.mIgnoreScalingCount == IGNORE_SCALING_MAX_COUNT) {
                        mScaleInfo.mScaleState = ScaleState.SCALING_AFTER_PAUSE;
                        mScaleInfo.mIgnoreScalingCount = 0;
                        updateScaleInitialValue(scaleDetectorFactor);
                    }
                    break;
                case PAUSE_SCALING:
                    // The first onScale of the next pinch makes this switch. That call's factor
                    // was already computed without the division, because the state was still
                    // PAUSE_SCALING.
                    if (isValidScale(scale)) {
                        mScaleInfo.mScaleState = ScaleState.SCALING_AFTER_PAUSE;
                        mScaleInfo.mIgnoreScalingCount = 0;
                    }
                    break;
                default:
                    break;
                }
            }
        }

        private void updateScaleInitialValue(float scaleDetectorFactor) {
            mScaleInfo.mBeginScale = mScaleInfo.mScale;
            mScaleInfo.mBeginScaleDetectorFactor = scaleDetectorFactor;
        }

        private boolean isValidScale(float scale) {
            // Scales coming from onScale are clamped to at least 1, so only the -1 marker fails.
            return scale != INVALID_CURRENT_POSITION;
        }
    };

    private final GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
        // Raw screen coordinates of the last point the listener accepted, reset on every down
        // event.
        private float mOffsetX;
        private float mOffsetY;
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e1 == null || e2 == null) {
                // Null events still count as consumed.
                return true;
            }

            // Panning needs a single-finger gesture. mIsMultiTouched stays set until ACTION_UP, so
            // the finger left after a pinch does not pan.
            if (isInitialized() && !mIsMultiTouched && e1.getPointerCount() == 1
                    && e2.getPointerCount() == 1) {
                float currentX = e2.getRawX();
                float currentY = e2.getRawY();
                // Distances are measured from the stored point, not taken from the detector's
                // distanceX/Y. Example: down at x=100 and a move to 90 give 10; if that is
                // rejected, a move to 80 gives 20.
                float distanceDx = mOffsetX - currentX;
                float distanceDy = mOffsetY - currentY;

                if (mListener.onScroll(mScaleInfo.mScale, distanceDx, distanceDy)) {
                    mOffsetX = currentX;
                    mOffsetY = currentY;
                }
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (e != null) {
                mOffsetX = e.getRawX();
                mOffsetY = e.getRawY();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (isInitialized()) {
                mListener.onDoubleTap();
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (event != null) {
                if (isInitialized()) {
                    mListener.onSingleTapConfirmed(event.getPointerCount() == 1);
                }
            }
            return super.onSingleTapConfirmed(event);
        }
    };

    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (!isInitialized()) {
                // Returning false leaves every event to the view's other handlers.
                return false;
            }

            if (event.getPointerCount() == 1) {
                mGestureDetector.onTouchEvent(event);
            } else {
                mIsMultiTouched = true;
                // A pinch made while the pager is dragging or settling, or while scaling is
                // disabled, is dropped.
                if (canScaling()) {
                    mScaleGestureDetector.onTouchEvent(event);
                }
            }

            final int action = event.getAction();
            switch (action) {
            case MotionEvent.ACTION_UP:
                // getAction is compared whole; ACTION_UP arrives only when the last pointer lifts,
                // which ends the multi-touch gesture.
                mIsMultiTouched = false;
                break;

            case MotionEvent.ACTION_DOWN:
                // Down is consumed regardless of zoom or paging state.
                return true;

            default:
                break;
            }
            // The event is left unconsumed only at 1x, with the pinch IDLE and page scrolling
            // enabled; otherwise this view keeps it.
            return mScaleInfo.mScale != MIN_SCALE_RATE || !ScaleState.IDLE.equals(mScaleInfo.mScaleState)
                    || !mIsPageScrollEnabled;
        }
    };

    private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            if (!isInitialized()) {
                return;
            }
            // Only recorded here; it is committed when scrolling goes idle.
            mNextPagePosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (!isInitialized()) {
                return;
            }
            mPageScrollState = state;
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // The finished notice comes before the commit. If the listener refuses, the
                // current page is kept and the next idle asks again.
                mListener.onPageScrollFinished();

                if (mNextPagePosition == mCurrentPagePosition) {
                    return;
                }

                if (mListener.onPagePositionChanging(mCurrentPagePosition, mNextPagePosition)) {
                    mCurrentPagePosition = mNextPagePosition;
                }
            } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                mListener.onPageScrollStarted();
            }
        }
    };

    /**
     * Set by any multi-pointer event and cleared only on ACTION_UP.
     */
    private boolean mIsMultiTouched;
    /**
     * Starts at 0, which equals ViewPager.SCROLL_STATE_IDLE, so scaling is allowed before any
     * pager event.
     */
    private int mPageScrollState;
    private int mCurrentPagePosition;
    private int mNextPagePosition;
    private final ScaleInfo mScaleInfo = new ScaleInfo();
    private boolean mIsScalingEnabled;
    private boolean mIsPageScrollEnabled;

    /**
     * Defaults are set before the null check: scaling on, page scrolling off, no current page.
     */
    GestureController(Context context, Listener listener) {
        mIsScalingEnabled = true;
        mIsPageScrollEnabled = false;
        mCurrentPagePosition = INVALID_CURRENT_POSITION;
        if (context == null || listener == null) {
            throw new IllegalArgumentException("parameters are not allowed to be null");
        }
        mListener = listener;
        mGestureDetector = new GestureDetector(context, mSimpleOnGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
    }

    View.OnTouchListener getOnTouchListener() {
        return mTouchListener;
    }

    float getScale() {
        return mScaleInfo.mScale;
    }

    void setScale(float scale) {
        // Stored as given, with no clamping and no state change.
        mScaleInfo.mScale = scale;
    }

    void resetScale() {
        mScaleInfo.reset();
    }

    void setScalingEnable(boolean enable) {
        mIsScalingEnabled = enable;
    }

    void setPageScrollEnable(boolean pageEnable) {
        mIsPageScrollEnabled = pageEnable;
    }

    ViewPager.OnPageChangeListener getPagerListener() {
        return mOnPageChangeListener;
    }

    int getCurrentPagePosition() {
        return mCurrentPagePosition;
    }

    void setCurrentPagePosition(int currentPagePosition) {
        mCurrentPagePosition = currentPagePosition;
    }

    boolean isPagerScrollIdle () {
        return mPageScrollState == ViewPager.SCROLL_STATE_IDLE;
    }

    
    private boolean canScaling () {
        // Pinch input is fed only when enabled and the pager is idle.
        return mIsScalingEnabled && mPageScrollState == ViewPager.SCROLL_STATE_IDLE;
    }

    private boolean isInitialized() {
        // mListener is final and checked in the constructor.
        return mListener != null;
    }

    boolean isPageScrollEnabled() {
        return mIsPageScrollEnabled;
    }

    /**
     * Pinch state shared by the scale listener, by onScroll (current scale) and by the touch
     * listener's return value.
     */
    private static class ScaleInfo {
        private ScaleState mScaleState;
        private float mScale;
        private float mBeginScale;
        private int mIgnoreScalingCount;
        private float mBeginScaleDetectorFactor;

        ScaleInfo() {
            mScaleState = ScaleState.IDLE;
            mScale = MIN_SCALE_RATE;
            mBeginScale = MIN_SCALE_RATE;
            mBeginScaleDetectorFactor = MIN_SCALE_RATE;
        }

        /**
         * Unlike the constructor, this also clears the ignore count.
         */
        void reset() {
            mScaleState = ScaleState.IDLE;
            mScale = MIN_SCALE_RATE;
            mBeginScale = MIN_SCALE_RATE;
            mBeginScaleDetectorFactor = MIN_SCALE_RATE;
            mIgnoreScalingCount = 0;
        }
    }
}
