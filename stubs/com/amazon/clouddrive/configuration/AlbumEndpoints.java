// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): the account's web endpoint.
package com.amazon.clouddrive.configuration;

/**
 * The account's web (retail) endpoint.
 */
public class AlbumEndpoints {

    private final String mRetailEndpoint;

    /**
     * @param retailEndpoint the web endpoint
     */
    public AlbumEndpoints(String retailEndpoint) {
        mRetailEndpoint = retailEndpoint;
    }

    /** @return the web endpoint */
    public String getRetailEndpoint() {
        return mRetailEndpoint;
    }
}
