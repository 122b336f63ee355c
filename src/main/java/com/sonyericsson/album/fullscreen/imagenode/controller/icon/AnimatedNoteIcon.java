/*
 * A NoteIcon that pulses its color amount while visible. Each time it is made visible, all node
 * controllers are removed and a fresh PulseAnimator is attached; hiding removes them all. The
 * animator ping-pongs an elapsed time between 0 and one ramp length and feeds the eased, inverted
 * result into updateColorAmount every update.
 */
package com.sonyericsson.album.fullscreen.imagenode.controller.icon;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.animation.DecelerateInterpolator;

import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.fullscreen.resources.ResourceLoader;
import com.sonyericsson.scenic.NodeController;
import com.sonyericsson.scenic.SceneNode;

/**
 * Note icon overlay.
 * This class differs from Note icon in that it will be animated when become visible.
 */
public class AnimatedNoteIcon extends NoteIcon {

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            // Removing first means repeated setVisible(true) calls leave only one PulseAnimator
            // from here, and the pulse restarts from its initial state.
            removeAllControllers();
            addController(new PulseAnimator());
        } else {
            removeAllControllers();
        }
    }

    public AnimatedNoteIcon(ResourceLoader resourceLoader, MaterialController materialController,
            Context context) {
        super(resourceLoader, materialController, context);
    }

    private class PulseAnimator implements NodeController {

        private static final float PULSE_FREQ_HZ = 1.5f;
        private static final float EASE_FACTOR = 1.0f;

        private final float mPulseDuration;
        private final TimeInterpolator mInterpolator;
        /**
         * Starts false with zero elapsed time, so the first update subtracts, clamps to 0 and
         * flips to counting up.
         */
        private boolean mIsIncr;
        private float mElapsedTime;

        public PulseAnimator() {
            mInterpolator = new DecelerateInterpolator(EASE_FACTOR);
            // One ramp lasts 0.5 / 1.5 ≈ 0.333 in deltaTime units; a full rise and fall takes
            // twice that.
            mPulseDuration = 0.5f / PULSE_FREQ_HZ;
        }

        @Override
        public boolean update(SceneNode node, long currentTime, float deltaTime) {
            if (mIsIncr) {
                mElapsedTime += deltaTime;
                // Overshoot is clamped to the ramp end and the direction flips, so the elapsed
                // time never leaves the range 0 to mPulseDuration.
                if (mElapsedTime > mPulseDuration) {
                    mElapsedTime = mPulseDuration;
                    mIsIncr = false;
                }
            } else {
                mElapsedTime -= deltaTime;
                if (mElapsedTime < 0) {
                    mElapsedTime = 0;
                    mIsIncr = true;
                }
            }
            // Progress runs opposite to elapsed time: 1 at 0 elapsed, 0 at the ramp end. At half
            // the ramp progress is 0.5 and DecelerateInterpolator with factor 1 gives 1 - (1 -
            // 0.5)^2 = 0.75.
            float progress = 1 - mElapsedTime / mPulseDuration;
            float amount = mInterpolator.getInterpolation(progress);
            updateColorAmount(amount);
            return true;
        }
    }
}
