package com.sonyericsson.album.fullscreen.display;

/**
 * A class for carrying optional render info for view specific information
 */
class OptionalImageMeshRenderInfo implements OptionalRenderInfo {
    /**
     * Mirrors the fields of ImageMeshInfo one to one. Values are copied there in
     * getOptionalRenderInfo.
     */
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

    /**
     * Resets this OptionalImageMeshRenderInfo to be able to be reused.
     * mPosASize = 0
     * mPosBSize = 0
     * mPosCSize = 0
     * mNormalSize = 0
     * mTexASize = 0
     * mTexBSize = 0
     * mTexCSize = 0
     * mTSelectSize = 0
     * mPosAOffset = 0
     * mPosBOffset = 0
     * mPosCOffset = 0
     * mNormalOffset = 0
     * mTexAOffset = 0
     * mTexBOffset = 0
     * mTexCOffset = 0
     * mTSelectOffset = 0
     */
    @Override
    public void reset() {
        // RenderInfo.reset calls this before dropping its reference.
        mPosASize = 0;
        mPosBSize = 0;
        mPosCSize = 0;
        mNormalSize = 0;
        mTexASize = 0;
        mTexBSize = 0;
        mTexCSize = 0;
        mTSelectSize = 0;
        mPosAOffset = 0;
        mPosBOffset = 0;
        mPosCOffset = 0;
        mNormalOffset = 0;
        mTexAOffset = 0;
        mTexBOffset = 0;
        mTexCOffset = 0;
        mTSelectOffset = 0;
    }

    /**
     * Double dispatch: passing this, typed as OptionalImageMeshRenderInfo, selects the matching
     * binder method. A new OptionalRenderInfo type needs its own method on
     * OptionalRenderInfoBinder.
     */
    @Override
    public void accept(OptionalRenderInfoBinder binder) {
        binder.bindAttributes(this);
    }
}
