package com.sonyericsson.album.ui.shadereffect;

import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.scenic.shaders.ShaderProgram;

/**
 * Base class for effects held by a {@link ShaderEffectContainer}.
 *
 * @param <T> The type of item the effect is applied to.
 */
public abstract class ContainerEffect<T extends UiItem> implements ShaderEffect {

    /**
     * The container replaces this with its shared program on add and hands back the earlier one on
     * remove.
     */
    protected abstract void setShaderProgram(ShaderProgram mShader);

    protected abstract void enable(T item);

    protected abstract void disable();

    protected abstract ShaderProgram getShaderProgram();

    /**
     * These empty defaults let a subclass ignore the inputs it does not use.
     */
    @Override
    public void updateParallax(float progress) {
        // Do nothing by default
    }

    @Override
    public void updateRipple(float progress) {
        // Do nothing by default
    }

    @Override
    public void genericUpdate(float progress) {
        // Do nothing by default
    }
}
