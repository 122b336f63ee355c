package com.sonyericsson.album.scenic.component.scroll;

import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.AABB;

/**
 * A scene node that draws a black plate, scaled to the screen width.
 */
public class BlackPlate extends SceneNode {
    private static final String SCENENODE_NAME = "BlackPlate";

    /**
     * Z offset applied to the black plate.
     */
    public static final float BACKPLATE_Z_OFFSET = 0.0025f;

    private final DefaultStuff mDefaultStuff;

    private Material mBackPlateMaterial;
    private GeometryNode mBlackPlateGeometryNode;

    float mGLScreenWidth;
    float mGLScreenHeight;

    /**
     * Internal AABB of this SceneNode.
     */
    private AABB mAabb = new AABB();

    /**
     * Creates a new BlackPlate
     * @param defaultStuff
     *            A reference to Default Stuff with data needed for creation.
     */
    public BlackPlate(final DefaultStuff defaultStuff) {
        super(SCENENODE_NAME);
        mDefaultStuff = defaultStuff;
        mBackPlateMaterial = mDefaultStuff.getBlackPlateMaterial();
        // The material's custom uniform is set to (0, 0, 0, 1) once, at construction.
        mBackPlateMaterial.getCustomUniform(DefaultStuff.u_Value_id).setVector4(0, 0, 0, 1.0f);
        mBlackPlateGeometryNode = new GeometryNode(mDefaultStuff.mQuadMesh, mBackPlateMaterial);
        // Stays hidden until setGLDimension supplies the screen size.
        setVisible(false);
        addChild(mBlackPlateGeometryNode);
        // A fixed zero-size box replaces automatic bounds, so the bounding volume never follows
        // the plate's transform.
        mAabb.set(0, 0, 0, 0, 0, 0);
        setAutoBoundingVolume(false);
        setBoundingVolume(mAabb);
    }

    private void setBackPlateDimension() {
        // Black plate dimension
        float backPlateTextureWidth = mBackPlateMaterial.getTexture("s_Texture0").getWidth();
        final float screenPXWidth = mDefaultStuff.mLayoutSettings.mPXSurfaceWidth;
        // Ratio between the larger and the smaller of texture width and screen width
        final float backPlateScaleFactor;
        // The factor is always at least 1. For example, a 2048 px texture on a 1080 px screen
        // gives about 1.9, and a 720 px texture gives 1.5.
        if (backPlateTextureWidth > screenPXWidth) {
            backPlateScaleFactor = backPlateTextureWidth / screenPXWidth;
        } else {
            backPlateScaleFactor = screenPXWidth / backPlateTextureWidth;
        }
        // Reused as the width in GL units, which is at least the GL screen width.
        backPlateTextureWidth = mGLScreenWidth * backPlateScaleFactor;
        // Resetting first keeps repeated calls from stacking translations and scales.
        mBlackPlateGeometryNode.getTransform().setIdentity();
        // Example: a GL height of 3 places the plate at y = 2.
        final float glCloudYPos = (mGLScreenHeight + 1.0f) * 0.5f;
        mBlackPlateGeometryNode.getTransform().translate(0, glCloudYPos, BACKPLATE_Z_OFFSET);
        mBlackPlateGeometryNode.getTransform().scale(backPlateTextureWidth, 1, 1);
    }

    /**
     * Updates the screen dimensions in GL units and shows the plate.
     * @param glScreenWidth
     *            The screen width in GL units.
     * @param glScreenHeight
     *            The screen height in GL units.
     */
    public void setGLDimension(float glScreenWidth, float glScreenHeight) {
        mGLScreenWidth = glScreenWidth;
        mGLScreenHeight = glScreenHeight;
        setBackPlateDimension();
        setVisible(true);
    }

}
