// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): one page of a listing
package com.amazon.clouddrive.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of nodes and the token of the next page.
 */
public class PagedResponse {

    private final List<Node> mData;
    private final String mNextToken;

    /**
     * @param data the nodes of this page
     * @param nextToken the token of the next page, or null after the last page
     */
    public PagedResponse(List<Node> data, String nextToken) {
        mData = data == null ? new ArrayList<Node>() : data;
        mNextToken = nextToken;
    }

    /** @return the nodes of this page */
    public List<Node> getData() {
        return mData;
    }

    /** @return the token of the next page, or null */
    public String getNextToken() {
        return mNextToken;
    }
}
