// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): base of requests naming one node
package com.amazon.clouddrive.model;

/**
 * Base of requests that name one node by id.
 */
public class NodeIdRequest {

    private final String mId;

    /**
     * @param id the node id
     */
    public NodeIdRequest(String id) {
        mId = id;
    }

    /** @return the node id */
    public String getId() {
        return mId;
    }
}
