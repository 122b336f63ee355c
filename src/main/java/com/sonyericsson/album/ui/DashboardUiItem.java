package com.sonyericsson.album.ui;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.sonyericsson.album.scenic.component.scroll.AnimationPath;
import com.sonyericsson.album.scenic.component.scroll.PooledTextureData;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.toolkit.texture.BitmapRecycler;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.geometry.Patch;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.physics.Spring;
import com.sonyericsson.scenic.render.RenderState;
import com.sonyericsson.scenic.shaders.ShaderMapping;
import com.sonyericsson.scenic.texture.Texture;

/**
 * UiItem for the Dashboard grid.
 */
public class DashboardUiItem extends UiItem implements ImageUiItem {
    static final int RESET_FLAGS = 277;

    /** Constants for setting corresponding states. */
    private static final int IMAGE_NODE_STATE_NONE = 0;

    /** Constants for setting corresponding states. */
    private static final int IMAGE_NODE_STATE_IMAGE = 1;

    /**
     * Border alpha when neither focused nor selected, and the cap applied in setTransparent.
     */
    private static final float FRAME_ALPHA = 0.3f;
    private Material mImageMaterial;

    private Texture mImageTexture;
    private Transform mImageNodeTransform;
    private LongPressAnimationPath mLongPressAnimationPath;
    private boolean mIsLongPressEffectRunning;

    /** State of the image node (child of animation node). */
    private int mImageNodeState = IMAGE_NODE_STATE_NONE;

    /**
     * Uniform ids are registered once per class and shared by all instances.
     */
    private static final int u_Value_id =
        ShaderMapping.addCustomMapping("u_Value");
    private static final int u_ImageColorTint_id =
        ShaderMapping.addCustomMapping("u_ImageColorTint");

    private GeometryNode mImageNode;
    private GeometryNode mBorderNode;

    private float mHeight;
    private float mWidth;
    private AABB mAabb;
    private SceneNode mBoundingNode;
    private String mTitle;
    private String mSubtitle;
    private String mIconUri;

    /**
     * Container for items to be displayed.
     *
     * @param defaultStuff The {@link DefaultStuff} shared objects
     */
    public DashboardUiItem(final DefaultStuff defaultStuff) {
        super("DashboardUiItem", true, defaultStuff);
        mTouchReceiver = this;
        mAabb = new AABB();
        mBoundingNode = new SceneNode("BoundingNode");
        // mAabb is mutated in place by updateDimension and set on the node again there.
        mBoundingNode.setBoundingVolume(mAabb);
        mRoot.addChild(mBoundingNode);
        setupImageNode();
        mItemType = 5;
    }

