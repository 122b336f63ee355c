/*
 * Draws the glow on one screen edge as two quads: a wide cloud that slides in from beyond the edge
 * and a thin line at the edge, both brightened by the current glow level. The scroll code drives
 * it through GlowController: startOnScroll, then setGlowLevel with each scroll delta, then
 * stopScroll, or startOnFling for a single pulse. While the state is unglow or fling glow, the
 * node registers itself as its own NodeController so that update steps the level once per frame
 * and hides the node when it ends. setDimensions must run before any glow shows, because the cloud
 * height it computes caps the level and starts at zero.
 */
package com.sonyericsson.album.scenic.component.scroll;

import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.MaterialResources;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.NodeController;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.AABB;
import com.sonyericsson.scenic.util.CustomUniform;

/**
 * The glow which appear when scrolling an edge
 */
public class Glow extends SceneNode implements GlowController, NodeController {

    private static final String SCENENODE_NAME = "Glow";
    /**
     * Per-frame level changes used by update. With a cloud height of 0.5, a fling reaches full
     * glow in 5 frames and fading from full takes 50 frames.
     */
    private static final float ANIMATION_GLOW_STEPSIZE = 0.1f;
    private static final float ANIMATION_UNGLOW_STEPSIZE = 0.01f;
    private static final int STATE_NO_GLOW = 0;
    private static final int STATE_SCROLL_GLOW = 1;
    private static final int STATE_SCROLL_UNGLOW = 2;
    private static final int STATE_FLING_GLOW = 3;
    private static final int STATE_FLING_UNGLOW = 4;
    /**
     * Only 80% of each scroll delta is added to the glow level.
     */
    private static final float SCROLL_GLOW_SENSITIVITY = 0.8f;
    private static final float MAX_WHITENESS_AMOUNT = 0.4f;
    private static final float GLOW_CLOUD_SIZE = 0.25f;
    private static final float GLOW_LINE_PX_THICKNESS = 20;
    public static final float GLOW_PLANE_Z = -0.002f;

    /**
     * The 4 rectangles of the screen edge.
     */
    public enum Placement {
        /**
         * West
         */
        START,
        /**
         * East
         */
        END,
        /**
         * North
         */
        TOP,
        /**
         * South
         */
        BOTTOM,
    }


    private final GeometryNode mGlowLineNode;
    private final GeometryNode mGlowCloudNode;
    private final Material mGlowLineMaterial;
    private final Material mGlowCloudMaterial;
    private final CustomUniform mGlowLineColorUniformValue;
    private final CustomUniform mGlowCloudColorUniformValue;
    private final Camera mCamera;
    private final DefaultStuff mDefaultStuff;
    private final boolean mIsHorizontal;
    /**
     * Sign of the edge's offset from the centre: -1 for START and BOTTOM, 1 for END and TOP. It
     * also mirrors the rotation or scale in updateCloud and updateLine.
     */
    private final int mRegion;
    private AABB mEmptyBox;
    private float mGLWidth;
    private float mGLHeight;
    /**
     * Glow level in GL units, kept from 0 to mCloudHeight. It sets how far the cloud has slid
     * inward and how bright both quads are.
     */
    private float mCurrGlow;
    private int mState = STATE_NO_GLOW;
    private float mCloudWidth;
    private float mCloudHeight;
    private float mLineThickness;

