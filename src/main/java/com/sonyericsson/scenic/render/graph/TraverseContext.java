/*
 * Context for GraphRenderer.traverse: the current and parent cameras, the root node, and traversal
 * optionally given a camera and a Traverser.
 */
package com.sonyericsson.scenic.render.graph;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;

public interface TraverseContext {

    public Camera getCamera();

    public Camera getParentCamera();

    public SceneNode getRoot();

    public void traverse();

    public void traverse(Camera camera);

    public void traverse(Traverser traverser, Camera camera);

}
