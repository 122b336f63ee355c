/*
 * Animates a fling as an exponentially decaying scroll between a minimum and maximum value,
 * advancing a fixed time step on each computeScroll call. The caller must call startFling first,
 * then call computeScroll once per frame and read getCurrentValue or getNewOffset in between;
 * mLastValue links those two readers. When bounce is enabled, leaving the range switches to a
 * short, strongly damped state. When that settles, a bounce-back state carries the value to the
 * nearest bound.
 */
package com.sonyericsson.album.fullscreen.touch;

/**
 * Handles the flinging.
 */
class Flinger {
    private static final float SCROLL_DEACCELERATE = 99.0f;
    private static final float SCROLL_BOUNCE = 16.0f;
    private static final int STATE_SCROLL = 0;
    private static final int STATE_DEACCELERATE = 1;
    private static final int STATE_BOUNCE_BACK = 2;
    /**
     * Public and not final, so changing it alters the decay of every later startFling on every
     * instance.
     */
    public static float SCROLL_CONSTANT = 2.3f;

    boolean mBounce = true;

    private float mEpsilon = 4.0f;
    private boolean mRunning;
    private int mState;
    private float mConstant;
    private float mStartVelocity;
    private float mStartValue;
    private float mCurrentVelocity;
    private float mCurrentValue;
    private float mMaxValue;
    private float mMinValue;
    private long mStartTime;
    private float mLastValue;

    /**
     * @param bounce If the flinger should bounce back
     */
    public Flinger(boolean bounce) {
        mBounce = bounce;
    }

    /**
     * Prepare to start fling.
     * @param start The start value.
     * @param velocity The start velocity.
     * @param min The minimum allowed value.
     * @param max The maximum allowed value.
     */
    public void startFling(float start, float velocity, float min, float max) {
        mMaxValue = max;
        mMinValue = min;
        mStartVelocity = velocity;
        mStartValue = start;
        mCurrentValue = start;
        mLastValue = start;
        mStartTime = 0;
        mRunning = true;
        mConstant = SCROLL_CONSTANT;
        mState = STATE_SCROLL;
        mEpsilon = 0.3f;
    }

    /**
     * Compute the scroll values.
     * @return If the scrolling is still running.
     */
    public boolean computeScroll() {
        if (!mRunning) {
            return false;
        }
        final long elapsedTime = mStartTime;
        // Read before advancing, so the first call uses t=0 and leaves the value at start. The
        // float sum is truncated back to long, so steps go 0, 16, 32: 16 ms each.
        mStartTime += 16.666666f;

        final float velocityDecayRate = (float) Math.exp(-mConstant * elapsedTime / 1000.0f);
        // The value the decay tends to as time grows. For example, start 0, velocity 230 and
        // constant 2.3 settle at 100.
        final float finalValue = mStartValue + mStartVelocity / mConstant;
        mCurrentValue = mStartValue + mStartVelocity * (1 - velocityDecayRate) / mConstant;
        mCurrentVelocity = velocityDecayRate * mStartVelocity;
        if (Math.abs(finalValue - mCurrentValue) < mEpsilon) {
            if (mState == STATE_BOUNCE_BACK) {
                mRunning = false;
                mCurrentValue = finalValue;
                return true;
            } else if (mState == STATE_SCROLL) {
                // Settling inside the range ends the fling; settling outside it falls through to
                // the range check below.
                if (mCurrentValue >= mMinValue && mCurrentValue < mMaxValue) {
                    mRunning = false;
                    mCurrentValue = finalValue;
                    return true;
                }
            } else if (mState == STATE_DEACCELERATE) {
                mConstant = SCROLL_BOUNCE;
                float target = 0;
                if (mCurrentValue < mMinValue) {
                    target = mMinValue;
                } else {
                    target = mMaxValue;
                }
                final float amountToGo = target - mCurrentValue;
                // Velocity is chosen as distance times constant so that finalValue lands exactly
                // on target. For example, at 110 with max 100: amountToGo is -10, velocity is
                // -160, and 110 + (-160 / 16) = 100.
                final float clampedVelocity = amountToGo * mConstant;
                mStartTime = 0;
                mStartVelocity = clampedVelocity;
                mStartValue = mCurrentValue;
                mState = STATE_BOUNCE_BACK;
                mRunning = true;
                mEpsilon = 0.3f;
                return true;
            }
        }
        switch (mState) {
            case STATE_SCROLL:
                if (mCurrentValue < mMinValue || mCurrentValue > mMaxValue) {
                    if (mBounce) {
                        // The large constant makes the overshoot continue only currentVelocity/99
                        // beyond the current value before it reaches the bounce-back branch above.
                        mConstant = SCROLL_DEACCELERATE;
                        mStartTime = 0;
                        mStartVelocity = getCurrentVelocity();
                        mState = STATE_DEACCELERATE;
                        mRunning = true;
                        mStartValue = mCurrentValue;
                        mEpsilon = 0.3f;
                        return true;
                    } else {
                        // Without bounce, the value is clamped to the nearest bound and the fling
                        // ends at once.
                        if (mCurrentValue < mMinValue) {
                            mCurrentValue = mMinValue;
                        } else {
                            mCurrentValue = mMaxValue;
                        }
                        mRunning = false;
                        return true;
                    }
                }
            default:
                break;
        }
        return mRunning;
    }

    /**
     * Stop the scrolling.
     */
    public void stopScroll() {
        mRunning = false;
    }

    /**
     * @return The current value.
     */
    public float getCurrentValue() {
        // Resets the baseline so the next getNewOffset measures only movement after this read.
        mLastValue = mCurrentValue;
        return mCurrentValue;
    }

    /**
     * @return The diff between last computed scroll and the current.
     */
    public float getNewOffset() {
        // Returns movement since the last read and consumes it, so a second call with no
        // computeScroll between returns 0.
        float newOffset = mCurrentValue - mLastValue;
        mLastValue = mCurrentValue;
        return newOffset;
    }

    /**
     * @return The current velocity.
     */
    public float getCurrentVelocity() {
        return mCurrentVelocity;
    }

    /**
     * @return If scrolling has finished.
     */
    public boolean isFinished() {
        return !mRunning;
    }

    /**
     * @return If we're scrolling.
     */
    public boolean isScrolling() {
        return mState == STATE_SCROLL;
    }
}
