/*
 * Linearly interpolates one float from a settable start value to a fixed target as the animation's
 * progress advances, while still running the inherited image-state update. Each end of the
 * animation (finished, cancelled or stopped) resets the start value to 0, so callers must call
 * setFromValue before each run that should not begin at 0. A stop first jumps the value to the
 * target.
 */
package com.sonyericsson.album.fullscreen.presentation;

import com.sonyericsson.album.fullscreen.animation.InterruptibleImageStateAnimation;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode.ImageState;

/**
 * Auxiliary animation to interpolate a value between instants.
 *
 */
public class ValueAnimation extends InterruptibleImageStateAnimation {

    private final float mToValue;
    private float mFromValue;

    private float mCurrValue;

    public ValueAnimation (final float toValue) {
        mToValue = toValue;
    }

    @Override
    public boolean update(final float progress, final ImageState state) {
        // Linear blend of start and target; for example, from 2 to 10 at progress 0.25 gives 2 *
        // 0.75 + 10 * 0.25 = 4.
        mCurrValue = mFromValue * (1 - progress) + mToValue * progress;
        return super.update(progress, state);
    }

    @Override
    public void finished(final ImageState state) {
        super.finished(state);
        setFromValue(0);
    }

    @Override
    public void cancelled(final float progress, final ImageState state) {
        super.cancelled(progress, state);
        setFromValue(0);
    }

    @Override
    public void stopped(final float progress, final ImageState state) {
        super.stopped(progress, state);
        final ImageNode image = getImage();
        if (image != null) {
            // Progress 1 sets the value to mToValue, using the image's own state for the base
            // update.
            update(1.0f, image.getState());
        }
        setFromValue(0);
    }

    /**
     * Set the value to start the interpolation.
     * @param fromValue the from value to animate from
     */
    public void setFromValue(final float fromValue) {
        mFromValue = fromValue;
        // Also sets the current value, so getValue returns the start value before the first
        // update.
        mCurrValue = fromValue;
    }

    /**
     * @return the interpolated value
     */
    public float getValue() {
        return mCurrValue;
    }

    /**
     * Animates the animated version of the image.
     */
    public void animateAnimated() {
        if (getImage() != null) {
            getImage().showAnimatedImage(mCurrValue);
        }
    }
}
