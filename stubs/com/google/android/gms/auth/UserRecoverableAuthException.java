// Stand-in for Google Play services auth (com.google.android.gms.auth, not served by any
// registry): a failure the user can mend through the screen its intent starts.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token request failed in a way the user can mend, e.g. by granting access.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    private static final long serialVersionUID = 1L;

    private final Intent mIntent;

    /**
     * @param message the reason
     * @param intent the screen that lets the user mend it, or null
     */
    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /**
     * @return a copy of the intent of the mending screen, or null
     */
    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
