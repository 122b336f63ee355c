package com.sonyericsson.album.ui.banner.drawable.effect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import com.sonyericsson.album.util.MathUtil;

/**
 * An effect that fades in the drawable that uses this effect.
 */
public class FadeInEffect extends AbstractEffect {

    public static final String NAME = FadeInEffect.class.getSimpleName();

    private final int mTime;
    private boolean mIsLoaded;
    private boolean mIsDisabled;

    /**
     * @param time Time in ms for the fade to run.
     * @param toolbox toolbox.
     */
    public FadeInEffect(EffectToolBox toolbox, int time) {
        super(NAME, toolbox);
        mTime = time;
    }

    /**
     * @param name Name of this specific fadeIn effect instance.
     * @param time Time in ms for the fade to run.
     * @param toolbox toolbox.
     */
    public FadeInEffect(String name, EffectToolBox toolbox, int time) {
        super(name, toolbox);
        mTime = time;
    }

    @Override
    public void onLoad() {
        // Cleared on every onLoad, so a reload fades in again after a disable.
        mIsDisabled = false;
        // The layer starts fully transparent before the first frame.
        mToolBox.getMaterial().setAlpha(0f);
        ValueAnimator easeAnimator = ValueAnimator.ofFloat(0, 1f);
        easeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Disabling stops alpha writes, but the animator keeps running. Its end still
                // marks the effect loaded and notifies dependents.
                if (!mIsDisabled) {
                    // Read on every frame, so scrolling during the fade caps the alpha at the
                    // current scroll-based value.
                    float maxAlpha = getScrollBasedAlpha();
                    float val = (Float) animation.getAnimatedValue();
                    float alpha = MathUtil.clampValue(val, 0, maxAlpha);
                    mToolBox.getMaterial().setAlpha(alpha);
                }
            }
        });
        easeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Loaded only at the end of the animation, so the layer's setTransparency is
                // skipped while the fade runs.
                mIsLoaded = true;
                notifyDependents();
            }
        });

        // mTime is in milliseconds.
        easeAnimator.setDuration(mTime);
        easeAnimator.start();
    }

    @Override
    public void disable() {
        mIsDisabled = true;
    }

    @Override
    public boolean isLoaded() {
        return mIsLoaded;
    }

}
