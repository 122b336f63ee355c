/*
 * Binds a texture from its source to the SIMPLE shader under the sampler name s_Texture0, and
 * supports only alpha. Color tint and partial fade calls are accepted and ignored. Every texture
 * callback notifies the listener, even when the ref is null. release gives back the source, the
 * texture reference and the material.
 */
package com.sonyericsson.album.ui.banner.drawable.material;

import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.ShaderResources;
import com.sonyericsson.album.ui.banner.texturesource.UiTextureSource;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;

/**
 * UiMaterial using the simple shader.
 */
public class UiSimpleMaterial extends UiMaterial implements UiTextureSource.Listener {

    private final ShaderProgram mShaderProgram;
    private final UiTextureSource mSource;
    private UiMaterial.Listener mListener;
    /**
     * Reference to the bound texture, replaced on each delivery and dropped in release.
     */
    private TextureRef mTexture;

    public UiSimpleMaterial(DefaultStuff ds, UiTextureSource source) {
        mSource = source;
        mShaderProgram = ds.getShaderResources().get(ShaderResources.ShaderId.SIMPLE);
        // The base-class material is kept and only given the shader, unlike the controller-built
        // materials.
        mMaterial.setShader(mShaderProgram);
    }

    @Override
    public void load(UiMaterial.Listener listener) {
        mSource.load(this);
        mListener = listener;
    }

    @Override
    public void onTexture(UiTextureSource source, TextureRef textureRef) {
        mTexture = Ref.assign(mTexture, textureRef);
        // A null ref keeps the previous size and binding, but the listener below is still
        // notified.
        if (textureRef != null) {
            Texture texture = textureRef.get();
            mWidth = texture.getWidth();
            mHeight = texture.getHeight();
            // Removing before adding keeps exactly one texture under s_Texture0 when a new texture
            // replaces an old one.
            mMaterial.removeTexture("s_Texture0");
            mMaterial.addTexture("s_Texture0", texture);
        }
        mListener.onMaterialLoaded(this);
    }

    @Override
    public void setColorTint(float r, float g, float b, float a) {
        // No color tint
    }

    @Override
    public void setAlpha(float alpha) {
        // The same alpha goes into all four components of u_Value. It is not stored, so getAlpha
        // keeps returning 1.
        mMaterial.getCustomUniform(DefaultStuff.u_Value_id).setVector4(alpha, alpha, alpha, alpha);
    }

    @Override
    public float getAlpha() {
        // Alpha is not tracked
        return 1.0F;
    }

    @Override
    public void setPartialFade(float start, float end) {
        // No partial fade
    }

    @Override
    public void setPartialFadeEnabled(boolean fadeEnabled) {
        // No partial fade
    }

    @Override
    public void setPartialFadeAmount(float fadeAmount) {
        // No partial fade
    }

    @Override
    public ShaderProgram getShaderProgram() {
        return mShaderProgram;
    }

    @Override
    public void cancelRequests() {
        mSource.cancel();
    }

    @Override
    public void release() {
        mSource.release();
        // The texture reference is dropped before the sampler is unbound and the material itself
        // is released.
        mTexture = Ref.decRef(mTexture);
        mMaterial.removeTexture("s_Texture0");
        mMaterial.release();
    }

}
