/*
 * Wraps a texture source into a shader material that supports alpha, partial fade and color tint.
 * The constructor picks the BANNER or BANNER_EXTERNAL shader from the source's external flag,
 * builds the material through a MaterialController and writes default uniform values. load binds
 * the preview first when it holds a texture and notifies the listener, then asks the source to
 * load. Each texture the source delivers with content rebinds the material and notifies the
 * listener again, so one load can notify twice. release drops the source plus the preview and
 * full-size references.
 */
package com.sonyericsson.album.ui.banner.drawable.material;

import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.ShaderResources;
import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.album.ui.banner.texturesource.UiTextureSource;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;

/**
 * Material used to fade the banner in/out.
 */
public class UiBannerMaterial extends UiMaterial implements UiTextureSource.Listener {
    /**
     * Custom uniform names in the banner shader; u_fadeAmount is shared by setPartialFadeEnabled
     * and setPartialFadeAmount.
     */
    private static final String UNIFORM_FADESTART = "u_fadeStart";
    private static final String UNIFORM_FADEEND = "u_fadeEnd";
    private static final String UNIFORM_FADEAMOUNT = "u_fadeAmount";

    private final UiTextureSource mSource;
    /**
     * Scratch matrix reused for every bound texture and filled from its ref before upload; starts
     * as identity.
     */
    private final Matrix4 mTextureMatrix = new Matrix4().setIdentity();

    private final ShaderProgram mShaderProgram;
    private UiMaterial.Listener mListener;
    private TextureRef mTextureRef;
    private TextureRef mPreview;
    /**
     * Kept here because the controller only receives the value; getAlpha answers from this field.
     */
    private float mAlpha;
    private final MaterialController mMaterialController;

    public UiBannerMaterial(DefaultStuff defaultStuff, UiTextureSource source,
            TextureRef preview) {
        mSource = source;
        // The preview gets its own reference, which release gives back.
        mPreview = Ref.incRef(preview);

        // External sources need the BANNER_EXTERNAL shader variant; everything else uses BANNER.
        if (!source.isExternal()) {
            mShaderProgram =
                    defaultStuff.getShaderResources().get(ShaderResources.ShaderId.BANNER);
        } else {
            mShaderProgram =
                    defaultStuff.getShaderResources().get(ShaderResources.ShaderId.BANNER_EXTERNAL);
        }
        mMaterialController = new MaterialController(mShaderProgram);
        // Replaces the base-class material with one built for the chosen shader; every setter
        // below writes into this instance.
        mMaterial = mMaterialController.createMaterial();

        // Defaults are fully opaque, a fade range of 0 to 1 that stays inactive because the fade
        // amount is 0, and an all-zero tint.
        setAlpha(1.0f);
        setPartialFade(0.0f, 1.0f);
        setPartialFadeEnabled(false);
        setColorTint(0, 0, 0, 0);
    }

    @Override
    public FlowControl getFlowControl() {
        return mSource.getFlowControl();
    }

    @Override
    public void load(UiMaterial.Listener listener) {
        mListener = listener;
        // The preview is bound and reported at once, so the banner can draw before the full
        // texture arrives.
        if (mPreview != null && mPreview.get() != null) {
            set(mPreview);
            mListener.onMaterialLoaded(this);
        }
        mSource.load(this);
    }

    @Override
    public void onTexture(UiTextureSource source, TextureRef textureRef) {
        // The held full-size reference is replaced first; only a ref that holds a texture rebinds
        // the material and notifies.
        mTextureRef = Ref.assign(mTextureRef, textureRef);
        if (textureRef != null && textureRef.get() != null) {
            set(textureRef);
            mListener.onMaterialLoaded(this);
        }
    }

    @Override
    public TextureRef getSharedTexture() {
        // Prefers the full texture and falls back to the preview. The caller gets an extra
        // reference that it must release.
        TextureRef ref = (mTextureRef != null) ? mTextureRef : mPreview;
        Ref.incRef(ref);
        return ref;
    }

    @Override
    public void setAlpha(float alpha) {
        mAlpha = alpha;
        mMaterialController.setAlpha(mMaterial, alpha);
    }

    @Override
    public float getAlpha() {
        return mAlpha;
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
        mPreview = Ref.decRef(mPreview);
        mTextureRef = Ref.decRef(mTextureRef);
    }

    @Override
    public void setPartialFade(float start, float end) {
        get().getCustomUniform(UNIFORM_FADESTART).setFloat(start);
        get().getCustomUniform(UNIFORM_FADEEND).setFloat(end);
    }

    /**
     * Writes 1 or 0 into the same uniform as setPartialFadeAmount, so whichever of the two is
     * called last decides the value.
     */
    @Override
    public void setPartialFadeEnabled(boolean fadeEnabled) {
        get().getCustomUniform(UNIFORM_FADEAMOUNT).setFloat(fadeEnabled ? 1.0f : 0.0f);
    }

    @Override
    public void setPartialFadeAmount(float fadeAmount) {
        get().getCustomUniform(UNIFORM_FADEAMOUNT).setFloat(fadeAmount);
    }

    @Override
    public void setColorTint(float r, float g, float b, float a) {
        mMaterialController.getColorTintUniform(mMaterial).setVector4(r, g, b, a);
    }

    /**
     * Callers ensure textureRef.get() is non-null. The size is copied for getWidth and getHeight,
     * then the texture and its texture matrix are bound.
     */
    private void set(TextureRef textureRef) {
        Texture texture = textureRef.get();
        Material material = get();
        mWidth = texture.getWidth();
        mHeight = texture.getHeight();
        mMaterialController.setTexture(material, texture);
        textureRef.getTextureMatrix(mTextureMatrix);
        mMaterialController.setTextureMatrix(material, mTextureMatrix);
    }

}
