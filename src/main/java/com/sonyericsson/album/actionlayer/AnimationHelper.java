/*
 * Fades one view in or out over 300 ms by animating its alpha property. A show makes the view
 * visible and fades it from 0 to 1, then requests a layout when it finishes. A hide fades it from
 * 1 to 0, then marks the view invisible. Starting either animation first ends the one still
 * running, so its end listener runs before the new animation begins.
 */
package com.sonyericsson.album.actionlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Util class for show/hide animation for action layers.
 */
public class AnimationHelper {
    private static final String PROPERTY_ALPHA = "alpha";
    private static final int DURATION = 300;
    private final View mTarget;
    /**
     * The most recently started animator, kept so the next start can end it.
     */
    private Animator mCurrentAnimator;

    private final Animator.AnimatorListener mHideListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animator) {
            // Runs only once the fade-out completes, so the view stays visible, and takes touches,
            // while it fades.
            mTarget.setVisibility(View.INVISIBLE);
        }
    };

    private final Animator.AnimatorListener mShowListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animator) {
            mTarget.requestLayout();
        }
    };

    /**
     * AnimationHelper constructor.
     *
     * @param target The view to animate.
     */
    public AnimationHelper(View target) {
        mTarget = target;
    }

    /**
     * A show animation is started.
     */
    public void startShowAnimation() {
        startAnimation(true);
    }

    /**
     * A hide animation is started.
     */
    public void startHideAnimation() {
        startAnimation(false);
    }

    private void startAnimation(boolean show) {
        // Ending an animator fires its onAnimationEnd. Doing this before the
        // setVisibility(VISIBLE) below means a hide interrupted by a show sets INVISIBLE first,
        // and the show then overrides it, not the other way round.
        if (mCurrentAnimator != null) {
            mCurrentAnimator.end();
        }
        Animator.AnimatorListener listener;
        float alphaFrom = 1;
        float alphaTo = 0;
        if (show) {
            listener = mShowListener;
            alphaFrom = 0;
            alphaTo = 1;
            mTarget.setVisibility(View.VISIBLE);
        } else {
            listener = mHideListener;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(mTarget, PROPERTY_ALPHA,
                alphaFrom, alphaTo);
        animator.addListener(listener);
        animator.setDuration(DURATION);
        mCurrentAnimator = animator;
        animator.start();
    }
}
