package com.sonyericsson.album.ui;

import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.shaders.ShaderMapping;
import com.sonyericsson.scenic.util.CustomUniform;

/** Background node of the scene. */
public class BackgroundItem {

    /** Name of the background node. */
    public static final String BACKGROUND_NODE_NAME = "Background";

    /**
     * Transparency changes of 0.01 or less are ignored. For example, going from 1.0 to 0.995
     * leaves the uniform untouched.
     */
    private static final float DELTA_THRESHOLD = 0.01f;

    private static final float DEFAULT_BACKGROUND_ALPHA = 0.0f;

    private final DefaultStuff mDefaultStuff;

    private final GeometryNode mBackgroundNode;

    private final Transform mBackgroundNodeTransform;

    private Material mBackgroundMaterial;

    /**
     * Uniform slot registered once per class for the shader's "u_Value" vector, holding r, g, b
     * and alpha.
     */
    private static final int u_Value_id = ShaderMapping.addCustomMapping("u_Value");

    private boolean mBackgroundIsColorized = false;

    private float mBackgroundTransparency = 1f;

    /**
     * Initializes background item.
     * @param defaultStuff the default stuff.
     */
    public BackgroundItem(DefaultStuff defaultStuff) {
        mDefaultStuff = defaultStuff;
        mBackgroundMaterial = mDefaultStuff.getMaterialResources().getOnepixelWhiteMaterial();
        mBackgroundNode = new GeometryNode(mDefaultStuff.mBackgroundMesh, mBackgroundMaterial);
        mBackgroundNode.setName(BACKGROUND_NODE_NAME);
        // Starts as white with alpha 0, so the background is invisible until it is colorized.
        mBackgroundNode.getCustomUniform(u_Value_id).setVector4(1, 1, 1, DEFAULT_BACKGROUND_ALPHA);
        mBackgroundNodeTransform = mBackgroundNode.getTransform();
    }

    /**
     * Reset the background.
     * @param animate passed on to {@link #updateBackgroundColor(boolean)}.
     */
    public void reset(boolean animate) {
        mBackgroundMaterial = mDefaultStuff.getMaterialResources().getOnepixelWhiteMaterial();
        // Fading back in already rewrites the color through updateBackgroundColor(), so only one
        // branch runs.
        if (mBackgroundTransparency < 1) {
            // If we were faded out we should now fade in again.
            mBackgroundTransparency = 1;
            updateBackgroundColor(animate);
        } else if (mBackgroundIsColorized) {
            // Reset color
            updateBackgroundColor(animate);
        }
    }

    /** Returns the background node. */
    public GeometryNode getBackgroundNode() {
        return mBackgroundNode;
    }

    /** Returns the transform for the background. */
    public Transform getBackgroundNodeTransform() {
        return mBackgroundNodeTransform;
    }

    /**
     * Set the transparency of the background.
     * @param animate passed on to {@link #updateBackgroundColor(boolean)}
     * @param alpha Alpha level [0..1].
     */
    public void setBackgroundTransparency(boolean animate, float alpha) {
        if (Math.abs(mBackgroundTransparency - alpha) > DELTA_THRESHOLD) {
            mBackgroundTransparency = alpha;
            updateBackgroundColor(animate);
        }
    }

    /**
     * Updates the background color.
     * <p>If animate is true, the selected color is used; otherwise the background is cleared.
     * @param animate true to colorize the background with the selected color
     */
    public void updateBackgroundColor(boolean animate) {
        final CustomUniform customUniform = mBackgroundNode.getCustomUniform(u_Value_id);
        if (animate) {
            mBackgroundIsColorized = true;
            // Alpha is scaled by the transparency. For example, a selected alpha of 0.8 with
            // transparency 0.5 gives 0.4.
            customUniform.setVector4(mDefaultStuff.mSelectedColor.x,
                    mDefaultStuff.mSelectedColor.y,
                    mDefaultStuff.mSelectedColor.z,
                    mDefaultStuff.mSelectedColor.w * mBackgroundTransparency);
        } else {
            // Math.min with 0 gives 0 for any non-negative transparency, so this always yields
            // fully transparent white.
            customUniform.setVector4(1, 1, 1, Math.min(mBackgroundTransparency, 0));
            mBackgroundIsColorized = false;
        }
    }

}
