/*
 * Builds the globe's scene subtree: the earth plane node from the ScenicX library, given the earth
 * shader and an opaque white material, and an optional cloud layer attached as its child.
 * setupCloud must run after the constructor because it adds the cloud under the earth object.
 * Until it runs, doUpdate does nothing. After that, each update spins the clouds about the Y axis.
 */
package com.sonyericsson.album.places.globe;

import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.ScenicxObject;
import com.sonyericsson.scenic.shaders.ShaderProgram;
import com.sonyericsson.scenic.ui.UiBase;

/**
 * This is the earth and clouds which are rendered on to the sphere.
 */
public class Earth extends UiBase {

    private static final String SCENE_NODE_NAME = "Earth";

    private static final String NODE_INSTANCE_EARTH_PLANE = "EarthPlane";
    private static final String NODE_INSTANCE_CLOUDE_PLANE = "CloudePlane";

    private static final String U_PHONG_SHININESS = "u_phong_shininess";
    private static final float PHONG_SHININESS = 50.0f;

    private ScenicxObject mCloud;

    private final ScenicxObject mEarthObject;

    private Transform mCloudTransform;

    /**
     * Constructor.
     *
     * @param resources the ScenicX resources containing the earth node instance
     * @param globeDefaultStuff provides the earth shader program
     */
    public Earth(ResourceLibrary resources, GlobeDefaultStuff globeDefaultStuff) {
        super(new SceneNode(SCENE_NODE_NAME));

        mEarthObject = resources.getNodeInstance(NODE_INSTANCE_EARTH_PLANE);
        // A missing node is fatal, because the globe cannot be built without it.
        if (mEarthObject == null) {
            throw new IllegalStateException("Could not find node instance: "
                    + NODE_INSTANCE_EARTH_PLANE);
        }


        ShaderProgram shader = globeDefaultStuff.getEarthShader();
        // Every geometry of the earth node gets the same material settings, including the custom
        // shininess uniform.
        for (GeometryNode geoNode : mEarthObject.getGeometries()) {
            geoNode.getMaterial().setDiffuse(1, 1, 1, 1);
            geoNode.getMaterial().getCustomUniform(U_PHONG_SHININESS).setFloat(PHONG_SHININESS);
            geoNode.getMaterial().setShader(shader);
            geoNode.getMaterial().setTransparent(false);
        }

        getRoot().addChild(mEarthObject);

    }

    public void setupCloud (ResourceLibrary resources, GlobeDefaultStuff globeDefaultStuff) {
        mCloud = resources.getNodeInstance(NODE_INSTANCE_CLOUDE_PLANE);
        if (mCloud == null) {
            throw new IllegalStateException("Could not find node instance: "
                    + NODE_INSTANCE_CLOUDE_PLANE);
        }

        ShaderProgram shader = globeDefaultStuff.getCloudShader();
        for (GeometryNode geoNode : mCloud.getGeometries()) {
            geoNode.getMaterial().setSpecular(0.1f, 0.1f, 0.1f, 0.1f);
            geoNode.getMaterial().getCustomUniform(U_PHONG_SHININESS).setFloat(PHONG_SHININESS);
            geoNode.getMaterial().setShader(shader);
        }

        mCloudTransform = mCloud.getTransform();
        // Scaling by 1.01 puts the cloud shell just outside the earth surface, and adding it under
        // the earth object makes it follow the earth's transform.
        mCloudTransform.scale(1.01f);
        mEarthObject.addChild(mCloud);
    }

    @Override
    protected void doUpdate(float deltaTime) {
        // Null until setupCloud has run.
        if (mCloudTransform != null) {
            // A fixed step each update that is not scaled by deltaTime, so the cloud speed follows
            // the frame rate.
            mCloudTransform.rotate(0.01f, 0, 1, 0);
        }
    }

    /**
     * Gets the Earth object.
     *
     * @return The Earth object.
     */
    public ScenicxObject getEarthObject() {
        return mEarthObject;
    }

}
