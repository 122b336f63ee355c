// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): one page of the nodes in the trash
package com.amazon.clouddrive.model;

import java.util.List;

/**
 * One page of the nodes in the trash.
 */
public class ListNodesInTrashResponse extends PagedResponse {

    /**
     * @param data the nodes of this page
     * @param nextToken the token of the next page, or null
     */
    public ListNodesInTrashResponse(List<Node> data, String nextToken) {
        super(data, nextToken);
    }
}
