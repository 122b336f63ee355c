/*
 * Walks a scene from a start node with a camera, then exposes the resulting GeometryNodes by count
 * and index.
 */
package com.sonyericsson.scenic.render.graph;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;

public interface Traverser {

    public int getNumResultItems();

    public GeometryNode getResultItem(int idx);

    public void traverse(SceneNode sceneNode, Camera camera);
}
