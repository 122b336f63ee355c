package com.sonyericsson.album.fullscreen.imagenode;

import android.opengl.GLES11;
import android.opengl.GLES11Ext;

import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.common.util.SizeUtils;
import com.sonyericsson.album.fullscreen.image.MaterialController;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.render.RenderState;
import com.sonyericsson.scenic.texture.Texture;

/**
 * A class that wraps a full screen texture, creates the right material out of
 * it and holds a GeometryNode with the texture on a quad mesh. Modifying the
 * TextureNode will modify properties of the GeometryNode.
 */
public class FullscreenTextureNode extends SceneNode {
    private static final String TAG = "FullscreenTextureNode";

    private final MaterialController mMaterialController;
    private TextureRef mTexture;
    private int mTextureWidthPx;
    private int mTextureHeightPx;

    private float mMaxWidth;
    private float mMaxHeight;

    private Material mMaterial;
    private GeometryNode mGeometryNode;
    private final ImageNode.ImageState mState = new ImageNode.ImageState();

    /**
     * Constructor.
     * @param materialController an mMaterialController
     * @param maxWidth the max width of this node
     * @param maxHeight the max height of this node
     */
    private FullscreenTextureNode(final MaterialController materialController,
            final float maxWidth, final float maxHeight) {
        mMaterialController = materialController;
        setBounds(maxWidth, maxHeight);
    }

    /**
     * Creates a TextureNode from an already existing texture
     * @param materialController The MaterialController that is used to
     *        create materials for images.
     * @param tex A reference to a Texture2D
     * @param maxWidth The width that the GeometryNode made from the texture has
     * @param maxHeight The height that the GeometryNode made from the texture has
     * @return An instance of this class
     */
    public static FullscreenTextureNode fromTexture(final MaterialController materialController,
            TextureRef tex, final float maxWidth, final float maxHeight) {
        // Instances only come from here, so texture and pixel size are always set before any
        // geometry is built.
        FullscreenTextureNode imgNode = new FullscreenTextureNode(
                materialController, maxWidth, maxHeight);
        imgNode.setTexture(tex);
        return imgNode;
    }

