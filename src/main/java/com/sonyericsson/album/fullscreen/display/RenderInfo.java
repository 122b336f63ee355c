package com.sonyericsson.album.fullscreen.display;

import com.sonyericsson.album.fullscreen.image.ControlledMaterial;
import com.sonyericsson.album.ui.ShaderResources;
import com.sonyericsson.scenic.math.Matrix4;

import java.nio.ByteBuffer;

/**
 * RenderInfo.
 * Used to store one Renderable specific info that then can be rendered.
 * Optionally RenderInfo can store extra information in the mOptionalRendererInfo object,
 * which is up to each specific renderer to read.
 */
class RenderInfo {
    /**
     * Per-renderable snapshot of mesh layout, textures, matrix and material, filled before drawing
     * and cleared by reset for reuse.
     */
    public int mMeshType;
    public int mTexId0;
    public int mTexId1;
    public int mViewportWidth;
    public int mViewportHeight;
    public Matrix4 mMvpMat;
    public ShaderResources.ShaderId mShaderId;
    public int mPosSize;
    public int mTexSize;
    public int mStride;
    public int mPosOffset;
    public int mTexOffset;
    public ByteBuffer mBuffer;
    public ByteBuffer mIndices;

    public int mNumIndices;
    public ControlledMaterial.MaterialValues mValues;
    public OptionalRenderInfo mOptionalRendererInfo;

    /**
     * Creates a RenderInfo where nothing has been set yet.
     * mTexId0 = -1;
     * mTexId1 = -1;
     * mMvpMat = identity;
     */
    public RenderInfo() {
        // -1 marks a texture id that has not been set.
        mTexId0 = -1;
        mTexId1 = -1;
        mMvpMat = new Matrix4();
    }

    /**
     * Resets this RenderInfo to be able to be reused.
     * Similar to the construction of this object, see constructor.
     * mTexId0 = -1;
     * mTexId1 = -1;
     * mMvpMat = identity;
     * mShaderId = null;
     */
    public void reset() {
        mTexId0 = -1;
        mTexId1 = -1;
        // Resets the existing matrix in place instead of allocating a new one.
        mMvpMat.setIdentity();
        mShaderId = null;
        mMeshType = 0;
        mNumIndices = 0;
        mPosSize = 0;
        mTexSize = 0;
        mStride = 0;
        mPosOffset = 0;
        mTexOffset = 0;
        mBuffer = null;
        mIndices = null;
        // Optional info is zeroed and then detached, so each use must assign its own again.
        // mValues, mViewportWidth and mViewportHeight are left unchanged, so whoever fills this
        // object must set them.
        if (mOptionalRendererInfo != null) {
            mOptionalRendererInfo.reset();
            mOptionalRendererInfo = null;
        }
    }
}
