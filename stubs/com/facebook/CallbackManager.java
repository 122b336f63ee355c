// Stand-in for the Facebook SDK sign-in (com.facebook, not served by any registry). There is no
// Facebook app or web dialog here: a login succeeds only with the session token already set through
// AccessToken.setCurrentAccessToken (as the SDK keeps it after an earlier login), else it reports an
// error, as an unavailable sign-in service would.
package com.facebook;

import android.content.Intent;

/**
 * Routes activity results to the SDK callbacks registered with it.
 */
public interface CallbackManager {

    /**
     * @param requestCode the request code
     * @param resultCode the result code
     * @param data the result data
     * @return true when the result was for the SDK
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Creates callback managers.
     */
    class Factory {

        private Factory() {
        }

        /**
         * @return a new manager
         */
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Logins of this stand-in end at once and start no screen, so no result is
                    // ever for the SDK.
                    return false;
                }
            };
        }
    }
}
