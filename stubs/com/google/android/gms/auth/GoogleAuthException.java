// Stand-in for Google Play services auth (com.google.android.gms.auth, not served by any
// registry): the failure of a token request.
package com.google.android.gms.auth;

/**
 * A token request failed for good.
 */
public class GoogleAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public GoogleAuthException(String message) {
        super(message);
    }
}
