package com.sonyericsson.album.online.socialcloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import com.sonyericsson.album.R;

/**
 * Base of the sign-in screens of Google services. It settles which Google account to use (the one
 * chosen before, the only one on the device, or the one the user picks) and hands it to
 * {@link #executeTokenTask(String)}, which fetches the service's token.
 */
public abstract class AbstractGoogleAccountActivity extends Activity {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final int REQUEST_PICK_ACCOUNT = 1001;

    /** The name of the account in use, null until one is settled. */
    protected String mAccountName;

    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressBar = new ProgressBar(this);
        mProgressBar.setVisibility(View.INVISIBLE);
        setContentView(mProgressBar);
        if (savedInstanceState == null) {
            chooseAccount();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_ACCOUNT) {
            String name = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                    : null;
            if (resultCode == RESULT_OK && name != null) {
                startTokenTask(name);
            } else {
                finish();
            }
        }
    }

    /**
     * Shows or hides the progress indicator; may be called from any thread.
     *
     * @param visibility a View visibility value
     */
    public void toggleProgressBar(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(visibility);
            }
        });
    }

    /**
     * Fetches the service token of the settled account.
     *
     * @param accountName the Google account's name
     */
    protected abstract void executeTokenTask(String accountName);

    private void chooseAccount() {
        Account[] accounts = AccountManager.get(this).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        String chosenBefore = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.selected_google_account), null);
        String name = null;
        for (Account account : accounts) {
            if (account.name.equals(chosenBefore)) {
                name = account.name;
            }
        }
        if (name == null && accounts.length == 1) {
            name = accounts[0].name;
        }
        if (name != null) {
            startTokenTask(name);
        } else {
            Intent pick = AccountManager.newChooseAccountIntent(null, null,
                    new String[] {GOOGLE_ACCOUNT_TYPE}, null, null, null, null);
            startActivityForResult(pick, REQUEST_PICK_ACCOUNT);
        }
    }

    private void startTokenTask(String accountName) {
        mAccountName = accountName;
        executeTokenTask(accountName);
    }
}
