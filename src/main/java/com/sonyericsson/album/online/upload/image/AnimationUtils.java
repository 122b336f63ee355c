package com.sonyericsson.album.online.upload.image;

import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.sonyericsson.album.online.upload.UploadConstants;
import com.sonyericsson.album.online.upload.util.BaseAnimatorListener;

/**
 * Animations easing.
 */
public class AnimationUtils {
    private static final float PRESSED_SCALE_FACTOR = 0.9F;
    private static final int DEFAULT_ZOOM_DURATION = 500;

    private static final int DEFULT_PRESSED_DURATION = 500;
    private static final int DEFAULT_REARRANGE_DURATION = 500;
    private static final int DEFAULT_RELEASED_DURATION = 500;
    private static final long DEFAULT_SCALE_DURATION = 500l;

    /**
     * One evaluator without fields is shared by all pressed and released animations.
     */
    private static final BounceEvaluator sBounceEvaluator = new BounceEvaluator();

    /**
     * Creates pressed animation for the view.
     *
     * @param view to be animated
     */
    public static void pressedAnimation(View view) {
        // With the bounce evaluator the scale reaches 0.9 early, springs back to 0.925 (75% of the
        // way), and settles at 0.9 after 500 ms.
        ObjectAnimator sx = ObjectAnimator.ofFloat(view, "scaleX", 1f, PRESSED_SCALE_FACTOR);
        ObjectAnimator sy = ObjectAnimator.ofFloat(view, "scaleY", 1f, PRESSED_SCALE_FACTOR);
        sx.setDuration(DEFULT_PRESSED_DURATION);
        sy.setDuration(DEFULT_PRESSED_DURATION);
        sx.setEvaluator(sBounceEvaluator);
        sy.setEvaluator(sBounceEvaluator);
        AnimatorSet as = new AnimatorSet();
        as.play(sx).with(sy);
        as.start();
    }

