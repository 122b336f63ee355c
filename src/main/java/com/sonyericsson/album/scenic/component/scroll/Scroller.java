package com.sonyericsson.album.scenic.component.scroll;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.ViewConfiguration;

/**
 * Computes the position of a scroll over time, for a fling that slows down under constant
 * friction or for a scroll over a given distance and duration. In constant frame mode every call
 * to {@link #computeScrollOffset()} advances the animation by one frame of
 * {@link #FRAME_TIME_MILLIS}, whatever time has really passed, so that a scene rendered frame by
 * frame moves evenly even when frames are late.
 */
public class Scroller {

    /** The time one frame advances the animation in constant frame mode. */
    public static final int FRAME_TIME_MILLIS = 16;

    private static final int MODE_SCROLL = 0;
    private static final int MODE_FLING = 1;

    /** Inches per meter. */
    private static final float INCHES_PER_METER = 39.37f;

    private final float mPixelsPerInch;

    private int mMode;
    private boolean mFinished = true;
    private boolean mConstantFrameMode;
    private float mDeceleration;

    private int mStartX;
    private int mStartY;
    private int mFinalX;
    private int mFinalY;
    private int mMinX;
    private int mMaxX;
    private int mMinY;
    private int mMaxY;
    private int mCurrX;
    private int mCurrY;

    private long mStartTime;
    private int mDuration;
    private int mFramesComputed;

    /** Fling: initial speed in pixels per second and the direction of travel. */
    private float mVelocity;
    private float mCoeffX;
    private float mCoeffY;

    /**
     * Creates a scroller with the platform's scroll friction.
     *
     * @param context the context, for the screen density
     */
    public Scroller(Context context) {
        mPixelsPerInch = context.getResources().getDisplayMetrics().density * 160.0f;
        setFriction(ViewConfiguration.getScrollFriction());
    }

    /**
     * Sets the friction that slows a fling down.
     *
     * @param friction the friction coefficient, e.g. {@link ViewConfiguration#getScrollFriction()}
     */
    public void setFriction(float friction) {
        mDeceleration = SensorManager.GRAVITY_EARTH * INCHES_PER_METER * mPixelsPerInch * friction;
    }

    /**
     * Turns constant frame mode on or off.
     *
     * @param constantFrameMode true to advance one fixed frame per computeScrollOffset call
     */
    public void setConstantFrameMode(boolean constantFrameMode) {
        mConstantFrameMode = constantFrameMode;
    }

    /**
     * @return whether the scroll has ended
     */
    public boolean isFinished() {
        return mFinished;
    }

    /**
     * Ends the scroll where it is (true) or marks it running again (false).
     *
     * @param finished the new state
     */
    public void forceFinished(boolean finished) {
        mFinished = finished;
    }

    /**
     * @return the current x position
     */
    public int getCurrX() {
        return mCurrX;
    }

    /**
     * @return the current y position
     */
    public int getCurrY() {
        return mCurrY;
    }

    /**
     * @return the y position where the scroll ends
     */
    public int getFinalY() {
        return mFinalY;
    }

    /**
     * @return the duration of the scroll in milliseconds
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * Starts a scroll over a distance that eases in and out over the duration.
     *
     * @param startX start x
     * @param startY start y
     * @param dx distance in x
     * @param dy distance in y
     * @param duration duration in milliseconds
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mMode = MODE_SCROLL;
        mFinished = false;
        mDuration = Math.max(duration, 0);
        mStartX = startX;
        mStartY = startY;
        mCurrX = startX;
        mCurrY = startY;
        mFinalX = startX + dx;
        mFinalY = startY + dy;
        start();
    }

    /**
     * Starts a fling that slows down under the friction and stops within the bounds.
     *
     * @param startX start x
     * @param startY start y
     * @param velocityX initial speed in x, pixels per second
     * @param velocityY initial speed in y, pixels per second
     * @param minX minimum x
     * @param maxX maximum x
     * @param minY minimum y
     * @param maxY maximum y
     */
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
            int minY, int maxY) {
        mMode = MODE_FLING;
        mFinished = false;
        float velocity = (float) Math.hypot(velocityX, velocityY);
        mVelocity = velocity;
        mCoeffX = velocity == 0 ? 1.0f : velocityX / velocity;
        mCoeffY = velocity == 0 ? 1.0f : velocityY / velocity;
        // Uniform deceleration: v(t) = v - a t stops after v / a seconds, having travelled
        // v^2 / (2 a).
        mDuration = (int) (1000.0f * velocity / mDeceleration);
        float distance = velocity * velocity / (2.0f * mDeceleration);
        mStartX = startX;
        mStartY = startY;
        mCurrX = startX;
        mCurrY = startY;
        mMinX = minX;
        mMaxX = maxX;
        mMinY = minY;
        mMaxY = maxY;
        mFinalX = clamp(startX + Math.round(distance * mCoeffX), minX, maxX);
        mFinalY = clamp(startY + Math.round(distance * mCoeffY), minY, maxY);
        start();
    }

    /**
     * Moves the animation on to now (or by one frame in constant frame mode).
     *
     * @return false if the scroll had already finished, true if it is still running or ended now
     */
    public boolean computeScrollOffset() {
        if (mFinished) {
            return false;
        }
        long timePassed;
        if (mConstantFrameMode) {
            mFramesComputed++;
            timePassed = (long) mFramesComputed * FRAME_TIME_MILLIS;
        } else {
            timePassed = SystemClock.uptimeMillis() - mStartTime;
        }
        if (timePassed >= mDuration) {
            mCurrX = mFinalX;
            mCurrY = mFinalY;
            mFinished = true;
            return true;
        }
        if (mMode == MODE_SCROLL) {
            float fraction = viscousFluid(timePassed / (float) mDuration);
            mCurrX = mStartX + Math.round(fraction * (mFinalX - mStartX));
            mCurrY = mStartY + Math.round(fraction * (mFinalY - mStartY));
        } else {
            float t = timePassed / 1000.0f;
            float distance = mVelocity * t - mDeceleration * t * t / 2.0f;
            mCurrX = clamp(mStartX + Math.round(distance * mCoeffX), mMinX, mMaxX);
            mCurrY = clamp(mStartY + Math.round(distance * mCoeffY), mMinY, mMaxY);
            if (mCurrX == mFinalX && mCurrY == mFinalY) {
                mFinished = true;
            }
        }
        return true;
    }

    private void start() {
        mStartTime = SystemClock.uptimeMillis();
        mFramesComputed = 0;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Ease in and out: a fast start that slows towards the end, 0 at 0 and 1 at 1.
     */
    private static float viscousFluid(float x) {
        final float scale = 8.0f;
        float value;
        x *= scale;
        if (x < 1.0f) {
            value = x - (1.0f - (float) Math.exp(-x));
        } else {
            float start = 0.36787944117f; // 1/e == exp(-1)
            x = 1.0f - (float) Math.exp(1.0f - x);
            value = start + x * (1.0f - start);
        }
        // Normalised so that the curve reaches exactly 1 at the end.
        float atOne = 1.0f - (1.0f - 0.36787944117f) * (float) Math.exp(1.0f - scale);
        return value / atOne;
    }
}
