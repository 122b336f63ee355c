package com.sonyericsson.album.ui.banner.drawable.effect;

/**
 * FadeOutTextEffect which fades the text out during disappearance but where the alpha is influenced by
 * the scroll position.
 */
public class FadeOutTextEffect extends FadeOutEffect {

    private static final String NAME = FadeOutTextEffect.class.getSimpleName();

    /**
     * Constructor
     * @param toolbox EffectToolBox providing common resources down the line
     * @param time Duration of the effect
     */
    public FadeOutTextEffect(EffectToolBox toolbox, int time) {
        super(NAME, toolbox, time);
    }

    @Override
    protected float getScrollBasedAlpha() {
        // Shares the scroll curve with FadeScrollTextEffect, so fading out starts from the same
        // alpha the scroll effect produced.
        return FadeScrollTextEffect.getScrollbasedTextAlpha(mToolBox);
    }
}
