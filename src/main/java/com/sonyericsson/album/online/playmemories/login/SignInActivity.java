/*
 * Starts sign-in by asking an external account library for an authentication intent and launching
 * it for a result under the authentication request code.
 */
package com.sonyericsson.album.online.playmemories.login;

import android.content.Intent;

import com.draratro.snei.np.android.account.exception.AccountManagerException;
import com.draratro.snei.np.android.account.intent.NpAccountIntentCreator;

/**
 * Handles PlayMemories Online sign in.
 */
public class SignInActivity extends LoginActivity {

    /**
     * Building the intent can throw AccountManagerException; nothing is then started and the
     * inherited handler deals with the exception.
     */
    @Override
    void getNpamTicket(boolean registration) {
        try {
            Intent intent = NpAccountIntentCreator.createIntentForAuthenticate(getApplicationContext(),
                    "urn:service-entity:np",
                    "NP_CLIENT_ID_PLACEHOLDER",
                    null,
                    true);
            // The reply comes back through onActivityResult with this request code.
            startActivityForResult(intent, PlayMemoriesRequestCodes.AUTHENTICATION_REQUEST_CODE);
        } catch (AccountManagerException e) {
            handleAccountManagerException(e);
        }
    }

}
