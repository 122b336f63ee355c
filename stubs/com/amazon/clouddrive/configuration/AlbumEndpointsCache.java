// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): remembers the account's endpoints.
package com.amazon.clouddrive.configuration;

/**
 * Remembers the endpoints once they were asked for.
 */
public class AlbumEndpointsCache {

    private AlbumEndpoints mAlbumEndpoints;

    /** @return the remembered endpoints, or null */
    public synchronized AlbumEndpoints getAlbumEndpoints() {
        return mAlbumEndpoints;
    }

    /** @param albumEndpoints the endpoints to remember */
    public synchronized void setAlbumEndpoints(AlbumEndpoints albumEndpoints) {
        mAlbumEndpoints = albumEndpoints;
    }
}
