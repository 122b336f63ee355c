// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): the node a get call found.
package com.amazon.clouddrive.model;

import java.util.List;

/**
 * The node a get call found, with its assets (other renditions) when it has any.
 */
public class GetNodeResponse extends Node {

    private List<Node> mAssets;

    /** @return the node's assets, or null when it has none */
    public List<Node> getAssets() {
        return mAssets;
    }

    /** @param assets the node's assets */
    public void setAssets(List<Node> assets) {
        mAssets = assets;
    }
}
