package com.sonyericsson.scenic.fx;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.render.RenderState;

/**
 * Interface for basic effects in the scene graph. An Effect is an object that can continuously
 * apply temporal effects to geometry nodes just before rendering.
 */
public interface Effect {

    /**
     * This method is invoked when an intercepted geometry node is rendered during the render phase.
     * Intercepted means drawn with an effect in use. The implementation should apply the effect to
     * the geometry node or other data that is used throughout the render process of the geometry
     * node that is passed in.
     * 
     * @param camera The camera that cause the node to be rendered.
     * @param geometryNode The geometry node that is being rendered.
     * @param mesh The current mesh of the geometry node being rendered.
     * @param material The material of the geometry node being rendered, or null if no material is
     *            set.
     * @param renderState The render state of the geometry node being rendered, or null if no render
     *            state is set.
     */
    void onRender(Camera camera, GeometryNode geometryNode, Mesh mesh, Material material,
            RenderState renderState);

}