    private void setupImageNode() {
        mImageTexture = new Texture();
        mImageTexture.setGenerateMipmap(false);
        mImageTexture.setFormat(GLES20.GL_RGBA);
        mImageTexture.setTexelType(GLES20.GL_UNSIGNED_BYTE);

        mImageMaterial = new Material();
        mImageMaterial.setShader(mDefaultStuff.mDashboardShader);
        mImageMaterial.addTexture("s_Texture0", mImageTexture);
        // Unit-sized patch; updateDimension scales it to the item's width and height.
        Patch patchMesh = new Patch(1f, 1f, 100, 100, true);

        mImageNode = new GeometryNode();
        // White, opaque, no tint; setTransparent later replaces the alpha.
        mImageNode.getCustomUniform(u_Value_id).setVector4(1, 1, 1, 1);
        mImageNode.getCustomUniform(u_ImageColorTint_id).setVector4(0, 0, 0, 0);

        mImageNode.setMesh(patchMesh);
        mImageNode.setMaterial(mImageMaterial);

        BorderLine borderLine;
        mBorderNode = new GeometryNode();
        mBorderNode.getCustomUniform(u_Value_id).setVector4(1, 1, 1, FRAME_ALPHA);
        borderLine = new BorderLine();
        mBorderNode.setMesh(borderLine);
        Material frameMaterial = new Material();
        frameMaterial.setShader(mDefaultStuff.mBorderShader);
        mBorderNode.setMaterial(frameMaterial);
        RenderState renderState = mBorderNode.getRenderState();
        // LEQUAL plus a negative polygon offset pulls the border toward the viewer, so it wins
        // depth ties with the image plane it lies on.
        renderState.setDepthFunc(GLES20.GL_LEQUAL);
        renderState.setPolygonOffsetFillEnabled(true);
        renderState.setPolygonOffset(-1, -2);
        // As a child of the image node, the border shares its scale and is attached and detached
        // together with the image.
        mImageNode.addChild(mBorderNode);
        mImageNodeTransform = mImageNode.getTransform();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(final String title) {
        this.mTitle = title;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(final String subtitle) {
        this.mSubtitle = subtitle;
    }

    public String getIconUri() {
        return mIconUri;
    }

    public void setIconUri(final String iconUri) {
        this.mIconUri = iconUri;
    }

    @Override
    protected int getResetFlags() {
        return RESET_FLAGS;
    };

    /**
     * Resets the item to its initial, image-less setup.
     */
    @Override
    public void invalidate() {
        // Unlike reset(), this keeps any loaded texture.
        setupItem(MediaType.UNKNOWN, -1);
    }

    /**
     * Positions the item and resizes its bounds and image when the size has changed.
     * @param imageBounds position and size of the item
     * @param layoutLevel The layout level.
     * @param viewport The viewport we're in.
     */
    @Override
    public void updateDimension(final float[] imageBounds, final int layoutLevel, final int viewport) {
        mLayoutLevel = layoutLevel;
        // Position and z (index 4) are applied every call; bounds and scale change only when the
        // size does.
        mRootTransform.setIdentity().translate(imageBounds[0], imageBounds[1], imageBounds[4]);
         if (mWidth != imageBounds[2] || mHeight != imageBounds[3]) {
             mWidth = imageBounds[2];
             mHeight = imageBounds[3];
             float halfWidth = mWidth * 0.5f;
             float halfHeight = mHeight * 0.5f;
             // Flat box centred on the item's origin, matching the scaled unit patch.
             mAabb.set(-halfWidth, -halfHeight, 0, halfWidth, halfHeight, 0);
             mBoundingNode.setBoundingVolume(mAabb);

             mImageNodeTransform.setIdentity();
             mImageNodeTransform.scale(mWidth, mHeight, 1.0f);

         }
    }

    @Override
    public float getWidth() {
        return mWidth;
    }

    @Override
    public float getHeight() {
        return mHeight;
    }

    /**
     * Resets item to fresh state and deletes the loaded texture.
     */
    @Override
    public void reset() {
        super.reset();
        // Only a loaded texture is deleted, so reset() may be called repeatedly.
        if (mImageTexture.isLoaded()) {
            mDefaultStuff.mScenicEngine.deleteTexture(mImageTexture);
        }
        setupItem(MediaType.UNKNOWN, -1);
    }

    /**
     * Releases any hardware allocated resources kept by this UiItem.
     */
    @Override
    public void release() {
        reset();
    }

    /**
     * DasboardUiItems doesn't depend on screen dimensions.
     */
    @Override
    public boolean isScreenSizeDependent() {
        return false;
    }

    /**
     *  The Dashboard items have an aspect ratio of 1:1.
     */
    @Override
    public float getAspectRatio() {
        return 1.0f;
    };

    /**
     * Sets up item for usage.
     *
     * @param mediaType the type of the media
     * @param qualityOfImage the current quality of the image
     */
    @Override
    public void setupItem(final MediaType mediaType, final int qualityOfImage) {
        setImageNodeState(IMAGE_NODE_STATE_NONE);
        mCurrentQuality = qualityOfImage;
    }

    public void startLongPressAnimation() {
        // The path is added only once while running; later calls just ensure the pressed state.
        if (!mIsLongPressEffectRunning) {
            if (mLongPressAnimationPath == null) {
                mLongPressAnimationPath = new LongPressAnimationPath();
            }
            addAnimationPath(mLongPressAnimationPath);
            mLongPressAnimationPath.startAnimation();
            mIsLongPressEffectRunning = true;
        }
        mLongPressAnimationPath.setLongPressed(true);
    }

    public void stopLongPressAnimation() {
        // Only releases the spring. The path removes itself once the spring settles, and removed()
        // then clears mIsLongPressEffectRunning.
        if (mIsLongPressEffectRunning) {
            mLongPressAnimationPath.setLongPressed(false);
        }
    }

    @Override
    protected void selectedChanged() {
        updateMeshColors();
    };

    @Override
    protected void focusedChanged() {
        updateMeshColors();
    }

    private void updateMeshColors() {
        // Focus takes precedence over selection; only focus tints the image.
        if (isFocused()) {
            mBorderNode.getCustomUniform(u_Value_id).setVector4(
                    mDefaultStuff.mHighlightColorR, mDefaultStuff.mHighlightColorG,
                    mDefaultStuff.mHighlightColorB, mDefaultStuff.mHighlightColorA);

            mImageNode.getCustomUniform(u_ImageColorTint_id).setVector4(
                    mDefaultStuff.mHighlightColorTintR,
                    mDefaultStuff.mHighlightColorTintG,
                    mDefaultStuff.mHighlightColorTintB,
                    mDefaultStuff.mHighlightColorTintA);
        } else if (isSelected()) {
                mBorderNode.getCustomUniform(u_Value_id).setVector4(
                        mDefaultStuff.mHighlightColorR, mDefaultStuff.mHighlightColorG,
                        mDefaultStuff.mHighlightColorB, mDefaultStuff.mHighlightColorA);
                mImageNode.getCustomUniform(u_ImageColorTint_id).setVector4(0, 0, 0, 0);
        } else {
            mBorderNode.getCustomUniform(u_Value_id).setVector4(1, 1, 1, FRAME_ALPHA);
            mImageNode.getCustomUniform(u_ImageColorTint_id).setVector4(0, 0, 0, 0);
        }
    }

    /**
     * Sets transparency of current node.
     * @param alpha The new alpha value.
     */
    @Override
    public void setTransparent(final float alpha) {
        mImageNode.getCustomUniform(u_Value_id).setVector4(1, 1, 1, alpha);
        if (!(isFocused() || isSelected())) {
            // Example: alpha 1 gives border 0.3, alpha 0.1 gives 0.1, so the border never gets
            // stronger than the unhighlighted frame.
            float borderAlpha = Math.min(alpha, FRAME_ALPHA);
            mBorderNode.getCustomUniform(u_Value_id).setVector4(1, 1, 1, borderAlpha);
        } else  {
            mBorderNode.getCustomUniform(u_Value_id).setVector4(mDefaultStuff.mHighlightColorR,
                    mDefaultStuff.mHighlightColorG, mDefaultStuff.mHighlightColorB,
                    mDefaultStuff.mHighlightColorA * alpha);
        }
        super.setTransparent(alpha);
    }

    /**
     * Show a bitmap in the item.
     *
     * @param image The image to display in the item.
     * @param width width of the texture
     * @param height height of the texture
     * @param quality Quality of image
     * @param recycler recycler for the bitmap
     * @see com.sonyericsson.album.ui.ImageUiItem#displayImage(Bitmap, int, int, int, int, int, BitmapRecycler)
     */
    @Override
    public void displayImage(final Bitmap image, final int width, final int height,
                             final int zoomedWidth, final int zoomedHeight, final int quality,
                             final BitmapRecycler recycler) {

        PooledTextureData pooledTextureData = getData(image, recycler);
        // Data is handed to the engine for upload, then cleared so the texture no longer
        // references the pooled bitmap data.
        mImageTexture.setDimens(width, height, true);
        mImageTexture.setData(pooledTextureData);
        mDefaultStuff.mScenicEngine.loadTexture(mImageTexture);
        mImageTexture.setData(null);
        mCurrentQuality = quality;
        // The image node is attached only once an image has been loaded.
        setImageNodeState(IMAGE_NODE_STATE_IMAGE);
    }

    /**
     * Request to set a specific state on the image node
     *
     * @param state new state to set
     */
    private void setImageNodeState(final int state) {
        // Changing state only on a difference keeps the node from being added or removed twice.
        if (mImageNodeState != state) {
            switch (state) {
                case IMAGE_NODE_STATE_NONE:
                    mAnimationNode.removeChild(mImageNode);
                    break;
                case IMAGE_NODE_STATE_IMAGE:
                    mAnimationNode.addChild(mImageNode);
                    mImageNode.setMaterial(mImageMaterial);
                    break;
                default:
                    break;
            }
            mImageNodeState = state;
        }
    }

    /**
     * Only records the quality; no placeholder image is shown.
     *
     * @param mediaType the type of the media
     * @param quality Quality of image
     */
    @Override
    public void displayMissingImage(final MediaType mediaType, final int quality) {
        mCurrentQuality = quality;

    }

    /**
     * Animation path used by the item when user is long-pressing the item.
     */
    private class LongPressAnimationPath extends AnimationPath {
        private static final float SPRING_K = 600f;
        private static final float SPRING_FRICTION = 10f;
        private static final float UP_VELOCITY = 8f;
        /**
         * The spring tip is mapped to scale 1 - tip, so a tip of -0.2 gives scale 1.2 and a tip of
         * 0 gives 1.
         */
        private static final float UP_DISTANCE = -0.2f;
        private Spring mSpring;
        private boolean mLongPressed;


        public LongPressAnimationPath() {
            super("PressedAnimation", 1.0f);
            mSpring = new Spring(SPRING_K, SPRING_FRICTION);
            // Looping path; it ends only through stopAnimation in update().
            setLoop(true);
            reset();
        }

        public void reset() {
            mLongPressed = false;
            mSpring.setAttachmentPoint(0f);
            mSpring.setStretch(0f);
        }

        public void setLongPressed(final boolean longPressed) {
            if (mLongPressed != longPressed) {
                mLongPressed = longPressed;
                if (longPressed) {
                    // Push the item down like when
                    // user has long pressed a button.
                    mSpring.setAttachmentPoint(UP_DISTANCE);
                    mSpring.updateVelocity(UP_VELOCITY);
                } else {
                    // Let the spring push the item
                    // up to the original position.
                    mSpring.setAttachmentPoint(0);
                }
            }
        }

        @Override
        protected void update(final SceneNode node, final float absoluteTime, final float timePerFrame) {
            mSpring.step(timePerFrame);
            float s = 1f - mSpring.getSpringTip();
            pathTransform.setIdentity().scale(s, s, 1f);
            // Stops only after release, once the spring has come to rest.
            if (!mLongPressed && !mSpring.isActive()) {
                stopAnimation();
            }
        }

        @Override
        public void updatePath(final float pathPos) {
            //No-op
        }

        @Override
        public void stopAnimation() {
            super.stopAnimation();
            DashboardUiItem.this.removeAnimationPath(this);
        }

        @Override
        public void removed() {
            super.removed();
            reset();
            // Lets the next startLongPressAnimation add the path again.
            DashboardUiItem.this.mIsLongPressEffectRunning = false;
        }
    }
}
