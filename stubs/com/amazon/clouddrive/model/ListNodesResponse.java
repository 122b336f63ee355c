// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): one page of the nodes outside the trash
package com.amazon.clouddrive.model;

import java.util.List;

/**
 * One page of the nodes outside the trash.
 */
public class ListNodesResponse extends PagedResponse {

    /**
     * @param data the nodes of this page
     * @param nextToken the token of the next page, or null
     */
    public ListNodesResponse(List<Node> data, String nextToken) {
        super(data, nextToken);
    }
}
