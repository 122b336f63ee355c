// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): asks to move one node to the trash
package com.amazon.clouddrive.model;

/**
 * Asks to move one node to the trash.
 */
public class MoveNodeToTrashRequest extends NodeIdRequest {

    /**
     * @param id the node id
     */
    public MoveNodeToTrashRequest(String id) {
        super(id);
    }
}
