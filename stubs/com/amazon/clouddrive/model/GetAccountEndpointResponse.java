// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): where the account is served
package com.amazon.clouddrive.model;

/**
 * Where the account's content and web pages are served.
 */
public class GetAccountEndpointResponse {

    private final String mContentUrl;
    private final String mRetailUrl;

    /**
     * @param contentUrl where the content is served
     * @param retailUrl where the web pages are served
     */
    public GetAccountEndpointResponse(String contentUrl, String retailUrl) {
        mContentUrl = contentUrl;
        mRetailUrl = retailUrl;
    }

    /** @return where the content is served */
    public String getContentUrl() {
        return mContentUrl;
    }

    /** @return where the web pages are served */
    public String getRetailUrl() {
        return mRetailUrl;
    }
}
