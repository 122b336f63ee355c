/*
 * Shows a divider text image as a child quad placed inside the item's laid-out bounds.
 * displayImage uploads the decoded image to mDividerTexture, converts its pixel size to OpenGL ES
 * units and attaches mDividerNode. updateDimension stores the layout bounds and rebuilds both the
 * text transform and the root transform. mDividerState records whether mDividerNode is currently a
 * child: setupItem, invalidate and reset detach it, and only displayImage attaches it again.
 */
package com.sonyericsson.album.ui;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.sonyericsson.album.adapter.UiItemVisitor;
import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.PooledTextureData;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.toolkit.texture.BitmapRecycler;
import com.sonyericsson.album.scenic.toolkit.texture.NonRecyclableLoadListener;
import com.sonyericsson.album.ui.animation.ItemInteractionAnimation;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.shaders.ShaderMapping;
import com.sonyericsson.scenic.texture.Texture;
import com.velnenor.picnic.DecodedImage;

import java.util.List;

/**
 * An item that displays a divider text texture.
 */
public class DividerItem extends UiItem implements NonRecyclableLoadListener {

    /**
     * These two states mirror whether mDividerNode is attached as a child node, so changes must go
     * through setDividerNodeState.
     */
    private static final int DIVIDER_STATE_EMPTY = 0;
    private static final int DIVIDER_STATE_HAVE_TEXT = 1;

    private float mLayoutedHeight;

    private float mLayoutedWidth;

    private float mLayoutedX;

    private float mLayoutedY;

    private float mLayoutedZ;

    private final Material mDividerMaterial;
    private final GeometryNode mDividerNode;
    private final Texture mDividerTexture;

    private int mDividerState = DIVIDER_STATE_EMPTY;

    private float mTextWidth;
    private float mTextHeight;

    /**
     * Handle for the node's color-multiplier uniform; RGB stays white and only the alpha is
     * varied.
     */
    private static final int u_Value_id = ShaderMapping.addCustomMapping("u_Value");

    /**
     * No reset needed.
     */
    private static final int RESET_FLAGS = 0;

    /**
     * Class constructor which creates a blank DividerItem.
     * @param defaultStuff the DefaultStuff object to use together with this DividerItem.
     */
    public DividerItem(DefaultStuff defaultStuff) {
        super("DividerItem", true, defaultStuff);

        // The text texture is an unmipmapped RGBA, unsigned-byte texture that is reused for each
        // new divider text.
        mDividerTexture = new Texture();
        mDividerTexture.setGenerateMipmap(false);
        mDividerTexture.setFormat(GLES20.GL_RGBA);
        mDividerTexture.setTexelType(GLES20.GL_UNSIGNED_BYTE);

        mDividerMaterial = new Material();
        mDividerMaterial.setShader(
                mDefaultStuff.getShaderResources().get(ShaderResources.ShaderId.SIMPLE));
        mDividerMaterial.addTexture("s_Texture0", mDividerTexture);

        mDividerNode = new GeometryNode();
        mDividerNode.getCustomUniform(u_Value_id).setVector4(1f, 1f, 1f, 1f);

        mDividerNode.setMesh(mDefaultStuff.mQuadMesh);
        mDividerNode.setMaterial(mDividerMaterial);
        // mDividerState already starts as EMPTY, so this call changes nothing and the node stays
        // detached until text arrives.
        setDividerNodeState(DIVIDER_STATE_EMPTY);

        mItemType = ItemTypes.DIVIDER;
    }

    @Override
    public void invalidate() {
        // Passing -2 detaches the text and, per setupItem, skips any further setup.
        setupItem(-2);
    }

    public void displayImage(DecodedImage image, int imageWidth, int imageHeight, Bitmap.Config config,
            boolean flipHorizontal, int quality, BitmapRecycler recycler) {
        // The pooled data is attached to the texture only for the loadTexture call and detached
        // right after it.
        PooledTextureData decodedImage = this.getData(image, recycler);
        mDividerTexture.setDimens(imageWidth, imageHeight, true);
        mDividerTexture.setData(decodedImage);
        mDefaultStuff.mScenicEngine.loadTexture(mDividerTexture);
        mDividerTexture.setData(null);

        mCurrentQuality = quality;

        // Convert the image size from pixels to units of OpenGL ES coordinates.
        mTextWidth = imageWidth * mDefaultStuff.mLayoutSettings.mPxToGLRatio;
        mTextHeight = imageHeight * mDefaultStuff.mLayoutSettings.mPxToGLRatio;

        // The state must be HAVE_TEXT before updateTextTransform, which does nothing in any other
        // state.
        setDividerNodeState(DIVIDER_STATE_HAVE_TEXT);

        updateTextTransform();
    }

