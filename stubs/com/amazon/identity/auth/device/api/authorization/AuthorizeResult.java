// Stand-in for Amazon login (com.amazon.identity.auth, not served by any registry): answer of a token request.
package com.amazon.identity.auth.device.api.authorization;

/**
 * Answer of a token request; the token is null when nobody is signed in.
 */
public class AuthorizeResult {

    private final String mAccessToken;

    /**
     * @param accessToken the token, or null
     */
    public AuthorizeResult(String accessToken) {
        mAccessToken = accessToken;
    }

    /** @return the token, or null when nobody is signed in */
    public String getAccessToken() {
        return mAccessToken;
    }
}
