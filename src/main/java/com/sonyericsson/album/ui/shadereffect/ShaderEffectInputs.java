package com.sonyericsson.album.ui.shadereffect;

/**
 * Input variables for shaders.
 */
public interface ShaderEffectInputs {

    /**
     * Update parallax effect input value.
     *
     * @param angleDiff Angle difference parallax value.
     */
    void updateParallax(float angleDiff);

    /**
     * Update ripple effect input value.
     *
     * @param value Ripple distance value.
     */
    void updateRipple(float value);

    /**
     * A generic update method that can be anything.
     *
     * @param value The value to update with.
     */
    void genericUpdate(float value);
}