    @Override
    public void updateDimension(float[] outBounds, int layoutLevel, int gridWidthInPixels) {

        mLayoutLevel = layoutLevel;
        // outBounds holds x, y, width, height and z at indices 0, 1, 2, 3 and 4.
        mLayoutedX = outBounds[0];
        mLayoutedY = outBounds[1];
        mLayoutedZ = outBounds[4];
        mLayoutedWidth = outBounds[2];
        mLayoutedHeight = outBounds[3];

        updateTextTransform();
        updateRootTransform();
    }

    private final void updateTextTransform() {
        if (mDividerState == DIVIDER_STATE_HAVE_TEXT) {
            final Transform transform = mDividerNode.getTransform();
            transform.setIdentity();

            // Example: text 0.4 wide in a layout 2 wide gives ratio 0.2, so bgX = 0.1 - 0.5 =
            // -0.4. For right-to-left alphabets the sign flips to +0.4, which mirrors the text to
            // the other side.
            float bgX = (0.5f * (mTextWidth / mLayoutedWidth) - 0.5f) *
                    (mDefaultStuff.mLayoutSettings.mIsRtlAlphabet ? -1 : 1);
            // Example: text 0.3 high in a layout 1 high gives bgY = 0.5 - 0.15 = 0.35, which
            // pushes the text toward the +y edge.
            float bgY = 0.5f - 0.5f * (mTextHeight / mLayoutedHeight);

            transform.translate(bgX, bgY, 0);

            // Scaling happens after translating, in item-relative units, because the root
            // transform later multiplies everything by the layout width and height.
            transform.scale(mTextWidth / mLayoutedWidth, mTextHeight / mLayoutedHeight, 1f);
        }
    }

    private final void updateRootTransform() {
        mRootTransform.setIdentity();
        mRootTransform.translate(mLayoutedX, mLayoutedY, mLayoutedZ);
        // applyOverscroll runs after the layout translation and before the size scale, so anything
        // it adds to mRootTransform is not multiplied by the item size.
        applyOverscroll();
        mRootTransform.scale(mLayoutedWidth, mLayoutedHeight, 1f);
    }

    @Override
    public void reset() {
        super.reset();

        // The GPU texture is deleted only if it was uploaded, so repeated resets are harmless.
        if (mDividerTexture.isLoaded()) {
            mDefaultStuff.mScenicEngine.deleteTexture(mDividerTexture);
        }
        setupItem(-2);

        increaseContentDataVersion();
    }

    @Override
    public void setTransparent(float alpha) {
        mDividerNode.getCustomUniform(u_Value_id).setVector4(1f, 1f, 1f, alpha);
        super.setTransparent(alpha);
    }

    @Override
    public float getWidth() {
        return mLayoutedWidth;
    }

    @Override
    public float getHeight() {
        return mLayoutedHeight;
    }

    @Override
    public void release() {
        setAspectRatioChangedListener(null);
        reset();
    }

    @Override
    public float getAspectRatio() {
        // Fixed at 1 whatever the text size, because the text is scaled within the bounds the
        // layout gives.
        return 1.0f;
    }

    /**
     * Sets this UiItem up with enough information so that it makes sense.
     * Set this to -2 to skip even that.
     * @param quality The mQuality to start at.
     */
    public void setupItem(int quality) {
        setDividerNodeState(DIVIDER_STATE_EMPTY);
        mCurrentQuality = quality;
    }

    private void setDividerNodeState(int state) {
        // Nodes are added or removed only on a real state change, so the node is never added twice
        // or removed when absent.
        if (mDividerState != state) {
            if (state == DIVIDER_STATE_HAVE_TEXT) {
                addChildNode(mDividerNode);
            } else {
                removeChildNode(mDividerNode);
            }
            mDividerState = state;
        }
    }

    @Override
    public void onLoadDone(PooledTextureData data) {
        // Finished load data goes straight back to the pool, since this item keeps no copy of it.
        poolData(data);
    }

    @Override
    public void accept(UiItemVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    protected List<ItemInteractionAnimation> createFocusedAnimations() {
        return null;
    }

    @Override
    protected List<ItemInteractionAnimation> createHighlightAnimations() {
        return null;
    }

    @Override
    protected List<ItemInteractionAnimation> createSelectedAnimations() {
        return null;
    }

    @Override
    public void onOverscroll(final float overscroll) {
        super.onOverscroll(overscroll);
        // The overscroll offset is part of the root transform, so that transform is rebuilt on
        // each change.
        updateRootTransform();
    }

    @Override
    protected int getResetFlags() {
        return RESET_FLAGS;
    }

    @Override
    public boolean isScreenSizeDependent() {
        return true;
    }
}
