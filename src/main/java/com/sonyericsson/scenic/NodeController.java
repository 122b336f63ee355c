package com.sonyericsson.scenic;

/**
 * This is the node controller interface. A SceneNode may have zero or more node controllers.
 * A node controller is for example used to update the transform of a SceneNode.
 * @see SceneNode#getControllers()
 * @see SceneNode#addController(NodeController)
 */
public interface NodeController {
    /**
     * Update the SceneNode.
     * @param node SceneNode to be updated.
     * @param currentTime Current time.
     * @param timeStep Time since last update.
     * @return True if this NodeController is still valid, else false. If this method returns false
     * it will be removed from the SceneNode's list of node controlers.
     */
    public boolean update(SceneNode node, long currentTime, float timeStep);
}
