package com.sonyericsson.album.ui.banner.drawable.effect;

import com.sonyericsson.album.ui.banner.drawable.material.UiMaterial;

/**
 * An effect that fades the bottom part of the drawable's image.
 */
public class FadeBottomImageEffect extends AbstractEffect {

    private static final String NAME = FadeBottomImageEffect.class.getSimpleName();
    private final float mRatioBannerOverlap;
    private final float mEndFadeTex;
    private final float mFadeAmount;
    private boolean mIsLoaded;

    /**
     * Constructor.
     * @param toolbox toolbox.
     * @param ratioBannerOverlap ratioBannerOverlap.
     * @param endFadeTex endFadeTex.
     * @param fadeAmount fadeAmount.
     */
    public FadeBottomImageEffect(EffectToolBox toolbox, float ratioBannerOverlap,
            float endFadeTex, float fadeAmount) {
        super(NAME, toolbox);
        mRatioBannerOverlap = ratioBannerOverlap;
        mEndFadeTex = endFadeTex;
        mFadeAmount = fadeAmount;
    }

    @Override
    public void onLoad() {
        doEffect();
        // Marked loaded only after the fade has been applied to the material.
        mIsLoaded = true;
    }

    @Override
    public void layout() {
        // Recomputed on each layout because the overlap and banner bottom come from the current
        // layout settings.
        this.doEffect();
    }

    /**
     * Turns off the material's partial fade but leaves the effect marked loaded.
     */
    @Override
    public void disable() {
        mToolBox.getMaterial().setPartialFadeEnabled(false);
    }

    @Override
    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * Does the actual effect.
     */
    private void doEffect() {
        EffectUtil util = mToolBox.getEffectUtil();
        // how much overlap over grid:
        float overlap = util.getGridBannerOverlap() * mRatioBannerOverlap;

        // distance from top to the bottom of the banner:
        float deltaGridImage = util.getTopToBannerBottom();

        // The fade starts at (bottom - overlap) / bottom of the banner height. Overlap 100 at
        // ratio 0.5 is 50, and a bottom of 400 gives 350 / 400 = 0.875. A bottom of 0 divides by
        // zero.
        UiMaterial material = mToolBox.getMaterial();

        // make over grid visible until fade is necessary:
        // what percentage to fade, counted from top:
        material.setPartialFade((deltaGridImage - overlap) / deltaGridImage,
                // texture coordinate to start fade from:
                mEndFadeTex);
        // Multiple the color with the given amount to fade
        material.setPartialFadeAmount(mFadeAmount);
    }

}
