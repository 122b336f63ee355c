package com.sonyericsson.album.ui.shadereffect;

/**
 * An effect that is driven by shader inputs.
 */
public interface ShaderEffect extends ShaderEffectInputs {

    /**
     * @return The id of this effect.
     */
    ShaderEffectId getId();

    /**
     * Refreshes the state of this effect from another effect.
     * @param effect The effect to read the state from.
     */
    void refresh(ShaderEffect effect);
}
