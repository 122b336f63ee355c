/*
 * Holds a GraphRenderer's camera in a Java field; getCamera returns whatever setCamera last
 * stored, null until then.
 */
package com.sonyericsson.scenic.render.graph;

import com.sonyericsson.scenic.Camera;

public abstract class AbstractRenderer implements GraphRenderer {

    private Camera mCamera;

    @Override
    public Camera getCamera() {
        return mCamera;
    }

    @Override
    public void setCamera(Camera camera) {
        mCamera = camera;
    }

}
