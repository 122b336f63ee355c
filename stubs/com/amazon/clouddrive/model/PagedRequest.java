// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): base of listing requests
package com.amazon.clouddrive.model;

/**
 * Base of listing requests that read page by page.
 */
public class PagedRequest {

    private String mStartToken;

    /** @return the token of the page to read, or null for the first */
    public String getStartToken() {
        return mStartToken;
    }

    /** @param startToken the token of the page to read */
    public void setStartToken(String startToken) {
        mStartToken = startToken;
    }
}