    /**
     * Creates an animation for the view when released.
     * @param view to be animated
     */
    public static void releseAnimation(View view) {
        ObjectAnimator sx = ObjectAnimator.ofFloat(view, "scaleX", PRESSED_SCALE_FACTOR, 1f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(view, "scaleY", PRESSED_SCALE_FACTOR, 1f);
        sx.setDuration(DEFAULT_RELEASED_DURATION);
        sy.setDuration(DEFAULT_RELEASED_DURATION);
        sx.setEvaluator(sBounceEvaluator);
        sy.setEvaluator(sBounceEvaluator);
        AnimatorSet as = new AnimatorSet();
        as.play(sx).with(sy);
        as.start();
    }

    /**
     * Animation for zooming view.
     * @param view to be zoomed
     */
    public static void zoomViewAnimation(View view) {
        // Starts from scale 0, so the view is invisible at the first frame. It reaches 0.8 halfway
        // and full size at the end.
        Keyframe frame0 = Keyframe.ofFloat(0f, 0f);
        Keyframe frame1 = Keyframe.ofFloat(0.5f, 0.8f);
        Keyframe frame2 = Keyframe.ofFloat(1f, 1f);

        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe("scaleX",
                frame0, frame1, frame2);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe("scaleY",
                frame0, frame1, frame2);

        // Create object animator
        ObjectAnimator sx = ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleX);
        ObjectAnimator sy = ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleY);
        sx.setDuration(DEFAULT_ZOOM_DURATION);
        sy.setDuration(DEFAULT_ZOOM_DURATION);
        AnimatorSet as = new AnimatorSet();
        as.play(sx).with(sy);
        as.start();
    }

    private static class BounceEvaluator extends FloatEvaluator {
        @Override
        public Float evaluate(float fraction, Number startValue, Number endValue) {
            return bounceAnimation(fraction, startValue.floatValue(), endValue.floatValue() -
                    startValue.floatValue());
        }

        /**
         * This is a bounce ease-out: path receives the start value and factor the distance to the
         * end. The curve is split at 1/2.75, 2/2.75 and 2.5/2.75 of the fraction. It first reaches
         * the end at 1/2.75 (7.5625 × 0.3636² ≈ 1), then falls back to 75%, 93.75% and 98.4375% of
         * the distance before settling.
         */
        private static float bounceAnimation(float value, float path, float factor) {

            float bounce;

            if ((value) < (1 / 2.75)) {
                bounce = factor * (7.5625f * value * value) + path;
            } else if (value < (2 / 2.75)) {
                // value is reduced in place, so the product uses the shifted value. Each segment
                // starts and ends at the full distance, e.g. at 2/2.75: (0.7273 − 0.5455)² ×
                // 7.5625 + 0.75 = 1.
                bounce = factor * (7.5625f * (value -= (1.5f / 2.75f)) * value + .75f) + path;
            } else if (value < (2.5 / 2.75)) {
                bounce = factor * (7.5625f * (value -= (2.25f / 2.75f)) * value + .9375f) + path;
            } else {
                // At value 1: (1 − 0.9545)² × 7.5625 = 0.015625, and adding 0.984375 lands exactly
                // on the end value.
                bounce = factor * (7.5625f * (value -= (2.625f / 2.75f)) * value + .984375f) + path;
            }
            return bounce;
        }
    }

    /**
     * Animation for scaling. Used when dragging view and also at multi pane mode.
     * @param view to be scaled
     * @param from start scale on both axes
     * @param to end scale on both axes
     * @param wantedX target position on x-axis
     * @param wantedY target position on y-axis
     * @param newSize size used to offset the start position and pivot when scaling from right
     * @param fromRight scale from the right edge of the view
     * @param listener animation
     */
    public static void scaleViewAnimation(View view, float from, float to,
            float wantedX, float wantedY, float newSize, boolean fromRight,
            BaseAnimatorListener listener) {

        Keyframe frame0 = Keyframe.ofFloat(0f, from);
        Keyframe frame1 = Keyframe.ofFloat(1f, to);

        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe("scaleX",
                frame0, frame1);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe("scaleY",
                frame0, frame1);

        // Create object animator
        ObjectAnimator sx = ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleX);
        ObjectAnimator sy = ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleY);
        sx.setDuration(DEFAULT_SCALE_DURATION);
        sy.setDuration(DEFAULT_SCALE_DURATION);

        float newX = view.getX();

        if (fromRight) {
            // Example: x 100, width 200 and newSize 80 give a start x of 220.
            newX = view.getX() + view.getWidth() - newSize;
        }

        ObjectAnimator mx = ObjectAnimator.ofFloat(view, "x", newX, wantedX);
        ObjectAnimator my = ObjectAnimator.ofFloat(view, "y", view.getY(), wantedY);

        mx.setDuration(DEFAULT_SCALE_DURATION);
        my.setDuration(DEFAULT_SCALE_DURATION);

        float pivot = 0;
        if (fromRight) {
            pivot = newSize;
        }

        // The pivot is set before starting and is not reset afterwards. It stays at the top-left,
        // or newSize pixels in from the left when fromRight.
        view.setPivotX(pivot);
        view.setPivotY(0);

        AnimatorSet as = new AnimatorSet();

        if (listener != null) {
            as.addListener(listener);
        }

        as.play(sx).with(sy).with(mx).with(my);
        as.start();

    }

    /**
     * Sets position without any animation.
     * @param view to be moved
     * @param wanted_x position on x-axis
     * @param wanted_y position on y-axis
     */
    public static void setViewPosition(View view, float wanted_x, float wanted_y) {
        view.setX(wanted_x);
        view.setY(wanted_y);
    }

    /**
     * Animation for moving view.
     * @param view to be moved
     * @param wanted_x position on x-axis
     * @param wanted_y position on y-axis
     * @param listener animation
     */
    public static void moveAnimation(View view, float wanted_x, float wanted_y,
            BaseAnimatorListener listener) {
        float currentX = view.getX();
        float currentY = view.getY();

        // Returns without animating when the view is already in place. The listener is then never
        // called.
        if (wanted_x == currentX && wanted_y == currentY) {
            return;
        }

        ObjectAnimator mx = ObjectAnimator.ofFloat(view, "x", currentX, wanted_x);
        ObjectAnimator my = ObjectAnimator.ofFloat(view, "y", currentY, wanted_y);

        mx.setDuration(DEFAULT_REARRANGE_DURATION);
        my.setDuration(DEFAULT_REARRANGE_DURATION);

        // Tension 0.9 lets the position overshoot the target slightly before settling.
        mx.setInterpolator(new OvershootInterpolator(0.9f));
        my.setInterpolator(new OvershootInterpolator(0.9f));

        Keyframe frame0;
        Keyframe frame1;
        Keyframe frame2;

        // Moving right, the view dips to 0.8 scale halfway. Any other move, including a purely
        // vertical one, swells it to 1.1.
        if (wanted_x > currentX) {
            frame0 = Keyframe.ofFloat(0f, 1f);
            frame1 = Keyframe.ofFloat(0.5f, 0.8f);
            frame2 = Keyframe.ofFloat(1f, 1f);
        } else {
            frame0 = Keyframe.ofFloat(0f, 1f);
            frame1 = Keyframe.ofFloat(0.5f, 1.1f);
            frame2 = Keyframe.ofFloat(1f, 1f);
        }
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe("scaleX",
                frame0, frame1, frame2);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe("scaleY",
                frame0, frame1, frame2);

        // Create object animator
        ObjectAnimator sx = ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleX);
        ObjectAnimator sy = ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleY);
        sx.setDuration(DEFAULT_REARRANGE_DURATION);
        sy.setDuration(DEFAULT_REARRANGE_DURATION);

        AnimatorSet as = new AnimatorSet();
        if (listener != null) {
            as.addListener(listener);
        }
        // Randomize delay to make it asynchronous
        long delay = (long)(Math.random() * 100d);
        // Math.random() is below 1, so the delay is 0 to 99 ms.
        as.setStartDelay(delay);
        as.play(sx).with(sy).with(mx).with(my);
        as.start();
    }

    /**
     * Animation for aplha.
     * @param view to animate
     * @param pred_alpha predecessor alpha color
     * @param alpha alpha color
     * @param listener action
     */
    public static void alphaAnimation(View view, float pred_alpha, float alpha,
            BaseAnimatorListener listener) {
        ObjectAnimator fading = ObjectAnimator.ofFloat(view, "alpha", pred_alpha, alpha);
        fading.setDuration(UploadConstants.BUTTON_ALPHA_ANIMATION_TIME);
        // Integer math: 250 × 4 / 5 gives a 200 ms delay before a 250 ms fade.
        fading.setStartDelay(UploadConstants.BUTTON_ALPHA_ANIMATION_TIME * 4 / 5);
        if (listener != null) {
            fading.addListener(listener);
        }
        fading.start();
    }
}
