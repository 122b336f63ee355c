package com.sonyericsson.album.ui.banner.drawable.effect;

/**
 * Parallax effect for text layers.
 */
public class ParallaxTextEffect extends ParallaxEffect {

    private static final String NAME = ParallaxTextEffect.class.getSimpleName();

    /**
     * @param offset offset.
     * @param toolbox toolbox.
     */
    public ParallaxTextEffect(float offset, EffectToolBox toolbox) {
        // Differs only by name, so getEffect can tell it apart from a plain ParallaxEffect.
        super(NAME, offset, toolbox);
    }

}
