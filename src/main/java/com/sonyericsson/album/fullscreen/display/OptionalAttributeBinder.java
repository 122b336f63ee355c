/*
 * Binds the image-mesh vertex attributes for one draw by pairing a shader's attribute locations
 * with the sizes and offsets an optional info supplies. It reads the stride and vertex buffer from
 * the current render info. Calls must come in the order init, then accept on the info, then
 * destroy. Outside that window the flag is false and bindAttributes does nothing, so a stray
 * callback never touches the cleared references.
 */
package com.sonyericsson.album.fullscreen.display;

import java.nio.ByteBuffer;

/**
 * An OptionalAttributeBinder is an helper/delegate class for access from functional classes
 * to bindAttributes() of ShaderInfo.
 * When accepted by OptionalRenderInfo, it first retrieves info from the OptionalRenderInfo,
 * and then utilizes retrieved info to bind attributes to their render moment values.
 */
class OptionalAttributeBinder implements OptionalRenderInfoBinder {
    private ImageShaderInfo mImageShaderInfo;
    private RenderInfo mRenderInfo;
    /**
     * Guard set by init and cleared by destroy, so bindAttributes can tell whether the shader and
     * render info references are present.
     */
    private boolean mInitialized;

    void init(ImageShaderInfo shaderInfo, RenderInfo renderInfo) {
        mImageShaderInfo = shaderInfo;
        mRenderInfo = renderInfo;
        mInitialized = true;
    }

    void destroy() {
        mInitialized = false;
        mImageShaderInfo = null;
        mRenderInfo = null;
    }

    @Override
    public void bindAttributes(OptionalImageMeshRenderInfo info) {
        if (mInitialized) {
            // Stride and buffer come from the render info rather than the optional info, so all
            // eight attributes are read from the base mesh's single vertex buffer with one stride.
            ByteBuffer buffer = mRenderInfo.mBuffer;
            int stride = mRenderInfo.mStride;
            // Each shader location is paired with the size and offset recorded under the same
            // attribute name, for example the location of "a_PosA" with the size and offset taken
            // from the mesh's "a_PosA" entry.
            ExternalDisplayRenderUtil.initAttribute(
                    mImageShaderInfo.mPosA, info.mPosASize, info.mPosAOffset, stride, buffer);
            ExternalDisplayRenderUtil.initAttribute(
                    mImageShaderInfo.mPosB, info.mPosBSize, info.mPosBOffset, stride, buffer);
            ExternalDisplayRenderUtil.initAttribute(
                    mImageShaderInfo.mPosC, info.mPosCSize, info.mPosCOffset, stride, buffer);
            ExternalDisplayRenderUtil.initAttribute(
                    mImageShaderInfo.mNormal, info.mNormalSize, info.mNormalOffset, stride, buffer);
            ExternalDisplayRenderUtil.initAttribute(
                    mImageShaderInfo.mTexA, info.mTexASize, info.mTexAOffset, stride, buffer);
            ExternalDisplayRenderUtil.initAttribute(
                    mImageShaderInfo.mTexB, info.mTexBSize, info.mTexBOffset, stride, buffer);
            ExternalDisplayRenderUtil.initAttribute(
                    mImageShaderInfo.mTexC, info.mTexCSize, info.mTexCOffset, stride, buffer);
            ExternalDisplayRenderUtil.initAttribute(
                    mImageShaderInfo.mTSelect, info.mTSelectSize, info.mTSelectOffset, stride, buffer);
        }
    }
}
