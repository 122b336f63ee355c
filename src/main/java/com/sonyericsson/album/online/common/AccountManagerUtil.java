package com.sonyericsson.album.online.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.sonyericsson.album.util.Preconditions;

/**
 * Utility class for Android accounts.
 */
public final class AccountManagerUtil {

    private AccountManagerUtil() {
        // Intentionally left blank.
    }

    /**
     * Verifies if an account(s) of specified account type is available on the device.
     *
     * @param context The context
     * @param accountType Identifier for an account to verify
     * @return True if an account is available for the named service, otherwise false.
     */
    public static boolean isAccountAvailable(Context context, String accountType) {
        // A null context fails here, before AccountManager.get is reached.
        Preconditions.checkNotNull(context);
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(accountType);
        // getAccountsByType returns an empty array when nothing matches. True therefore means at
        // least one account of this type, regardless of how many.
        return (accounts.length > 0);
    }
}
