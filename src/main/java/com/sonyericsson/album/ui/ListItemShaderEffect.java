/*
 * Applies a shader to a geometry node and feeds it flip, gradient and horizontal parallax values
 * through the node's custom uniforms. enable must come first: it stores the node, the item and the
 * screen-position uniform, and updateParallax does nothing until they are set. disable moves the
 * parallax back to zero, sets the gradient level to 1 and the size to 0, and drops the node and
 * item. Later updates are then ignored until enable is called again.
 */
package com.sonyericsson.album.ui;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateInterpolator;

import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.shaders.ShaderMapping;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.util.CustomUniform;

public class ListItemShaderEffect implements ShaderEffect {

    /**
     * Uniform ids are registered once, when the class loads. enable and disable use them to look
     * up each node's uniforms.
     */
    private static final int sFlipId = ShaderMapping.addCustomMapping("u_FlipFloat");
    private static final int sGradientLevelId = ShaderMapping.addCustomMapping("u_GradientLevel");
    private static final int sGradientSizeId = ShaderMapping.addCustomMapping("u_GradientSize");
    private static final int sPositionOnScreen = ShaderMapping
            .addCustomMapping("u_PositionOnScreen");

    private static final int NO_GRADIENT_COLOR = 1;
    private static final int NO_GRADIENT_SIZE = 0;

    /**
     * The eased position is divided by this, so a larger value gives a smaller parallax shift.
     */
    private static final float ANTIMOVE_FACTOR = 4;
    private static final TimeInterpolator mEaseInterpolator = new AccelerateInterpolator(0.8f);
    private final float mFlipFloat;
    private final float mGradientLevel;
    private final float mGradientSize;
    private final ShaderProgram mShader;

    private ParallaxItem mItem;
    private GeometryNode mNode;
    private CustomUniform mScreenPositionUniform;

    public ListItemShaderEffect(float gradientLevel, float gradientSize, ShaderProgram shader,
            boolean flip) {
        // The shader receives the flip flag as a float, either 1 or 0.
        mFlipFloat = flip ? 1 : 0;
        mGradientLevel = gradientLevel;
        mGradientSize = gradientSize;
        mShader = shader;
    }

    @Override
    public void enable(GeometryNode node, Material material, ParallaxItem item) {
        mItem = item;
        mNode = node;
        material.setShader(mShader);
        node.getCustomUniform(sFlipId).setFloat(mFlipFloat);
        node.getCustomUniform(sGradientLevelId).setFloat(mGradientLevel);
        node.getCustomUniform(sGradientSizeId).setFloat(mGradientSize);
        mScreenPositionUniform = node.getCustomUniform(sPositionOnScreen);
    }

    @Override
    public void disable() {
        if (mScreenPositionUniform != null && mItem != null) {
            // An input of 0 eases to 0, so the item is left with no parallax offset before it is
            // released.
            updateParallax(0);
        }
        if (mNode != null) {
            mNode.getCustomUniform(sGradientLevelId).setFloat(NO_GRADIENT_COLOR);
            mNode.getCustomUniform(sGradientSizeId).setFloat(NO_GRADIENT_SIZE);
        }
        mItem = null;
        mNode = null;
        mScreenPositionUniform = null;
    }

    /**
     * Example: 0.5 eases to 0.5^1.6, about 0.33, then divided by 4 gives 0.0825. With an aspect
     * ratio of 1.5 that becomes about 0.124, which is then clamped.
     */
    public void updateParallax(float screenPositionLeft) {
        if (mScreenPositionUniform != null && mItem != null) {
            // Negative positions are treated as 0, which yields no offset.
            screenPositionLeft = Math.max(0, screenPositionLeft);
            float parallaxValue = mEaseInterpolator.getInterpolation(screenPositionLeft)
                    / ANTIMOVE_FACTOR
                    * mItem.getAspectRatio();
            // Keeps the value between 0 and the item's parallax limit.
            parallaxValue = Math.max(0, Math.min(mItem.getParallaxLimit(), parallaxValue));
            mScreenPositionUniform.setFloat(parallaxValue);
        }
    }
}
