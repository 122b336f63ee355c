/*
 * Draws the globe view's background as a textured cube whose faces sit ten units from its center.
 * A controller on the cube's geometry node moves the cube each frame, using the camera's position
 * and view direction, so it follows the camera instead of staying fixed in the scene.
 */
package com.sonyericsson.album.places.globe;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.NodeController;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.geometry.Box;
import com.sonyericsson.scenic.math.Matrix3;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.ui.UiBase;

/**
 * Draws the background of the globe view
 */
public class SkyBox extends UiBase {

    private static final String SCENE_NODE_NAME = "SkyBox";
    private static final float SKYBOX_PLACEMENT_OFFSET = 10f;
    /**
     * A side length of twice the offset puts each face ten units from the center.
     */
    private static final float SKYBOX_SIZE = SKYBOX_PLACEMENT_OFFSET * 2f;

    private final GeometryNode mSkyBoxGeometryNode;

    /**
     * Creates the background of the globe view.
     *
     * @param asset
     *            holds references to globe material assets.
     */
    public SkyBox(GlobeDefaultStuff asset) {
        super(new SceneNode(SCENE_NODE_NAME));
        mSkyBoxGeometryNode = new GeometryNode(SCENE_NODE_NAME);
        mSkyBoxGeometryNode.setMaterial(asset.getSkyBoxMaterial());
        mSkyBoxGeometryNode.setMesh(new Box(SKYBOX_SIZE, SKYBOX_SIZE, SKYBOX_SIZE));
        mSkyBoxGeometryNode.addController(new SkyController());
        getRoot().addChild(mSkyBoxGeometryNode);
    }

    private static class SkyController implements NodeController {
        /* These 2 variables are used for optimization in the update method only. */
        Matrix3 mWorldRot = new Matrix3();
        Vector3 mTransDir = new Vector3();

        @Override
        public boolean update(SceneNode node, long absTime, float dt) {
            Camera camera = node.findCamera();
            if (camera != null) {
                // With the camera at z 4, the offset length is 10 - 4 = 6.
                float distance = SKYBOX_PLACEMENT_OFFSET - camera.getPosition().z;
                // Inverting the node's world rotation puts the world-space offset into the node's
                // local axes, so rotating a parent node does not swing the box away.
                node.getWorldTransform().getMatrix().get3x3(mWorldRot);
                mWorldRot.invert();
                camera.getDirection(mTransDir);
                mTransDir.mul(distance);
                mTransDir.mul(mWorldRot);
                // The transform is reset first so that translations do not pile up from frame to
                // frame.
                node.getTransform().setIdentity().translate(mTransDir);
                return true;
            }
            return false;
        }
    }
}
