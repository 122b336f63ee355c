/*
 * Turns a parallax angle difference into a clamped offset written to the u_PositionOnScreen
 * uniform of an item's effect geometry. enable caches the item, node and uniform and writes the
 * stored distance. updateParallax acts only while those are set, and disable first drives the
 * distance to zero and then drops the references, so a later clone or refresh copies zero.
 */
package com.sonyericsson.album.ui.shadereffect.parallax;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateInterpolator;

import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.ui.shadereffect.ContainerEffect;
import com.sonyericsson.album.ui.shadereffect.ShaderEffect;
import com.sonyericsson.album.ui.shadereffect.ShaderEffectId;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.shaders.ShaderMapping;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.util.CustomUniform;

/**
 * Handles the parallax effect.
 */
public class ParallaxEffect extends ContainerEffect<UiItem> {

    private static final float ANTIMOVE_FACTOR = 4.0f;

    private static final int sPositionOnScreen = ShaderMapping.addCustomMapping("u_PositionOnScreen");
    /**
     * One interpolator is shared by every instance.
     */
    private static final TimeInterpolator mInterpolator = new AccelerateInterpolator(0.8f);

    private UiItem mItem;
    private GeometryNode mNode;
    private float mDistance;
    private ShaderProgram mShader;
    private CustomUniform mScreenPositionUniform;

    /**
     * This is a blank constructor.
     */
    public ParallaxEffect() {}

    /**
     * Creates a clone of the effect.
     * @param parallaxEffect The effect to clone.
     */
    public ParallaxEffect(ParallaxEffect parallaxEffect) {
        // Only the distance is copied; shader, item and uniform stay unset until the container
        // sets the program and calls enable.
        mDistance = parallaxEffect.mDistance;
    }

    @Override
    public void refresh(ShaderEffect effect) {
        if (effect.getId().equals(getId())) {
            ParallaxEffect parallaxEffect = (ParallaxEffect) effect;
            mDistance = parallaxEffect.mDistance;
        }
    }

    @Override
    public ShaderEffectId getId() {
        return ShaderEffectId.PARALLAX;
    }

    @Override
    public void setShaderProgram(ShaderProgram shader) {
        mShader = shader;
    }

    @Override
    public ShaderProgram getShaderProgram() {
        return mShader;
    }

    @Override
    public void updateParallax(float angleDiff) {
        if (mScreenPositionUniform != null && mItem != null) {
            // Example: angleDiff 1 interpolates to 1, divided by 4 gives 0.25, times aspect ratio
            // 2 gives 0.5, then a parallax limit of 0.3 clamps it to 0.3. A negative angleDiff
            // counts as 0.
            float ratio = mInterpolator.getInterpolation(Math.max(0.0f, angleDiff)) / ANTIMOVE_FACTOR
                    * mItem.getAspectRatio();
            mDistance = Math.max(0.0f, Math.min(mItem.getParallaxLimit(), ratio));
            mScreenPositionUniform.setFloat(mDistance);
        }
    }

    @Override
    protected void enable(UiItem item) {
        mItem = item;
        mNode = item.getEffectGeometry();
        Material material = item.getEffectMaterial();
        if (material != null) {
            material.setShader(mShader);
        }
        // The uniform is cached so updateParallax can write to it without a lookup.
        mScreenPositionUniform = mNode.getCustomUniform(sPositionOnScreen);
        mScreenPositionUniform.setFloat(mDistance);
    }

    @Override
    protected void disable() {
        // Input 0 interpolates to 0, so the uniform and mDistance are reset to 0 before the
        // references are cleared.
        updateParallax(0);
        mItem = null;
        mNode = null;
        mScreenPositionUniform = null;
    }

    /**
     * Ripple input has no effect on parallax.
     */
    @Override
    public void updateRipple(float value) {}
}
