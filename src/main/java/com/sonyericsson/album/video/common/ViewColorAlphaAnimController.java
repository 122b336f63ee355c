package com.sonyericsson.album.video.common;

import android.graphics.drawable.ColorDrawable;
import android.support.annotation.ColorInt;
import android.view.View;

/**
 * Helper class for controlling view background color with animation. This class will set the
 * provided view background to {@link ColorDrawable}. When color and alpha are set simultaneously,
 * background color is changed after alpha animation fade-out is finished.
 * So there is no color differences from background with same alpha level.
 *
 */
public class ViewColorAlphaAnimController {

    /**
     * Fading in takes 500 ms and fading out 250 ms.
     */
    private static final int COLORIZE_ANIM_FADE_IN_DURATION = 500;
    private static final int COLORIZE_ANIM_FADE_OUT_DURATION = 250;

    private final View mView;
    private final ColorDrawable mColorDrawable;

    private boolean mIsColorized;
    private AlphaAnimInfo mAnimInfo;

    /**
     * End action: the deferred color is applied only after a fade-out. Clearing mAnimInfo marks
     * that no alpha change is pending, and this affects the starting alpha of the next transition.
     */
    private final Runnable mAlphaAnimEndAction = new Runnable() {
        @Override
        public void run() {
            if (mAnimInfo != null && mAnimInfo.mIsSetColorAfterAnim) {
                mColorDrawable.setColor(mAnimInfo.mColor);
            }
            mAnimInfo = null;
        }
    };

    /**
     * @param view the {@link View} to control
     */
    public ViewColorAlphaAnimController(View view) {
        if (view == null) {
            throw new IllegalArgumentException("view should not be null.");
        }
        mView = view;

        mColorDrawable = new ColorDrawable();
        // The view's existing background is replaced by this drawable.
        mView.setBackground(mColorDrawable);
    }

    /**
     * Set color and alpha. Color will not change after alpha-out animation finished.
     *
     * <pre>
     * {@code
     *      setColorAndAlphaAnim(true, color1); // alpha-in
     *      setColorAndAlphaAnim(false, color1); // alpha-out with color1
     *      setColorAndAlphaAnim(true, color2); // alpha-in with color2
     *      setColorAndAlphaAnim(false, color3); // alpha-out with color3
     * }
     * </pre>
     *
     * @param colorized true if the view should have background color
     * @param color the color
     * @see #cancel()
     */
    public void setColorAndAlphaAnim(boolean colorized, @ColorInt int color) {
        setColorAndAlphaAnim(colorized, color, true);
    }

    /**
     * Set color and alpha. Color will not change after alpha-out animation finished.
     *
     * <pre>
     * {@code
     *      setColorAndAlphaAnim(true, color1); // alpha-in
     *      setColorAndAlphaAnim(false, color1); // alpha-out with color1
     *      setColorAndAlphaAnim(true, color2); // alpha-in with color2
     *      setColorAndAlphaAnim(false, color3); // alpha-out with color3
     * }
     * </pre>
     *
     * @param colorized true if the view should have background color
     * @param color the color
     * @param isAnimated true to set animation
     * @see #cancel()
     */
    public void setColorAndAlphaAnim(boolean colorized, @ColorInt int color, boolean isAnimated) {
        float startAlpha;
        float endAlpha;
        int duration;

        // Alpha changes only on a transition between colorized and not colorized. Repeated calls
        // with the same state only update the color, and only when colorized.
        if (colorized && !mIsColorized) {
            startAlpha = 0;
            endAlpha = 1;
            duration = COLORIZE_ANIM_FADE_IN_DURATION;
        } else if (!colorized && mIsColorized) {
            startAlpha = 1;
            endAlpha = 0;
            duration = COLORIZE_ANIM_FADE_OUT_DURATION;
        } else {
            // -1 marks that no alpha change is needed.
            startAlpha = -1;
            endAlpha = -1;
            duration = 0;
        }

        if (startAlpha >= 0 && endAlpha >= 0) {
            mView.animate().cancel();

            // Don't override current holding alpha.
            // It's possible to override and set alpha to start alpha here.
            // If it happens, use cancel() method before setColorAndAlphaAnim().
            float currentAlpha = mAnimInfo != null ? mView.getAlpha() : startAlpha;

            // mIsSetColorAfterAnim is true only for a fade-out. The new color is then applied once
            // the view has faded, not while it is still visible.
            mAnimInfo = new AlphaAnimInfo(!colorized, color);
            mView.setAlpha(currentAlpha);

            if (isAnimated) {
                mView.animate()
                        .alpha(endAlpha)
                        .setDuration(duration)
                        .withEndAction(mAlphaAnimEndAction)
                        .start();
            } else {
                mView.setAlpha(endAlpha);
                mAlphaAnimEndAction.run();
            }
        }

        // On fade-in or while staying colorized, the color changes at once. On fade-out it waits
        // for the end action.
        if (colorized) {
            mColorDrawable.setColor(color);
        }

        // The next call compares against this state, and it is updated even when no animation
        // started.
        mIsColorized = colorized;
    }

    /**
     * Cancel alpha animation and associate color changes.
     * The color after colorize color change(when setColorAndAlphaAnim() is called with true first)
     * does not be changed.
     *
     * @see #setColorAndAlphaAnim(boolean, int)
     */
    public void cancel() {
        if (mAnimInfo != null) {
            mView.animate().cancel();
            // Cancelling a ViewPropertyAnimator does not run withEndAction, so the end action is
            // run here to still apply a pending fade-out color. Alpha stays wherever the animation
            // stopped.
            mAlphaAnimEndAction.run();
            mAnimInfo = null;
        }
    }

    /**
     * Holds what remains to do for the alpha change in progress: whether to apply a color at the
     * end, and which one.
     */
    private static class AlphaAnimInfo {

        private boolean mIsSetColorAfterAnim;
        private int mColor;

        AlphaAnimInfo(boolean isSetColor, int color) {
            mIsSetColorAfterAnim = isSetColor;
            mColor = color;
        }
    }
}
