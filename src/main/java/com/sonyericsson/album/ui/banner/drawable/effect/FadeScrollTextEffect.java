package com.sonyericsson.album.ui.banner.drawable.effect;

/**
 * Alpha is 1 at scroll position 0 and reaches 0 once the banner has scrolled 0.5 of the
 * distance to the top.
 */
public class FadeScrollTextEffect extends FadeScrollEffect {

    public static final String NAME = FadeScrollTextEffect.class.getSimpleName();

    private static final float FADE_ON_MOVE_FACTOR = 0.5f;

    /**
     * Constructor
     * @param toolbox EffectToolBox providing common resources down the line
     */
    public FadeScrollTextEffect(EffectToolBox toolbox) {
        super(NAME, toolbox);
    }

    @Override
    protected float getScrollBasedAlpha() {
        return getScrollbasedTextAlpha(mToolBox);
    }


    /**
     * Fade-in-scroll/Fade-out-scroll common method to get alpha.
     *
     * @param toolBox The EffectToolbox.
     * @return The resulting alpha.
     */
    public static float getScrollbasedTextAlpha(EffectToolBox toolBox) {
        final EffectUtil effectUtil = toolBox.getEffectUtil();
        // For example, getTopToGrid() of 400 gives a fade distance of 200.
        final float distanceToTop = effectUtil.getTopToGrid() * FADE_ON_MOVE_FACTOR;

        // The result is not clamped: with distance 200, scroll 50 gives 0.75, scroll 200 gives 0,
        // and scroll 300 gives -0.5.
        final float alpha = 1f - (toolBox.getScrollPosition() / distanceToTop);
        return alpha;
    }
}
