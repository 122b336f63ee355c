package com.sonyericsson.album.online;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.ThreadUtil;

public class AccountInfoUtil {

    private AccountInfoUtil() {
    }

    /**
     * Verify if the provided account name exists in android account manager or not
     * @param info a holder object which contains information regarding the account.
     * @param accountType The account type.
     * @param context Any Android context
     * @return true if the account exists, otherwise false.
     */
    public static boolean isAccountAvailable(final AccountInfo info, String accountType, final Context context) {
        // Throws when called on the main thread, because the account query blocks.
        ThreadUtil.throwsIfRunningOnMainThread();
        Preconditions.checkNotNull(context);

        final String accountName = info.getAccountName();

        final Account[] accounts = AccountUtil.getAccounts(AccountManager.get(context), accountType);

        // A null or empty name, or no accounts of this type, gives false.
        return AccountUtil.getAccountByName(accounts, accountName) != null;
    }
}
