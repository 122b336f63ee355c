/*
 * Asks the account library for an account-creation intent and starts it for a result under the
 * create-account request code. If the library throws while building the intent, the error goes to
 * the parent's handler and nothing is started.
 */
package com.sonyericsson.album.online.playmemories.login;

import android.content.Intent;

import com.draratro.snei.np.android.account.exception.AccountManagerException;
import com.draratro.snei.np.android.account.intent.NpAccountIntentCreator;

/**
 * Activity used when a user will create a new account.
 *
 */
public class CreateAccountActivity extends LoginActivity {

    @Override
    void getNpamTicket(boolean registration) {
        try {
            Intent intent = NpAccountIntentCreator.createIntentForCreateAccount(
                    getApplicationContext(), "urn:service-entity:np", "YOUR_NP_SERVICE_ID", null);

            startActivityForResult(intent, PlayMemoriesRequestCodes.CREATE_ACCOUNT_REQUEST_CODE);
        } catch (AccountManagerException e) {
            handleAccountManagerException(e);
        }
    }
}
