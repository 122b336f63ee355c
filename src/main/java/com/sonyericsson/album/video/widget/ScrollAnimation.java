package com.sonyericsson.album.video.widget;

import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Provide a custom scroll animation in Y axis.
 */
public class ScrollAnimation {

    /**
     * Duration in milliseconds; setDuration() replaces it for animations started later.
     */
    private static final long DEFAULT_DURATION_MSEC = 1000;

    private final View mTargetView;
    private final OnAnimationListener mListener;

    private Interpolator mInterpolator;
    private int mOriginY;

    private long mDuration = DEFAULT_DURATION_MSEC;
    private long mStartTime;

    private int mMaxScrollLength;
    private int mScrollLength;

    private boolean mIsAnimated;
    private boolean mIsForward;

    /**
     * Runs once per frame. Forward moves the view up from mOriginY toward y = 0, backward moves it
     * down toward mMaxScrollLength. It reposts itself until the full distance is covered.
     */
    private final Runnable mAnimator = new Runnable() {
        @Override
        public void run() {
            int moveY = getMoveY(mScrollLength, mStartTime);
            if (mIsForward) {
                mTargetView.setY(mOriginY - moveY);
            } else {
                mTargetView.setY(mOriginY + moveY);
            }

            // getMoveY() returns exactly mScrollLength once the duration has passed, so the loop
            // always ends then. A zero length ends on the first frame.
            if (mScrollLength <= moveY) {
                mIsAnimated = false;
                mListener.onAnimationEnd(mIsForward);
            } else {
                mTargetView.postOnAnimation(this);
            }
        }
    };

    /**
     * Listener callbacks for {@link ScrollAnimation}.
     */
    public interface OnAnimationListener {

        /**
         * Notification of start animation.
         *
         * @param isForward True if target moves to top, False if target moves to the
         *            original location.
         */
        void onAnimationStart(boolean isForward);

        /**
         * Notification of end animation.
         *
         * @param isForward True if target moves to top, False if target moves to the
         *                  original location.
         */
        void onAnimationEnd(boolean isForward);
    }

    /**
     * Constructor.
     *
     * @param target Target view to be animated.
     * @param maxScrollLength The distance which target view will move.
     * @param initiallyVisible True, if target view is initially visible.
     *            False if it's hidden({@code setY(maxScrollLength)}).
     * @param listener Callback listener.
     */
    public ScrollAnimation(View target, int maxScrollLength, boolean initiallyVisible,
            OnAnimationListener listener) {
        if (target == null || listener == null) {
            throw new IllegalArgumentException("parameters are not allowed to be null.");
        }

        mInterpolator = new LinearInterpolator();
        mTargetView = target;
        mMaxScrollLength = maxScrollLength;
        mScrollLength = maxScrollLength;
        mIsForward = initiallyVisible;
        mListener = listener;

        // A hidden start places the view at mMaxScrollLength, the same end point that backward
        // animations use.
        if (!mIsForward) {
            mTargetView.setY(mMaxScrollLength);
        }
    }

    /**
     * Sets the duration for this animation. This is {@code DEFAULT_DURATION_MSEC}
     * by default.
     *
     * @param duration The duration of this animation.
     */
    public void setDuration(long duration) {
        mDuration = duration;
    }

    /**
     * Sets the interpolator for this animation. This is {@code LinearInterpolator} by default.
     *
     * @param interpolator The interpolator of this animation.
     */
    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    /**
     * Start animation.
     *
     * @param isForward True if target moves to top, False if target moves to the original
     *            location.
     */
    public void startAnimation(boolean isForward) {
        // A repeated request in the running direction is ignored. An opposite request restarts
        // from the current Y, so a reversal mid-way does not jump.
        if (mIsAnimated && mIsForward == isForward) {
            return;
        }

        // Length is the distance still left. For example, with max 300 and the view at y 120,
        // forward scrolls 120 and backward scrolls 180.
        mOriginY = (int) mTargetView.getY();
        if (isForward) {
            mScrollLength = mOriginY;
        } else {
            mScrollLength = mMaxScrollLength - mOriginY;
        }

        mIsAnimated = true;
        mIsForward = isForward;
        mStartTime = System.currentTimeMillis();
        mTargetView.removeCallbacks(mAnimator);
        mTargetView.postOnAnimation(mAnimator);
        mListener.onAnimationStart(mIsForward);
    }

    /**
     * Linear example: length 200, duration 1000 and 250 ms elapsed give 200 * 0.25 = 50.
     */
    private int getMoveY(int scrollLength, long startTime) {
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed >= mDuration) {
            return scrollLength;
        } else {
            return (int) ((float) scrollLength * mInterpolator.getInterpolation((float) elapsed
                    / mDuration));
        }
    }

    /**
     * Set the maximum distance which target view will move.
     *
     * @param maxScrollLength The distance which target view will move.
     */
    public void setMaxScrollLength(int maxScrollLength) {
        if (mMaxScrollLength == maxScrollLength) {
            return;
        }

        // Only the hidden end moves with the max length. A running backward animation gets a
        // longer or shorter remaining distance, while an idle hidden view is shifted so it stays
        // fully hidden.
        if (!mIsForward) {
            if (mIsAnimated) {
                mScrollLength += (maxScrollLength - mMaxScrollLength);
            } else {
                int diff = maxScrollLength - mMaxScrollLength;
                mTargetView.setY(mTargetView.getY() + diff);
            }
        }
        mMaxScrollLength = maxScrollLength;
    }
}