    /**
     * Sets the maximum width and height of this instance
     * @param maxWidth The width that the GeometryNode made from the texture has
     * @param maxHeight The height that the GeometryNode made from the texture has
     */
    private void setBounds(final float maxWidth, final float maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    /**
     * Sets the texture and creates a new material and GeometryNode from it
     * @param tex A reference to a Texture2D
     */
    private void setTexture(TextureRef tex) {
        // Replacing a texture first tears down the old texture reference, material and geometry
        // node.
        if (mTexture != null) {
            destroy();
        }
        mTexture = Ref.assign(mTexture, tex);
        Texture texture = tex.get();
        // Pixel size must be set before createGeometry, because the quad size is derived from it.
        mTextureWidthPx = texture.getWidth();
        mTextureHeightPx = texture.getHeight();
        // External OES textures cannot be sampled as plain 2D textures, so they need their own
        // material.
        if (texture.getTarget() == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            mMaterial = mMaterialController.createMaterialForExternal(texture);
        } else {
            mMaterial = mMaterialController.createMaterial(texture);
        }

        //Set the texture matrix
        Matrix4 matrix = new Matrix4();
        // The matrix is applied only when the texture reference supplies one.
        if (tex.getTextureMatrix(matrix)) {
            mMaterialController.setTextureMatrix(mMaterial, matrix);
        }
        mGeometryNode = createGeometry(mMaterial);

        // The new material starts from the node's current alpha and white level.
        mMaterialController.setAlpha(mMaterial, mState.mAlpha);
        mMaterialController.setWhite(mMaterial, mState.mWhite);
        addChild(mGeometryNode);
    }

    /**
     * Creates a quad geometry node with the given material
     * @param material - The material to use for the quad mesh
     * @return The created GeometryNode
     */
    private GeometryNode createGeometry(Material material) {
        // Example name for bounds 1080 by 1920: "FullscreenTextureNode-1080.0x1920.0".
        GeometryNode geometryNode = new GeometryNode(TAG + "-" + mMaxWidth + "x" + mMaxHeight);
        geometryNode.setMesh(new Quad(getWidth(), getHeight()));
        geometryNode.setMaterial(material);
        RenderState renderState = geometryNode.getRenderState();
        // Standard alpha blending lets the quad fade. Depth testing is off, so draw order alone
        // decides what appears on top.
        renderState.setBlendEnabled(true);
        renderState.setBlendFunc(GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
        renderState.setDepthTestEnabled(false);

        return geometryNode;
    }

    /**
     * Removes the GeometryNode from this instance
     */
    private void removeGeometryNode() {
        if (mGeometryNode != null) {
            removeChild(mGeometryNode);
        }
    }

    /**
     * Get a TextureRef and increments the number of references. The user of this
     * method is required to call TextureRef.decRef.
     * @return a TextureRef if this instance has a TextureRef, otherwise null
     */
    public TextureRef getTexture() {
        if (mTexture != null) {
            // Each call adds a reference that the caller must release with decRef.
            Ref.incRef(mTexture);
            return mTexture;
        }
        return null;
    }

    /**
     * Resize instance to new dimensions
     * @param maxWidth - the new width
     * @param maxHeight - the new height
     */
    public void resize(final float maxWidth, final float maxHeight) {
        setBounds(maxWidth, maxHeight);
        // The quad size is fixed when the mesh is built, so new bounds need a new mesh. Texture
        // pixel size is unchanged.
        if (mGeometryNode != null) {
            Quad quad = new Quad(getWidth(), getHeight());
            mGeometryNode.setMesh(quad);
        }
    }

    /**
     * Set the new state.
     * @param state - A new state to be copied to this
    */
    public void setState(final ImageNode.ImageState state) {
        // Values are copied, so later changes to the argument do not affect this node.
        mState.set(state);
        if (mMaterial != null) {
            mMaterialController.setAlpha(mMaterial, mState.mAlpha);
            mMaterialController.setWhite(mMaterial, mState.mWhite);
        }
        updateVisibility();
        updateTransform();
    }

    /**
     * Check if this node is visible or not. And set the visibility.
     */
    private void updateVisibility() {
        // Alpha below 0.001 hides the node instead of drawing a practically invisible quad.
        if (mState.mAlpha < 0.001f) {
            setVisible(false);
        } else {
            setVisible(true);
        }
    }

    /**
     * Updated this nodes transform based on the Scale, rotation and
     * position
     */
    private void updateTransform() {
        Transform trans = getTransform();
        // Rebuilt from identity each time, so the state replaces the previous transform instead of
        // adding to it. Scale is uniform in x and y and leaves z at 1.
        trans.setIdentity();
        trans.translate(mState.mPosition);
        trans.scale(mState.mScale, mState.mScale, 1.0f);
        trans.rotate(mState.mRotation.mAngle, mState.mRotation.mAxis.x,
                mState.mRotation.mAxis.y, mState.mRotation.mAxis.z);
    }

    /**
     * Get the ImageState, use getState().set(ImageState) to change the
     * state.
     * @return the ImageState for this instance
     */
    public ImageNode.ImageState getState() {
        // The node's own instance, not a copy.
        return mState;
    }

    /**
     * Returns the aspect adjusted width of this node.
     * @return the width of this node
     */
    public float getWidth() {
        // Depends on both the bounds and the texture pixel size, so it changes after resize.
        return SizeUtils.getAspectWidth(mMaxWidth, mMaxHeight, mTextureWidthPx, mTextureHeightPx);
    }

    /**
     * Returns the aspect adjusted height of this node.
     * @return the height of this node
     */
    public float getHeight() {
        return SizeUtils.getAspectHeight(mMaxWidth, mMaxHeight, mTextureWidthPx, mTextureHeightPx);
    }

    /**
     * Destroy and release any held resources.
     */
    public void destroy() {
        // Afterwards getTexture returns null.
        mTexture = Ref.decRef(mTexture);
        removeGeometryNode();
        mGeometryNode = null;
        mMaterial.release();
        mMaterial = null;
    }
}
