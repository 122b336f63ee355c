// Stand-in for the Facebook SDK sign-in (com.facebook, not served by any registry). There is no
// Facebook app or web dialog here: a login succeeds only with the session token already set through
// AccessToken.setCurrentAccessToken (as the SDK keeps it after an earlier login), else it reports an
// error, as an unavailable sign-in service would.
package com.facebook;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * An access token of the signed-in Facebook user with its granted permissions.
 */
public final class AccessToken {

    private static AccessToken sCurrent;

    private final String mToken;

    private final Set<String> mPermissions;

    private final Date mExpires;

    /**
     * @param token the token text
     * @param permissions the permissions granted
     * @param expires when the token expires
     */
    public AccessToken(String token, Set<String> permissions, Date expires) {
        mToken = token;
        mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
        mExpires = new Date(expires.getTime());
    }

    /**
     * @return the token of the current session, or null when nobody is signed in
     */
    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /**
     * @param token the token of the current session, or null to end it
     */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    /**
     * @return the token text
     */
    public String getToken() {
        return mToken;
    }

    /**
     * @return the permissions granted
     */
    public Set<String> getPermissions() {
        return mPermissions;
    }

    /**
     * @return when the token expires
     */
    public Date getExpires() {
        return new Date(mExpires.getTime());
    }
}
