package com.sonyericsson.album.ui.shadereffect.ripple.animation;

import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.animation.uniform.Vec4UniformAnim;
import com.sonyericsson.scenic.math.Vector4;
import com.sonyericsson.scenic.shaders.ShaderMapping;

/**
 * Animates the grey tone when touched.
 */
public class GreyToneAnimation extends Vec4UniformAnim {
    /**
     * Both the fade-in and the fade-out instances on an item write this same uniform, so
     * RippleAnimation starts the fade-out only after the fade-in has finished.
     */
    private static final int sGreyToneMapping = ShaderMapping.addCustomMapping("u_GreyColor");

    /**
     * Constructs a new GreyToneAnimation instance with a start and an end value.
     *
     * @param uiItem The target item for the grey tone animation.
     * @param duration The animation duration in seconds.
     * @param startColor The color to start the animation at.
     * @param endColor The color to end the animation at.
     */
    public GreyToneAnimation(final UiItem uiItem, final float duration,
            final Vector4 startColor, final Vector4 endColor) {
        // The item must have an effect geometry. The uniform is looked up on it once, here.
        super(uiItem.getEffectGeometry().getCustomUniform(sGreyToneMapping),
                duration, startColor, endColor);
    }
}
