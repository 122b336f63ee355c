/*
 * Switches the app's online base address, first dealing with any signed-in account. It looks for
 * exactly one account of the first account type, then of the second; when none is found it signs
 * out and switches at once. When an account is found, it either keeps the account and only
 * switches, or removes it through AccountManager and, on success, signs out and switches. The
 * caller's callback receives the outcome on every path; after a failed removal the address is left
 * unchanged and a toast is shown.
 */
package com.sonyericsson.album.debug.playmemories.server;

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
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;
import com.sonyericsson.album.online.playmemories.common.ProviderUtils;
import com.sonyericsson.album.online.playmemories.login.PlayMemoriesAuthManager;

import java.io.IOException;

public final class ServerSwitcher {
    /**
     * Reports whether the address was switched. It is called either synchronously or later, from
     * the AccountManager callback after an account removal.
     */
    interface ServerChangedCallback {
        void onServerChanged(boolean isSuccess);
    }

    static void changeServer(final Context context, final String url,
            boolean keepAccount, final ServerChangedCallback callback) {
        Account account = getExistingAccount(context);
        // Keeping the account also skips sign-out, so the current sign-in state carries over to
        // the new server.
        if (account != null) {
            if (keepAccount) {
                setServerUrl(context, url);
                callback.onServerChanged(true);
            } else {
                removeAccount(context, account, new AccountRemovedCallback() {
                    @Override
                    public void onFinished(boolean isSuccess) {
                        // The address is switched only after the account is gone, so a failed
                        // removal leaves the old server and its account in place.
                        if (isSuccess) {
                            PlayMemoriesAuthManager.signOut(context);
                            setServerUrl(context, url);
                        } else {
                            String msg = context.getString(R.string.could_not_remove_account);
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        }
                        callback.onServerChanged(isSuccess);
                    }
                });
            }
        } else {
            PlayMemoriesAuthManager.signOut(context);
            setServerUrl(context, url);
            callback.onServerChanged(true);
        }
    }

    private interface AccountRemovedCallback {

        /**
         * Callback after an account removal.
         *
         * @param isSuccess True if the remove was successful, false otherwise.
         */
        void onFinished(boolean isSuccess);
    }

    private static void setServerUrl(Context context, String url) {
        // Updates the in-memory base address and also persists it in the debug options store, so
        // both hold the new value.
        PlayMemoriesServer.setBaseUrl(url);
        DebugOptionsStore.PlayMemories.setServerBaseUrl(context, url);
    }

    private static Account getExistingAccount(Context context) {
        Account account = null;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(ProviderUtils.getSneiAccountType(context));
        // Only a count of exactly one counts as found. Zero or several accounts of the first type
        // fall through to the second type, and zero or several of that type give null.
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

    private static void removeAccount(Context context, Account account, final AccountRemovedCallback callback) {
        AccountManager accountManager = AccountManager.get(context);
        // With a null handler, AccountManager runs the callback on the main thread. Each exception
        // path reports false, so the caller always gets an answer.
        accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
            @Override
            public void run(AccountManagerFuture<Boolean> accountManagerFuture) {
                try {
                    callback.onFinished(accountManagerFuture.getResult());
                } catch (OperationCanceledException e) {
                    Logger.d("Failed to remove account before switching server", e);
                    callback.onFinished(false);
                } catch (AuthenticatorException e) {
                    Logger.d("Failed to remove account before switching server", e);
                    callback.onFinished(false);
                } catch (IOException e) {
                    Logger.d("Failed to remove account before switching server", e);
                    callback.onFinished(false);
                }
            }
        }, null);
    }
}
