// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): the nodes changed after a checkpoint
package com.amazon.clouddrive.model;

import java.util.List;

/**
 * The nodes changed after a checkpoint and the checkpoint to ask from next time.
 */
public class GetChangesResponse {

    private final List<Node> mNodes;
    private final String mCheckpoint;

    /**
     * @param nodes the changed nodes
     * @param checkpoint the checkpoint to ask from next time
     */
    public GetChangesResponse(List<Node> nodes, String checkpoint) {
        mNodes = nodes;
        mCheckpoint = checkpoint;
    }

    /** @return the changed nodes, empty when nothing changed */
    public List<Node> getNodes() {
        return mNodes;
    }

    /** @return the checkpoint to ask from next time */
    public String getCheckpoint() {
        return mCheckpoint;
    }
}
