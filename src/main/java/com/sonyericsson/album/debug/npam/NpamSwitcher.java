/*
 * Switches the NPAM environment, first removing any existing account. An account is looked up by
 * the SNEI type, then by the Xperia type. If one is found, AccountManager removes it
 * asynchronously, and only a confirmed removal leads to sign-out and saving the new environment.
 * With no account, sign-out and saving happen at once. In every case the caller's callback runs
 * exactly once: true when the environment was changed, false when removal failed.
 */
package com.sonyericsson.album.debug.npam;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.DebugOptionsStore;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.common.ProviderUtils;
import com.sonyericsson.album.online.playmemories.login.PlayMemoriesAuthManager;

import java.io.IOException;

/**
 * Changes the {@code NPAM} environment to be used, see {@link NpamEnvironment}.
 * An existing account is removed before the environment is changed.
 */
public final class NpamSwitcher {

    /**
     * Receives true when the environment was stored, and false when the existing account could not
     * be removed and nothing was changed.
     */
    interface NpamChangedCallback {
        void onNpamEnvironmentChanged(boolean correctlyRemovedAccounts);
    }

    private interface AccountRemovedCallback {
        void onFinished(boolean closedAccount);
    }

    static void changeEnvironment(final Context context, final NpamEnvironment environment,
            final NpamChangedCallback callback) {
        // A null account means no single account was found, so the switch goes ahead without
        // removing anything.
        final Account account = getExistingAccount(context);
        if (account != null) {
            removeAccount(context, account, new AccountRemovedCallback() {
                @Override
                public void onFinished(boolean closedAccount) {
                    if (closedAccount) {
                        PlayMemoriesAuthManager.signOut(context);
                        DebugOptionsStore.PlayMemories.setNpamEnvironment(context, environment);
                    } else {
                        Toast.makeText(context, context.getString(R.string.could_not_remove_account),
                                Toast.LENGTH_LONG).show();
                    }
                    // Runs on both outcomes so the caller always learns how the switch ended.
                    callback.onNpamEnvironmentChanged(closedAccount);
                }
            });
        } else {
            PlayMemoriesAuthManager.signOut(context);
            DebugOptionsStore.PlayMemories.setNpamEnvironment(context, environment);
            callback.onNpamEnvironmentChanged(true);
        }
    }

    /**
     * Only an account type with exactly one account counts. For example, two SNEI accounts fall
     * through to the Xperia lookup, and zero or several Xperia accounts then give null.
     */
    private static Account getExistingAccount(Context context) {
        Account account = null;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager
                .getAccountsByType(ProviderUtils.getSneiAccountType(context));
        if (accounts.length == 1) {
            account = accounts[0];
        } else {
            accounts = accountManager.getAccountsByType(ProviderUtils.getXperiaAccountType(context));
            if (accounts.length == 1) {
                account = accounts[0];
            }
        }
        return account;
    }

    private static void removeAccount(Context context, Account account, AccountRemovedCallback callback) {
        final AccountManager accountManager = AccountManager.get(context);
        final AccountRemovedCallback accountRemovedCallback = callback;
        // Every outcome calls the callback: a cancelled operation, an authenticator error or an
        // I/O error each report false. With a null Handler, AccountManager runs this callback on
        // the main thread, which the Toast in changeEnvironment needs.
        accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
            @Override
            public void run(AccountManagerFuture<Boolean> accountManagerFuture) {
                try {
                    // getResult gives the removal result, and it can still be false without an
                    // exception being thrown.
                    accountRemovedCallback.onFinished(accountManagerFuture.getResult());
                } catch (OperationCanceledException e) {
                    Logger.d("Failed to remove account before changing npam environment", e);
                    accountRemovedCallback.onFinished(false);
                } catch (AuthenticatorException e) {
                    Logger.d("Failed to remove account before changing npam environment", e);
                    accountRemovedCallback.onFinished(false);
                } catch (IOException e) {
                    Logger.d("Failed to remove account before changing npam environment", e);
                    accountRemovedCallback.onFinished(false);
                }
            }
        }, null);
    }
}
