/*
 * Draws a gradient over a UiItem through three shader uniforms: a flip flag set by the RTL choice,
 * a gradient level and a gradient size. The values are kept in fields until enable puts the
 * container's shader on the item's effect material and writes them to the effect geometry's
 * uniforms. disable then overwrites level and size on that same node to switch the gradient off.
 */
package com.sonyericsson.album.ui.shadereffect.gradient;

import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.shadereffect.ContainerEffect;
import com.sonyericsson.album.ui.shadereffect.ShaderEffect;
import com.sonyericsson.album.ui.shadereffect.ShaderEffectId;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.shaders.ShaderMapping;
import com.sonyericsson.scenic.shaders.ShaderProgram;

/**
 * Generic gradient effect class.
 */
public class GradientEffect extends ContainerEffect<UiItem> {

    private static final float GRADIENT_SIZE = 0.5f;
    private static final int NO_GRADIENT_SIZE = 0;
    private static final int NO_GRADIENT_COLOR = 1;
    private static final float GRADIENT_LEVEL = 0.4f;
    /**
     * Each uniform name is registered once when the class loads, and the returned id is what
     * getCustomUniform takes in enable and disable.
     */
    private static final int sFlipId = ShaderMapping.addCustomMapping("u_FlipFloat");
    private float mFlipFloat;
    private float mGradientLevel;
    private float mGradientSize;
    private static final int sGradientSizeId = ShaderMapping.addCustomMapping("u_GradientSize");
    private static final int sGradientLevelId = ShaderMapping.addCustomMapping("u_GradientLevel");
    private boolean mIsRtl;
    private GeometryNode mNode;
    private ShaderProgram mShader;

    /**
     * Creates a gradient effect.
     *
     * @param isRtl Whether to start the gradient from the end or beginning.
     */
    public GradientEffect(boolean isRtl) {
        mIsRtl = isRtl;
        // 1 starts the gradient from the end, 0 from the beginning.
        mFlipFloat = isRtl ? 1f : 0f;
        mGradientLevel = GRADIENT_LEVEL;
        mGradientSize = GRADIENT_SIZE;
    }

    /**
     * Creates a clone of a gradient effect.
     * @param effect The effect to clone.
     */
    public GradientEffect(GradientEffect effect) {
        mIsRtl = effect.mIsRtl;
        // Only the direction is carried over, with flip rebuilt from it, and level and size go
        // back to the defaults rather than the source's values.
        mFlipFloat = effect.mIsRtl ? 1f : 0;
        mGradientLevel = GRADIENT_LEVEL;
        mGradientSize = GRADIENT_SIZE;
    }

    @Override
    public void refresh(ShaderEffect effect) {
        // The id check guards the cast below, and copied values reach the shader only on the next
        // enable.
        if (effect.getId().equals(getId())) {
            GradientEffect gradientEffect = (GradientEffect) effect;
            mIsRtl = gradientEffect.mIsRtl;
            mFlipFloat = gradientEffect.mFlipFloat;
            mGradientLevel = gradientEffect.mGradientLevel;
            mGradientSize = gradientEffect.mGradientSize;
        }
    }

    @Override
    public ShaderEffectId getId() {
        return ShaderEffectId.GRADIENT;
    }

    @Override
    protected void setShaderProgram(ShaderProgram shader) {
        mShader = shader;
    }

    @Override
    protected ShaderProgram getShaderProgram() {
        return mShader;
    }

    @Override
    protected void enable(UiItem item) {
        Material material = item.getEffectMaterial();
        if (material != null) {
            material.setShader(mShader);
        }
        // The node is kept so disable writes to the same uniforms; the item must supply effect
        // geometry, while a missing material is just skipped.
        mNode = item.getEffectGeometry();
        mNode.getCustomUniform(sFlipId).setFloat(mFlipFloat);
        mNode.getCustomUniform(sGradientLevelId).setFloat(mGradientLevel);
        mNode.getCustomUniform(sGradientSizeId).setFloat(mGradientSize);
    }

    @Override
    protected void disable() {
        if (mNode != null) {
            // Does nothing before the first enable; level 1 with size 0 turns the gradient off,
            // and the flip value stays as it was.
            mNode.getCustomUniform(sGradientLevelId).setFloat(NO_GRADIENT_COLOR);
            mNode.getCustomUniform(sGradientSizeId).setFloat(NO_GRADIENT_SIZE);
        }
    }
}
