package com.sonyericsson.album.online;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.Utils;

import java.io.IOException;

/**
 * This class contains utility functions for interacting with an AccountManager object,
 * wrapping needed exceptions and ensuring the correct thread is used.
 */
public class AccountUtil {

    /**
     * Static helpers only.
     */
    private AccountUtil() {
    }

    /**
     * Retrieves all accounts of the provided type.
     * Note: This method can be heavy and should not be done on main thread. Also it may throw unexpected exceptions which won't be handled here.
     * @param accountManager the account manager to use, it is recommended to use the same instance all the time.
     * @param accountType The account type.
     * @return An array with accounts or an empty array if there aren't any.
     */
    public static Account[] getAccounts(AccountManager accountManager, String accountType) {

        Account[] accounts = new Account[0];
        try {
           // Null features match every account of the type. getResult() blocks until the query
           // finishes.
           accounts =  accountManager.getAccountsByTypeAndFeatures(accountType, null, null,
                    null).getResult();

        } catch (OperationCanceledException | AuthenticatorException | IOException e) {
            Logger.w("Error while fetching account!");
        }
        return accounts;
    }

    /**
     * Returns the account with given name.
     * @param accounts An array with all existing accounts.
     * @param name The name of the account to find.
     * @return the account with given name or null if there aren't any accounts with the given name.
     */
    public static Account getAccountByName(Account[] accounts, String name) {
        // A null or empty name never matches, even against accounts with an empty name.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        if (Utils.isEmpty(accounts)) {
            return null;
        }
        for (Account account : accounts) {
            // Exact, case-sensitive match. The first match wins when names repeat.
            if (name.equals(account.name)) {
                return account;
            }
        }
        return null;
    }
}
