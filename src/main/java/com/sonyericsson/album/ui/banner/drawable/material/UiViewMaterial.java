/*
 * Shows a texture from an external source with the VIEW shader; the constructor rejects any source
 * that is not external with IllegalArgumentException. The material is built through a
 * MaterialController, starts fully opaque, and gets an identity texture matrix uploaded to
 * u_texMat. Each delivered texture updates the size, binding and texture matrix, then notifies the
 * listener. Color tint and partial fade are ignored.
 */
package com.sonyericsson.album.ui.banner.drawable.material;

import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.ShaderResources;
import com.sonyericsson.album.ui.banner.texturesource.UiTextureSource;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.texture.Texture;

/**
 * This class creates a material which handles a view texture from an external texture source.
 */
public class UiViewMaterial extends UiMaterial implements UiTextureSource.Listener {
    private final UiTextureSource mSource;
    private final ShaderProgram mViewShaderProgram;
    /**
     * Filled from each delivered ref and uploaded to u_texMat; identity until the first texture
     * arrives.
     */
    private final Matrix4 mTexMatrix = new Matrix4().setIdentity();
    private final MaterialController mMaterialController;
    private UiMaterial.Listener mListener;
    private TextureRef mTexture;
    /**
     * Stored for getAlpha because the controller only receives the value.
     */
    private float mAlpha;

    /**
     * Constructor.
     *
     * @param stuff the default stuff.
     * @param source the texture source.
     */
    public UiViewMaterial(DefaultStuff stuff, UiTextureSource source) {
        mSource = source;
        if (!source.isExternal()) {
            // The VIEW shader is only used with external textures, so construction fails early for
            // any other source.
            throw new IllegalArgumentException("Requires external texture source.");
        }

        mViewShaderProgram = stuff.getShaderResources().get(ShaderResources.ShaderId.VIEW);
        mMaterialController = new MaterialController(mViewShaderProgram);
        mMaterial = mMaterialController.createMaterial();

        setAlpha(1.0f);

        // Uploads the identity matrix so u_texMat holds a defined value before any texture is
        // delivered.
        updateTextureMatrix();
    }

    @Override
    public void load(UiMaterial.Listener listener) {
        mListener = listener;
        mSource.load(this);
    }

    @Override
    public void onTexture(UiTextureSource source, TextureRef textureRef) {
        mTexture = Ref.assign(mTexture, textureRef);

        Material material = get();
        // Requires a non-null ref that holds a texture; a null at either level throws here.
        Texture texture = textureRef.get();
        mWidth = texture.getWidth();
        mHeight = texture.getHeight();
        mMaterialController.setTexture(material, texture);

        // The ref writes its matrix into mTexMatrix, which must be uploaded again because the
        // uniform holds only the value set last.
        textureRef.getTextureMatrix(mTexMatrix);
        updateTextureMatrix();

        mListener.onMaterialLoaded(this);
    }

    @Override
    public void setColorTint(float r, float g, float b, float a) {
        // Not supported, do nothing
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
    public void setPartialFade(float start, float end) {
        // Partial fade is not used for view materials, do nothing
    }

    @Override
    public void setPartialFadeEnabled(boolean fadeEnabled) {
        // Partial fade is not used for view materials, do nothing
    }

    @Override
    public void setPartialFadeAmount(float fadeAmount) {
        // Partial fade is not used for view materials, do nothing
    }

    @Override
    public ShaderProgram getShaderProgram() {
        return  mViewShaderProgram;
    }

    @Override
    public void cancelRequests() {
        mSource.cancel();
    }

    @Override
    public void release() {
        // Unbinds the texture from the material before giving back the reference.
        mMaterialController.removeTexture(mMaterial);
        mTexture = Ref.decRef(mTexture);
    }

    private void updateTextureMatrix() {
        mMaterial.getCustomUniform("u_texMat").setMatrix4(mTexMatrix);
    }
}