    /**
     * Creates a Glow
     *
     * @param placement defining which edge to glow
     * @param defaultStuff necessary resources
     * @param camera the camera currently used
     */
    public Glow(Placement placement, DefaultStuff defaultStuff, Camera camera) {
        super(SCENENODE_NAME);
        mRegion = (placement == Placement.START || placement == Placement.BOTTOM) ? -1 : 1;
        mIsHorizontal = (placement == Placement.START || placement == Placement.END);

        mDefaultStuff = defaultStuff;
        mCamera = camera;
        mEmptyBox = new AABB();
        // The zero-size box is used as the bounding volume of the cloud node and of each cloud
        // mesh.
        mEmptyBox.set(0, 0, 0, 0, 0, 0);

        MaterialResources materials = mDefaultStuff.getMaterialResources();
        mGlowCloudMaterial = materials.getGlowCloudMaterial();
        mGlowLineMaterial = materials.getGlowLineMaterial();

        mGlowCloudNode = new GeometryNode(mDefaultStuff.mQuadMesh, mGlowCloudMaterial);
        mGlowCloudNode.setBoundingVolume(mEmptyBox);
        mGlowLineNode = new GeometryNode(mDefaultStuff.mQuadMesh, mGlowLineMaterial);
        mGlowCloudColorUniformValue = mGlowCloudNode.getCustomUniform(DefaultStuff.u_Value_id);
        mGlowLineColorUniformValue = mGlowLineNode.getCustomUniform(DefaultStuff.u_Value_id);
        setVisible(false);
        addChild(mGlowLineNode);
        addChild(mGlowCloudNode);
        setBlendFunc();
    }

    @Override
    public void setGlowLevel(float levelDelta) {
        // Adds only while below the cloud height, so once the glow is full, further scroll deltas
        // change nothing. With mCloudHeight still zero, before setDimensions, the call does
        // nothing.
        if (mCurrGlow < mCloudHeight) {
            // be surpressive in scroll glowing, so that we don't state overstay the border.
            mCurrGlow += Math.abs(levelDelta) * SCROLL_GLOW_SENSITIVITY;
            if (mCurrGlow > mCloudHeight) {
                mCurrGlow = mCloudHeight;
            }
            if (mCurrGlow < 0) {
                mCurrGlow = 0;
            }
            updateGlow();
        }
    }

    @Override
    public void startOnFling() {
        mState = STATE_FLING_GLOW;
        mCurrGlow = 0;
        // Removed first so the controller is not registered twice when a fling starts while one is
        // already running.
        removeController(this);
        setVisible(true);
        addController(this);
    }

