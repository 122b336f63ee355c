package com.sonyericsson.album.ui.banner.drawable.effect;

import com.sonyericsson.album.ui.DefaultStuff;

/**
 * This util class holds data that may be needed by effects,
 * but are in real layer and viewport.
 */
public class EffectUtil extends AbstractEffect {

    private static final String NAME = "EffectUtil";
    private final DefaultStuff mStuff;
    private boolean mIsLoaded;

    /**
     * @param toolbox Toolbox.
     * @param stuff Default stuff.
     */
    public EffectUtil(EffectToolBox toolbox, DefaultStuff stuff) {
        super(NAME, toolbox);
        mStuff = stuff;
    }

    @Override
    public void onLoad() {
        // Set first in the layer's effect start-up, before any added effect's onLoad.
        mIsLoaded = true;
    }

    @Override
    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * All three layout getters read only the first viewport.
     */
    public float getTopToGrid() {
        return mStuff.mLayoutSettings.mViewports[0].mGLGridTopPos;
    }

    public float getTopToBannerBottom() {
        return mStuff.mLayoutSettings.mViewports[0].mGLBannerBottomPos;
    }

    public float getGridBannerOverlap() {
        return mStuff.mLayoutSettings.mViewports[0].mGLBannerOverlap;
    }

    /**
     * Converts pixels to GL units. A 48 px bar with a ratio of 0.01 gives 0.48.
     */
    public float getActionBarBottom() {
        return mStuff.mLayoutSettings.mPxActionBarHeight * mStuff.mLayoutSettings.mPxToGLRatio;
    }

    public DefaultStuff getStuff() {
        return mStuff;
    }
}
