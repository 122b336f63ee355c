// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): joins the client to the sign-in.
package com.amazon.clouddrive.auth;

import com.amazon.identity.auth.device.authorization.api.AlbumAmazonAuthorizationManager;

/**
 * Joins the drive client to the sign-in manager and the scopes it asks for.
 */
public class AmazonAuthorizationConnectionFactory {

    private final AlbumAmazonAuthorizationManager mAuthorizationManager;
    private final String[] mScopes;

    /**
     * @param authorizationManager the sign-in manager
     * @param scopes the scopes asked for
     */
    public AmazonAuthorizationConnectionFactory(AlbumAmazonAuthorizationManager authorizationManager,
            String[] scopes) {
        mAuthorizationManager = authorizationManager;
        mScopes = scopes.clone();
    }

    /** @return the sign-in manager */
    public AlbumAmazonAuthorizationManager getAuthorizationManager() {
        return mAuthorizationManager;
    }

    /** @return the scopes asked for */
    public String[] getScopes() {
        return mScopes.clone();
    }
}
