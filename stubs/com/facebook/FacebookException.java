// Stand-in for the Facebook SDK sign-in (com.facebook, not served by any registry). There is no
// Facebook app or web dialog here: a login succeeds only with the session token already set through
// AccessToken.setCurrentAccessToken (as the SDK keeps it after an earlier login), else it reports an
// error, as an unavailable sign-in service would.
package com.facebook;

/**
 * A failure of the SDK.
 */
public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public FacebookException(String message) {
        super(message);
    }
}
