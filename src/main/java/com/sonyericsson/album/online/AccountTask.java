package com.sonyericsson.album.online;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.sonyericsson.album.online.socialcloud.AccountHolder;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.Preconditions;

import java.lang.ref.WeakReference;

/**
 * Fetches all accounts and selected preferred account off the main thread.
 */
public class AccountTask extends AsyncTaskWrapper<Void, Void, AccountHolder> {

    /**
     * Held weakly so a pending task does not keep the context alive.
     */
    private final WeakReference<Context> mWeakContext;
    private final String mAccountType;

    private AccountListener mListener;

    protected AccountInfo mAccountInfo;

    /**
     * Construct a new AccountTask with the given data
     * @param context The Context to load the account info
     * @param listener Listener that will be notified upon task completion
     * @param accountType The type of account to fetch (ex. "com.google")
     * @param info a holder object that contains info regarding the preferred account (ex. selected account in settings)
     */
    public AccountTask(Context context, AccountListener listener, String accountType, AccountInfo info) {
        mWeakContext = new WeakReference<>(Preconditions.checkNotNull(context));
        mListener = Preconditions.checkNotNull(listener);
        mAccountType = Preconditions.checkNotEmpty(accountType);
        mAccountInfo = info;
    }

    @Override
    protected AccountHolder doInBackground(Void... params) {
        final String preferredAccountName;
        // With no AccountInfo, the listener receives a null preferred account.
        if (mAccountInfo != null) {
            preferredAccountName = mAccountInfo.getAccountName();
        } else {
            preferredAccountName = null;
        }
        // Runs on a worker thread, which satisfies the off-main-thread rule of
        // AccountUtil.getAccounts.
        final AccountManager accountManager = AccountManager.get(mWeakContext.get());

        Account[] accounts = AccountUtil.getAccounts(accountManager, mAccountType);

        return new AccountHolder(preferredAccountName, accounts);
    }

    @Override
    protected void onCancelled(AccountHolder accountHolder) {
        // Dropping the listener on cancel means no result is delivered and no reference is kept.
        mListener = null;
    }

    @Override
    protected void onPostExecute(AccountHolder accountHolder) {
        mListener.onAccounts(accountHolder.getAccounts(), accountHolder.getPreferredSelected(), mAccountType);

        // Cleared after delivery, so each task reports at most once.
        mListener = null;

    }
}
