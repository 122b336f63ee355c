/*
 * Maps overscroll onto a spring whose stretch is the square of the shown value, as overscroll =
 * 0.5 * sqrt(|stretch|). For example, adding 4 gives a stretch of 4 and an overscroll of 1;
 * removing 0.5 then leaves 0.5, which is a stretch of 1. While the user drags, add and remove set
 * the stretch directly. Only after stopOverscroll does update step the spring back, at four times
 * real time. When the stretch reaches zero or below, reset marks the animator stopped and
 * re-applies the spring constants.
 */
package com.sonyericsson.album.scenic.component.scroll;

import com.sonyericsson.scenic.physics.Spring;

/**
 * Animator is implemented as a spring: adding overscrolls stretches the spring and reducing does
 * the opposite (and over reducing stops the spring).
 */
public class OverscrollAnimatorSpring implements OverscrollAnimator {

    private static final float DAMPING = 15.0f;
    private static final float STIFFNESS = 82.0f;
    private static final float SPEED = 4.0f;
    private static final float FACTOR = 0.5f;
    private static final float MAX_DT = 0.5f;

    private final Spring mSpring = new Spring(STIFFNESS, DAMPING);
    private float mSign = 1.0f;
    private boolean mIsStopped;

    @Override
    public void addOverscroll(float diff) {
        final float positive = Math.abs(diff);
        // The sign comes from the latest diff only; a diff of 0 makes the sign 0, so getOverscroll
        // returns 0 until the next nonzero add.
        mSign = Math.signum(diff);
        mSpring.setStretch(mSpring.getStretch() + positive);
        mIsStopped = false;
    }

    @Override
    public void removeOverscroll(float diff) {
        final float positive = Math.abs(diff);
        float currentValue = getOverscrollValueFromStretch(mSpring.getStretch());
        // Subtracts in overscroll units, not stretch units, and clamps at 0 so the stretch cannot
        // turn negative here.
        float newValue = Math.max(0.0f, currentValue - positive);
        float newStretch = getStretchFromOverscrollValue(newValue);
        mSpring.setStretch(newStretch);
        checkStretch();
    }

    @Override
    public void stopOverscroll() {
        mIsStopped = true;
    }

    @Override
    public float getOverscroll() {
        return mSign * getOverscrollValueFromStretch(mSpring.getStretch());
    }

    @Override
    public boolean isActive() {
        // Stays active while overscroll is being fed in, even if the spring itself is at rest.
        return mSpring.isActive() || !mIsStopped;
    }

    @Override
    public void update(float dt) {
        // Frames with dt of 0.5 s or more are skipped entirely, and nothing moves while the user
        // is still overscrolling.
        if (dt < MAX_DT && mIsStopped) {
            mSpring.step(SPEED * dt);
            checkStretch();
        }
    }

    private void checkStretch() {
        if (mSpring.getStretch() <= 0.0f) {
            reset();
        }
    }

    private float getOverscrollValueFromStretch(float stretch) {
        return FACTOR * (float)Math.sqrt(Math.abs(stretch));
    }

    private void reset() {
        mIsStopped = true;
        mSpring.set(STIFFNESS, DAMPING);
    }

    private float getStretchFromOverscrollValue(float overScrollValue) {
        float value = overScrollValue / FACTOR;
        return value * value;
    }
}
