package com.sonyericsson.album.ui.banner.drawable.material;

import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.shaders.ShaderProgram;

/**
 * Base class for UiDrawable materials. To get UiMaterial you have to call its load method. The idea
 * is that the UiMaterial returned immediately is not fully loaded. When it has been fully loaded it
 * will send callback in which you can retrieve the UiMaterial.
 */
public abstract class UiMaterial {
    /**
     * Listener class for materials that load/decode textures asynchronously.
     */
    public interface Listener {
        /**
         * Called when a material has been loaded.
         */
        void onMaterialLoaded(UiMaterial uiMaterial);
    }

    /**
     * Subclasses may replace this in their constructor; get() returns whatever material is
     * current.
     */
    protected Material mMaterial;
    /**
     * Width and height stay 0 until a subclass copies a texture's size in.
     */
    protected int mWidth;
    protected int mHeight;

    /**
     * Constructor.
     */
    public UiMaterial() {
        // The default material has no shader. Subclasses either set a shader on it or replace it
        // with their own.
        mMaterial = new Material();
    }

    /**
     * Get the material for drawing.
     *
     * @return the material.
     */
    public Material get() {
        return mMaterial;
    }

    /**
     * Load the material.
     *
     * @param listener called when the material has been loaded.
     */
    public abstract void load(Listener listener);

    /**
     * Release the material. Can't be used again.
     */
    public abstract void release();

    /**
     * Must be defined by UiMaterials for fading support.
     *
     * @param fadeStart where the fade transition starts.
     * @param fadeEnd where the fade transition ends.
     */
    public abstract void setPartialFade(float fadeStart, float fadeEnd);

    /**
     * Enables or disables the partial fade.
     *
     * @param fadeEnabled flag if the partial fade is enabled.
     */
    public abstract void setPartialFadeEnabled(boolean fadeEnabled);

    /**
     * Sets the amount of the partial fade.
     *
     * @param fadeAmount the fade amount.
     */
    public abstract void setPartialFadeAmount(float fadeAmount);

    /**
     * Must be defined by UiMaterials for tinting support.
     *
     * @param r to multiply with red color component.
     * @param g to multiply with green color component.
     * @param b to multiply with blue color component.
     * @param a the fourth tint component.
     */
    public abstract void setColorTint(float r, float g, float b, float a);

    /**
     * Set how visible the material should be.
     *
     * @param alpha should be in range 0 - 1.
     */
    public abstract void setAlpha(float alpha);

    /**
     * Get how visible the material should be.
     *
     * @return alpha, should be in range 0 - 1.
     */
    public abstract float getAlpha();

    /**
     * Get the shader program of the material.
     *
     * @return the shader program.
     */
    public abstract ShaderProgram getShaderProgram();

    /**
     * Cancels all pending texture requests.
     */
    public abstract void cancelRequests();

    /**
     * Get the width of the material or 0 if it has not been set yet.
     *
     * @return the width of the material.
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Get the height of the material or 0 if it has not been set yet.
     *
     * @return the height of the material.
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Get the textureRef shared by the TextureSource if any.
     *
     * @return the textureRef, or null if none is shared.
     */
    public TextureRef getSharedTexture() {
        // Default: no shared texture. An override that returns one hands the caller a reference
        // that the caller must drop.
        return null;
    }

    /**
     * Get the flow control.
     *
     * @return the flow control or null if there is none.
     */
    public FlowControl getFlowControl() {
        // Default: no flow control, so the material offers no start or stop.
        return null;
    }

}
