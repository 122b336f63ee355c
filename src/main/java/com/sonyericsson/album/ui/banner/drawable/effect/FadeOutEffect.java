/*
 * Fades the material's alpha from the current scroll-based alpha down to 0 over mTime milliseconds
 * using a ValueAnimator. When the animation ends, it marks itself loaded and notifies its
 * dependents. Alpha never rises above the starting value, but it drops further if scrolling lowers
 * the scroll-based limit.
 */
package com.sonyericsson.album.ui.banner.drawable.effect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import com.sonyericsson.album.util.MathUtil;

/**
 * An effect that fades out the drawable that uses this effect.
 */
public class FadeOutEffect extends AbstractEffect {

    private static final String NAME = FadeOutEffect.class.getSimpleName();

    private final int mTime;
    private boolean mIsLoaded;

    /**
     * @param toolbox toolbox.
     * @param time time.
     */
    public FadeOutEffect(EffectToolBox toolbox, int time) {
        super(NAME, toolbox);
        mTime = time;
    }

    /**
     * Constructor.
     * @param name name.
     * @param toolbox toolbox.
     * @param time time.
     */
    protected FadeOutEffect(String name, EffectToolBox toolbox, int time) {
        super(name, toolbox);
        mTime = time;
    }

    @Override
    public void onLoad() {
        // The start alpha is captured once and caps the alpha for the whole animation.
        final float startAlpha = getScrollBasedAlpha();
        mToolBox.getMaterial().setAlpha(startAlpha);
        ValueAnimator easeAnimator = ValueAnimator.ofFloat(0, 1f);
        easeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (Float) animation.getAnimatedValue();
                // Example: with startAlpha 0.75 and val 0.5, the alpha is 0.25 while the scroll
                // alpha stays at 0.75. If scrolling lowers the scroll alpha to 0.6, the alpha
                // becomes 0.1. The result is clamped to between 0 and startAlpha.
                float alpha = MathUtil.clampValue(Math.min(getScrollBasedAlpha(), startAlpha) - val,
                        0, startAlpha);
                mToolBox.getMaterial().setAlpha(alpha);
            }
        });
        easeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The effect counts as loaded only here, so dependents are notified after the fade
                // finishes and not when it starts.
                mIsLoaded = true;
                notifyDependents();
            }
        });
        easeAnimator.setDuration(mTime);
        easeAnimator.start();
    }

    @Override
    public boolean isLoaded() {
        return mIsLoaded;
    }

}
