// Stand-in for Google Play services auth (com.google.android.gms.auth, not served by any
// registry): thrown when Play services are missing or out of date.
package com.google.android.gms.auth;

/**
 * Play services are not available to answer a token request.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public GooglePlayServicesAvailabilityException(String message) {
        super(message, null);
    }
}
