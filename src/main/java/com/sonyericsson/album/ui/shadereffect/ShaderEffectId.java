package com.sonyericsson.album.ui.shadereffect;

/**
 * Enum holding unique shader effect ids.
 */
public enum ShaderEffectId {
    /**
     * Parallax effect id.
     */
    PARALLAX,
    /**
     * Touch ripple effect id.
     */
    TOUCH,
    /**
     * Gradient effect id.
     */
    GRADIENT
}
