/*
 * Reads from a mesh the vertex-layout entry sizes and offsets of eight image attributes: three
 * position sets, a normal, three texture-coordinate sets and a selector. These come on top of the
 * base layout the parent records, and are handed out as a fresh render-info object. setup must run
 * before getOptionalRenderInfo, since that method only copies the fields, which are zero until
 * setup runs. A later setup call does not change infos already handed out, because each call
 * builds a new object.
 */
package com.sonyericsson.album.fullscreen.display;

import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.math.AABB;

/**
 * Mesh info that also carries the sizes and offsets of the image mesh attributes.
 * It extends {@link MeshInfo} type
 */
class ImageMeshInfo extends MeshInfo {
    public int mPosASize;
    public int mPosBSize;
    public int mPosCSize;
    public int mNormalSize;
    public int mTexASize;
    public int mTexBSize;
    public int mTexCSize;
    public int mTSelectSize;
    public int mPosAOffset;
    public int mPosBOffset;
    public int mPosCOffset;
    public int mNormalOffset;
    public int mTexAOffset;
    public int mTexBOffset;
    public int mTexCOffset;
    public int mTSelectOffset;

    @Override
    void setup(Mesh mesh, AABB aabb) {
        // The parent fills the shared base layout, stride, vertex and index buffers and bounds
        // first, so these image entries are read from the same mesh layout that recorded the
        // stride.
        super.setup(mesh, aabb);
        // These names must match the ones ImageShaderInfo looks up in the shader, because the
        // binder pairs each size with the location found under the same name.
        mPosASize = mesh.getEntrySize("a_PosA");
        mPosBSize = mesh.getEntrySize("a_PosB");
        mPosCSize = mesh.getEntrySize("a_PosC");
        mNormalSize = mesh.getEntrySize("a_Normal");
        mTexASize = mesh.getEntrySize("a_TexA");
        mTexBSize = mesh.getEntrySize("a_TexB");
        mTexCSize = mesh.getEntrySize("a_TexC");
        mTSelectSize = mesh.getEntrySize("a_TSelect");
        // Offsets are read separately from sizes; a size and offset with the same name describe
        // one attribute within each vertex.
        mPosAOffset = mesh.getEntryOffset("a_PosA");
        mPosBOffset = mesh.getEntryOffset("a_PosB");
        mPosCOffset = mesh.getEntryOffset("a_PosC");
        mNormalOffset = mesh.getEntryOffset("a_Normal");
        mTexAOffset = mesh.getEntryOffset("a_TexA");
        mTexBOffset = mesh.getEntryOffset("a_TexB");
        mTexCOffset = mesh.getEntryOffset("a_TexC");
        mTSelectOffset = mesh.getEntryOffset("a_TSelect");
    }

    @Override
    OptionalRenderInfo getOptionalRenderInfo() {
        // A new object is built on each call, so every caller gets its own snapshot of the current
        // sizes and offsets.
        OptionalImageMeshRenderInfo optionalImageMeshRenderInfo = new OptionalImageMeshRenderInfo();
        optionalImageMeshRenderInfo.mPosASize = mPosASize;
        optionalImageMeshRenderInfo.mPosBSize = mPosBSize;
        optionalImageMeshRenderInfo.mPosCSize = mPosCSize;
        optionalImageMeshRenderInfo.mNormalSize = mNormalSize;
        optionalImageMeshRenderInfo.mTexASize = mTexASize;
        optionalImageMeshRenderInfo.mTexBSize = mTexBSize;
        optionalImageMeshRenderInfo.mTexCSize = mTexCSize;
        optionalImageMeshRenderInfo.mTSelectSize = mTSelectSize;
        optionalImageMeshRenderInfo.mPosAOffset = mPosAOffset;
        optionalImageMeshRenderInfo.mPosBOffset = mPosBOffset;
        optionalImageMeshRenderInfo.mPosCOffset = mPosCOffset;
        optionalImageMeshRenderInfo.mNormalOffset = mNormalOffset;
        optionalImageMeshRenderInfo.mTexAOffset = mTexAOffset;
        optionalImageMeshRenderInfo.mTexBOffset = mTexBOffset;
        optionalImageMeshRenderInfo.mTexCOffset = mTexCOffset;
        optionalImageMeshRenderInfo.mTSelectOffset = mTSelectOffset;
        return optionalImageMeshRenderInfo;
    }
}
