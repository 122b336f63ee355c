package com.sonyericsson.album.fullscreen;

import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.Transform;

/**
 * The parent class for tilesceneNode.
 */
public class TileParentSceneNode extends SceneNode {

    /**
     * Field initializers run before the increment below, so the first node's child is named "Child
     * TileSceneNode0".
     */
    private TileSceneNode mTileSceneNode = new TileSceneNode("Child TileSceneNode" + sItemnumber);
    private Transform mTransform;
    private static int sItemnumber = 0;

    /**
     * @param name Name of the Parent Node
     */
    public TileParentSceneNode(String name) {
        super(name);
        sItemnumber++;
        // Caches the base transform, because the override below returns this field.
        mTransform = super.getTransform();
        addChild(mTileSceneNode);
    }

    /**
     * Get Child Tilescene node.
     *
     * @return Child Tilescene Node
     */
    public TileSceneNode getTileSceneNode() {
        return mTileSceneNode;
    }

    /**
     * Get transform of the parent scenenode.
     *
     * @return Transform
     */
    @Override
    public Transform getTransform() {
        return mTransform;
    }
}
