/*
 * Extends the base shader lookup with the locations of eight image attributes and two selection
 * uniforms, then binds them for a draw. init must run after shaderId is set; until then every
 * field stays -1, and GL also returns -1 for any name the program lacks. Attribute binding goes
 * through a reused OptionalAttributeBinder passed to the optional info's accept call.
 */
package com.sonyericsson.album.fullscreen.display;

import android.opengl.GLES20;

import com.sonyericsson.album.fullscreen.image.ControlledMaterial;

/**
 * Shader info for the image mesh attributes.
 * It extends {@link ShaderInfo} type.
 */
class ImageShaderInfo extends ShaderInfo {
    /**
     * One binder serves every draw; it is initialised and cleared around each use, so it keeps no
     * references between draws.
     */
    private final OptionalAttributeBinder mOptionalAttributeBinder = new OptionalAttributeBinder();

    int mPosA = -1;
    int mPosB = -1;
    int mPosC = -1;
    int mNormal = -1;
    int mTexA = -1;
    int mTexB = -1;
    int mTexC = -1;
    int mTSelect = -1;
    int mMeshSelect = -1;
    int mTexSelect = -1;

    @Override
    void init() {
        // Base locations are filled first, then the image-specific ones.
        super.init();
        mPosA = GLES20.glGetAttribLocation(shaderId, "a_PosA");
        mPosB = GLES20.glGetAttribLocation(shaderId, "a_PosB");
        mPosC = GLES20.glGetAttribLocation(shaderId, "a_PosC");
        mNormal = GLES20.glGetAttribLocation(shaderId, "a_Normal");
        mTexA = GLES20.glGetAttribLocation(shaderId, "a_TexA");
        mTexB = GLES20.glGetAttribLocation(shaderId, "a_TexB");
        mTexC = GLES20.glGetAttribLocation(shaderId, "a_TexC");
        mTSelect = GLES20.glGetAttribLocation(shaderId, "a_TSelect");
        mMeshSelect = GLES20.glGetUniformLocation(shaderId, "u_MeshSelect");
        mTexSelect = GLES20.glGetUniformLocation(shaderId, "u_TexSelect");
    }

    @Override
    void bindUniforms(RenderInfo renderInfo) {
        super.bindUniforms(renderInfo);
        final ControlledMaterial.MaterialValues values = renderInfo.mValues;
        // Both selection vectors come from the same MaterialValues the parent already read, after
        // the parent's uniforms are set.
        ExternalDisplayRenderUtil.setVector3(mMeshSelect, values.mMeshSelect);
        ExternalDisplayRenderUtil.setVector3(mTexSelect, values.mTexSelect);
    }

    @Override
    void bindAttributes(RenderInfo renderInfo) {
        // This override does not call super, so only attributes carried by an optional info are
        // bound here; with no optional info, nothing is bound.
        if (renderInfo.mOptionalRendererInfo != null) {
            mOptionalAttributeBinder.init(this, renderInfo);
            renderInfo.mOptionalRendererInfo.accept(mOptionalAttributeBinder);
            // Clearing straight after accept drops the binder's references to this shader and
            // render info until the next draw.
            mOptionalAttributeBinder.destroy();
        }
    }
}
