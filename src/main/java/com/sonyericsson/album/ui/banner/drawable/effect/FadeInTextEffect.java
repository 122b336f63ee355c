package com.sonyericsson.album.ui.banner.drawable.effect;

/**
 * FadeInTextEffect which fades the text in during appearance but where the alpha is influenced by the scroll position.
 */
public class FadeInTextEffect extends FadeInEffect {

    public static final String NAME = FadeInTextEffect.class.getSimpleName();

    /**
     * Constructor
     * @param toolBox EffectToolBox utility
     * @param time duration of the effect
     */
    public FadeInTextEffect(EffectToolBox toolBox, int time) {
        super(NAME, toolBox, time);
    }

    @Override
    protected float getScrollBasedAlpha() {
        // Uses the same scroll curve as FadeScrollTextEffect, so text alpha matches while fading
        // in and while scrolling.
        return FadeScrollTextEffect.getScrollbasedTextAlpha(mToolBox);
    }
}
