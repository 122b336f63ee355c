package com.sonyericsson.album.background;

import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.NodeController;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.geometry.Quad;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Vector4;
import com.sonyericsson.scenic.shaders.ShaderProgram;

/**
 * Sets and controls all the logic and graphics elements associated with the
 * background.
 */
public final class BackgroundNode extends SceneNode {

    /** Node name used for identification purposes. **/
    private static final String BACKGROUNDNODE = "BackgroundNode";
    /**
     * Alpha step applied once per update call. deltaTime is ignored, so a fade takes about ten
     * updates whatever the frame time. Ten float steps of 0.1f need not land exactly on 1.0f or
     * 0.0f, so the final alpha can end slightly past either bound.
     */
    private static final float FADE_SPEED = 0.1f;
    private Vector4 mBackgroundColor;
    private GeometryNode mGeoNode;
    private Transform mTransform;
    /**
     * Flag defining if the node parent should fade background when setting the
     * background texture.
     **/
    public static final int SET_WITH_FADE = 0;
    /**
     * Any mode other than SET_WITHOUT_FADE fades.
     */
    public static final int SET_WITHOUT_FADE = 1;
    /**
     * Creates the background node. Top node which will contain all visible
     * background elements.
     * 
     * @param backgroundGradient Gradient shader to use to render the image
     * @param backgroundQuad Quad which is the main body of the background
     * @param backgroundColor base color of the background image
     */
    BackgroundNode(ShaderProgram backgroundGradient, Quad backgroundQuad, Vector4 backgroundColor) {
        // The root name gets a " Root" suffix. The visible quad is the child GeometryNode, and
        // updateProperties changes its transform.
        super(BACKGROUNDNODE + " Root");
        mGeoNode = new GeometryNode(BACKGROUNDNODE, backgroundQuad);
        mTransform = mGeoNode.getTransform();
        mBackgroundColor = backgroundColor;
        addChild(mGeoNode);
    }

    /**
     * Updates the position and scale of the graphics node.
     * 
     * @param backgoundPropertyValues float array with x, y, width, height and z
     *            position
     */
    void updateProperties(float[] backgoundPropertyValues) {
        // setIdentity comes first so repeated updates replace the transform instead of
        // accumulating. The z scale stays 1.
        mTransform.setIdentity().translate(
                backgoundPropertyValues[0],
                backgoundPropertyValues[1],
                backgoundPropertyValues[4]);
        mTransform.scale(backgoundPropertyValues[2],
                backgoundPropertyValues[3],
                1.0f);
    }

    /**
     * Sets the new background image for this node. When fading, also adds a
     * controller which will set the alpha value to custom uniform for the
     * texture fade effect
     * 
     * @param material Material object containing the texture id
     * @param mode flag indicating if the node parent should fade the
     *            background
     */
    void setBackgroundImage(Material material, int mode) {
        if (mode == SET_WITHOUT_FADE) {
            // Uses the stored color with its own alpha, so the image shows at once.
            material.getCustomUniform(DefaultStuff.u_Value_id).setVector4(mBackgroundColor);
            // This is used to update the color immediately
            mGeoNode.setMaterial(material);
        } else {
            // Alpha is zeroed before the material is attached so the new image is first drawn
            // transparent and then raised by FadeIn.
            material.getCustomUniform(DefaultStuff.u_Value_id).setVector4(mBackgroundColor.x,
                    mBackgroundColor.y,
                    mBackgroundColor.z, 0.0f);
            mGeoNode.setMaterial(material);

            addController(new FadeIn(material));
        }
    }

    /**
     * Set a new color to the background.
     * 
     * @param backgroundColor vector4 with the background rgba information.
     */
    void setBackgroundColor(Vector4 backgroundColor) {
        // Fades read this field on every update, so a change during a fade alters the RGB at once.
        // With no material set yet, it only takes effect at the next setBackgroundImage.
        mBackgroundColor = backgroundColor;
        Material currentMaterial = mGeoNode.getMaterial();
        if (currentMaterial != null) {
            // Change color immediately.
            mGeoNode.getMaterial().getCustomUniform(DefaultStuff.u_Value_id)
                    .setVector4(mBackgroundColor);
        }
    }

    /**
     * Fade controller for fading in the background. This will fade the alpha
     * value of the backgroundColor to 1.0f, this will keep the current RGB and
     * just increase the alpha.
     */
    private class FadeIn implements NodeController {
        private Material mMaterial;
        private float mAlpha = 0.0f;

        /**
         * Constructor with a material. Sets visible true and initiates the
         * alpha value for the background color.
         * 
         * @param thisMaterial The material used to apply the new background
         *            color alpha value.
         */
        public FadeIn(Material thisMaterial) {
            mMaterial = thisMaterial;
            // Restarts from alpha 0 even if the image is fully shown, and makes the node visible
            // before the first update.
            mMaterial.getCustomUniform(DefaultStuff.u_Value_id).setVector4(mBackgroundColor.x,
                    mBackgroundColor.y,
                    mBackgroundColor.z, mAlpha);
            // set visible, if not already.
            setVisible(true);
        }

        @Override
        public boolean update(SceneNode node, long time, float deltaTime) {
            boolean active = false;
            if (mAlpha < 1.0f) {
                mAlpha += FADE_SPEED;
                active = true;
            }
            mMaterial.getCustomUniform(DefaultStuff.u_Value_id).setVector4(mBackgroundColor.x,
                    mBackgroundColor.y,
                    mBackgroundColor.z, mAlpha);
            return active;
        }
    }

    /**
     * Fade controller for fading out the background. Will fade
     * <code>mBackgroundColor</code>'s alpha value from 1.0f to 0.0f. Keeping
     * RGB values and just decreasing the alpha value.
     */
    private class FadeOut implements NodeController {
        private Material mMaterial;
        private float mAlpha = 1.0f;

        /**
         * Constructor
         * 
         * @param mat Material to apply to.
         */
        public FadeOut(Material mat) {
            mMaterial = mat;
        }

        @Override
        public boolean update(SceneNode node, long time, float deltaTime) {
            boolean active = false;
            // The node stays visible while fading. Once alpha reaches 0 it is hidden and false is
            // returned to end the fade.
            setVisible(true);
            if (mAlpha > 0.0f) {
                mAlpha -= FADE_SPEED;
                active = true;
            } else {
                setVisible(false);
            }
            mMaterial.getCustomUniform(DefaultStuff.u_Value_id).setVector4(mBackgroundColor.x,
                    mBackgroundColor.y,
                    mBackgroundColor.z, mAlpha);
            return active;
        }
    }

    /**
     * Fades in the background by gradually increasing the alpha value of the
     * color.
     */
    void fadeIn() {
        // A material must already be set, because the FadeIn constructor dereferences it.
        addController(new FadeIn(mGeoNode.getMaterial()));
    }

    /**
     * Fades out the background by gradually decreasing the alpha value of the
     * color.
     */
    void fadeOut() {
        // Always starts from alpha 1.0f, whatever the current alpha is, so the first update writes
        // 0.9.
        addController(new FadeOut(mGeoNode.getMaterial()));
    }
}
