// Stand-in for the Facebook SDK sign-in (com.facebook, not served by any registry). There is no
// Facebook app or web dialog here: a login succeeds only with the session token already set through
// AccessToken.setCurrentAccessToken (as the SDK keeps it after an earlier login), else it reports an
// error, as an unavailable sign-in service would.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * The result of a successful login.
 */
public class LoginResult {

    private final AccessToken mAccessToken;

    /**
     * @param accessToken the token of the new session
     */
    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * @return the token of the new session
     */
    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
