package com.sonyericsson.album.online.playmemories.login;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sonyericsson.album.online.playmemories.common.ProviderUtils;

/**
 * Helper class to handle sign in with account manager. This class does not support many features
 * like auth token management; only adding an account is supported.
 */
public class PlayMemoriesAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used for the AccountManager lookup and as the context of the login intent.
     */
    private final Context mContext;

    /**
     * Constructor.
     *
     * @param context The application context
     */
    public PlayMemoriesAuthenticator(final Context context) {
        super(context);
        mContext = context;
    }

    /**
     * The user wants to add an account with the specified account type. Returns an Intent that will
     * launch the sign in activity, or an error if an account of this type already exists.
     *
     * @param response The object used for sending account details back to account manager
     * @param accountType The account type of the account to be created
     * @param authTokenType The tokenType that the user is requesting an account for or an empty
     *            string
     * @param requiredFeatures The required features desired in the new account or null if no
     *            required feature is needed
     * @param options The bundle to be passed as options to the new account or null
     * @return a Bundle result containing either {@link AccountManager#KEY_INTENT} with the intent
     *         to be used to sign in, or {@link AccountManager#KEY_ERROR_CODE} and
     *         {@link AccountManager#KEY_ERROR_MESSAGE} if an account already exists
     */
    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType,
            final String authTokenType, final String[] requiredFeatures, final Bundle options)
                    throws NetworkErrorException {
        Bundle reply = new Bundle();

        // If there is already an account of this type, return an error.
        // Current implementation only allows one active account.
        AccountManager accountManager = AccountManager.get(mContext);
        // Only accounts of the requested type count, and a single existing one is enough to
        // refuse.
        Account[] accounts = accountManager.getAccountsByType(accountType);
        // A null array is treated the same as no accounts.
        if (accounts != null && accounts.length != 0) {
            // The failure is returned in the bundle as an error code and message rather than
            // thrown, so AccountManager passes it on to the requesting app.
            reply.putInt(AccountManager.KEY_ERROR_CODE, 8);
            String errorMessage = "Only one " + ProviderUtils.getXperiaAccountType(mContext)
                    + " account is currently supported";
            reply.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
        } else {
            // The response travels with the intent so the login activity can report the final
            // result back to AccountManager.
            Intent intent = new Intent(mContext, PlayMemoriesWebLoginActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            reply.putParcelable(AccountManager.KEY_INTENT, intent);
        }

        // Exactly one outcome is set: either KEY_INTENT or the error keys. authTokenType,
        // requiredFeatures and options are never read.
        return reply;
    }

    /**
     * This and every other operation below throws, so any AccountManager request other than adding
     * an account fails.
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        throw new UnsupportedOperationException("This method is not supported");
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException("This method is not supported");
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException("This method is not supported");
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException("This method is not supported");
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) throws NetworkErrorException {
        throw new UnsupportedOperationException("This method is not supported");
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        throw new UnsupportedOperationException("This method is not supported");
    }
}
