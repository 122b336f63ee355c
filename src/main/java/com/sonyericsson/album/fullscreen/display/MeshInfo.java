package com.sonyericsson.album.fullscreen.display;

import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.math.AABB;

import java.nio.ByteBuffer;

/**
 * This class represents a Mesh without specific information from subtype Mesh.
 * <p>See {@link Mesh}</p>
 */
class MeshInfo {
    /**
     * These names must match the lookups in ShaderInfo.init, so the entry read from the mesh lines
     * up with the shader location.
     */
    static final String UNIFORM_MVPMATRIX = "u_MVPMatrix";
    static final String ATTRIBUTE_POSITION = "a_Position";
    static final String ATTRIBUTE_TEXCOORD = "a_TexCoord0";

    public int mPosSize;
    public int mTexSize;
    public int mStride;
    public int mPosOffset;
    public int mTexOffset;

    ByteBuffer mBuffer;
    ByteBuffer mIndices;
    int mMeshType;
    int mNumIndices;
    AABB mAABB = new AABB();

    void setup(Mesh mesh, AABB aabb) {
        // The box is copied into this object's own AABB, so later changes to the caller's aabb do
        // not reach it.
        mAABB.set(aabb);
        mMeshType = mesh.getMeshType();
        mPosSize = mesh.getEntrySize(ATTRIBUTE_POSITION);
        mTexSize = mesh.getEntrySize(ATTRIBUTE_TEXCOORD);
        mStride = mesh.getStride();
        mPosOffset = mesh.getEntryOffset(ATTRIBUTE_POSITION);
        mTexOffset = mesh.getEntryOffset(ATTRIBUTE_TEXCOORD);
        mNumIndices = mesh.getNumIndices();
        mBuffer = mesh.getVertexData().getBuffer();
        mIndices = mesh.getIndices().getBuffer();
    }

    /**
     * Override this method to return an optional renderInfo.
     * This enables a subtype, eg ImageMeshInfo, to provide additional
     * information
     *
     * @return an optional info
     */
    OptionalRenderInfo getOptionalRenderInfo() {
        // Null means no extra attributes. ImageShaderInfo.bindAttributes then binds nothing.
        return null;
    }
}