    @Override
    public void startOnScroll() {
        switch (mState) {
            case STATE_NO_GLOW:
                mState = STATE_SCROLL_GLOW;
                mCurrGlow = 0;
                removeController(this);
                setVisible(true);
                break;
            // Taking over a running animation keeps mCurrGlow, so scroll glow continues from the
            // level already shown. Removing the controller stops update from stepping the level,
            // so only setGlowLevel moves it.
            case STATE_SCROLL_UNGLOW:
            case STATE_FLING_GLOW:
            case STATE_FLING_UNGLOW:
                mState = STATE_SCROLL_GLOW;
                removeController(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void stopScroll() {
        if (mState == STATE_SCROLL_GLOW) {
            mState = STATE_SCROLL_UNGLOW;
            // Hands the fade to update, which lowers the level each frame.
            addController(this);
        }
    }

    @Override
    public boolean update(SceneNode node, long animationTime, float timeDelta) {
        boolean animate = false;
        switch (mState) {
            case STATE_SCROLL_UNGLOW:
            case STATE_FLING_UNGLOW:
                mCurrGlow -= ANIMATION_UNGLOW_STEPSIZE;
                if (mCurrGlow > 0) {
                    updateGlow();
                    animate = true;
                } else {
                    // update then returns false after hiding the node, which ends the per-frame
                    // calls.
                    mState = STATE_NO_GLOW;
                }
                break;
            case STATE_FLING_GLOW:
                mCurrGlow += ANIMATION_GLOW_STEPSIZE;
                mCurrGlow = Math.min(mCurrGlow, mCloudHeight);
                if (mCurrGlow < mCloudHeight) {
                    updateGlow();
                    animate = true;
                } else {
                    // At full glow this frame still returns true without a redraw, and the
                    // following frames fade out through the unglow branch.
                    mState = STATE_FLING_UNGLOW;
                    animate = true;
                }
                break;
            default:
                break;
        }
        setVisible(animate);
        return animate;
    }

    @Override
    public void setDimensions(float width, float height) {
        mGLWidth = width;
        mGLHeight = height;
        calcGlLineThickness();
        // Example: with a 2 by 4 GL area the cloud height is min(4, 2) * 0.25 = 0.5. A START or
        // END glow then gets a cloud width of 4, the height, because its quad is turned sideways.
        calcGlCloudDimensions();
        Mesh cloudMesh = createCloudMesh(mCloudWidth, mCloudHeight);
        mGlowCloudNode.setMesh(cloudMesh);
        Quad lineMesh = new Quad(mCloudWidth, mLineThickness);
        mGlowLineNode.setMesh(lineMesh);
    }

    private Mesh createCloudMesh(float width, float height) {
        Quad mesh = new Quad(width, height);
        mesh.setBoundingVolume(mEmptyBox);
        return mesh;
    }

    public void reset() {
        setVisible(false);
        removeController(this);
        mCurrGlow = 0;
        mState = STATE_NO_GLOW;
    }

    private void updateGlow() {
        updateCloud();
        updateLine();
    }

    private void updateCloud() {
        // Cloud brightness follows the level as a fraction of the cloud height, capped at 0.4. The
        // line in updateLine uses the same fraction without a cap.
        float colorLevel = Math.min(mCurrGlow / mCloudHeight, MAX_WHITENESS_AMOUNT);
        mGlowCloudColorUniformValue.setVector4(colorLevel, colorLevel, colorLevel, 1);
        Transform transform = mGlowCloudNode.getTransform();
        transform.setIdentity();
        if (mIsHorizontal) {
            // The cloud starts centred half its height beyond the edge and moves inward by the
            // level. With width 2, cloud height 0.5, END and level 0.5, x = 1.25 - 0.5 = 0.75, so
            // it spans 0.5 to 1.0, just inside the edge.
            transform.translate(mRegion * (mGLWidth + mCloudHeight) * 0.5f - mRegion * mCurrGlow,
                    0, -GLOW_PLANE_Z + 0.0001f);
            transform.rotate(mRegion * 90, 0, 0, -1);
        } else {
            transform.translate(0, mRegion * (mGLHeight + mCloudHeight) * 0.5f - mRegion * mCurrGlow,
                    -GLOW_PLANE_Z + 0.0001f);
            // Scaling y by -1 mirrors the BOTTOM glow so that it faces up into the screen.
            transform.scale(1, mRegion, 1);
        }
    }

    private void updateLine() {
        Transform transform = mGlowLineNode.getTransform();
        float glowFadeStep = mCurrGlow / mCloudHeight;
        mGlowLineColorUniformValue.setVector4(glowFadeStep, glowFadeStep, glowFadeStep, 1);
        transform.setIdentity();
        if (mIsHorizontal) {
            // Centred half a line thickness inside the edge, so the line lies flush with it. It
            // sits at the glow plane depth, 0.0001 nearer than the cloud.
            transform.translate(mRegion * (mGLWidth - mLineThickness) * 0.5f, 0, -GLOW_PLANE_Z);
            transform.rotate(mRegion * 90, 0, 0, -1);
        } else {
            transform.translate(0, mRegion * (mGLHeight - mLineThickness) * 0.5f, -GLOW_PLANE_Z);
            transform.scale(1, mRegion, 1);
        }
    }

    private void calcGlLineThickness() {
        // Converts the 20 pixel thickness to GL units through the viewport height. A 1000 pixel
        // viewport with a GL height of 4 gives 0.08.
        mLineThickness = GLOW_LINE_PX_THICKNESS / mCamera.getViewPortHeight() * mGLHeight;
    }

    private void calcGlCloudDimensions() {
        if (mIsHorizontal) {
            mCloudWidth = mGLHeight;
        } else {
            mCloudWidth = mGLWidth;
        }
        mCloudHeight = Math.min(mGLHeight, mGLWidth) * GLOW_CLOUD_SIZE;
    }

    private void setBlendFunc() {
        getRenderState().setBlendEnabled(true);
        // additive blending: source and destination color factors one, alpha factors zero
        getRenderState().setBlendFuncSeparate(1, 1, 0, 0);
    }
}
