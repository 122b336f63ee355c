/*
 * Entry point for send and send-multiple intents. If an account of ACCOUNT_TYPE already exists, it
 * forwards the original extras to an external share activity and closes. With no account, it asks
 * AccountManager on a background task to add one, starts the returned setup intent, and forwards
 * the share only on a successful result. Every path ends in finish(), so the activity shows
 * nothing itself; it only routes to account setup or the share screen.
 */
package com.sonyericsson.album.online.plugins.flickr.share;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.plugins.flickr.utils.FlickrConstants;
import com.sonyericsson.album.util.Debug;

import java.io.IOException;

/**
 * ShareActivity is the gatekeeper of the user flow. Since it is the top level signin and other
 * activities should be launched from this one.
 */
public class ShareActivity extends Activity {

    /**
     * Passed to addAccount as the token type; ACCOUNT_TYPE must match the type the authenticator
     * registers, or getAccountsByType finds nothing.
     */
    private static final String AUTH_TOKEN_TYPE_ORDINARY = "ordinary";
    private static final String ACCOUNT_TYPE = "com.velnenor.flickr.account";
    private static final int LAUNCH_SHARE_UI = 1;
    private static final String IMAGE_SHARE_UI_ACTIVITY_CLASS_NAME =
            "com.velnenor.shareapplication.ShareApplicationActivity";
    private static final String IMAGE_SHARE_UI_PACKAGE_NAME = "com.velnenor.shareapplication";
    private static final String PLUGIN_EXTRA_ID = "com.sonyericsson.socialengine.PLUGIN_ID";
    private static final String PLUGIN_EXTRA_MESSAGE_LENGTH =
            "com.sonyericsson.socialengine.PLUGIN_MESSAGE_LENGTH";
    /**
     * Sent as PLUGIN_EXTRA_MESSAGE_LENGTH, so the share screen receives 300 as its message limit.
     */
    private static final int TITLE_LENGTH_LIMIT = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String action = intent.getAction();
        final Bundle extras = intent.getExtras();
        if (extras != null
                && (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))) {
            AccountManager am = AccountManager.get(this);
            Account[] flickrAccounts = am.getAccountsByType(ACCOUNT_TYPE);
            if (flickrAccounts.length > 0) {
                launchShareUI();
                finish();
            } else {
                // The future from addAccount blocks in getResult, so it runs on an AsyncTask; the
                // activity stays open until onPostExecute or onActivityResult calls finish.
                new AddAccountTask().execute(am);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case LAUNCH_SHARE_UI:
                // Setup counts as successful only with RESULT_OK and a non-null data intent; a
                // cancel or empty result just closes without sharing.
                if (resultCode == RESULT_OK && data != null) {
                    launchShareUI();
                }
                break;
            default:
                break;
        }
        finish();
    }

    private void launchShareUI() {
        final Intent intent = getIntent();
        final String action = intent.getAction();
        final Bundle extras = intent.getExtras();

        // The action and extras check from onCreate is repeated because this method is also
        // reached from onActivityResult.
        if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) && extras != null) {
            final Intent forwardIntent = new Intent();
            forwardIntent.setType(intent.getType());
            forwardIntent.setClassName(IMAGE_SHARE_UI_PACKAGE_NAME, IMAGE_SHARE_UI_ACTIVITY_CLASS_NAME);
            // SEND maps to the SHARE action and SEND_MULTIPLE to SHARE_MULTIPLE; the MIME type and
            // all extras are copied unchanged.
            if (Intent.ACTION_SEND.equals(action)) {
                forwardIntent.setAction("com.velnenor.socialengine.plugins.SHARE");
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                forwardIntent.setAction("com.velnenor.socialengine.plugins.SHARE_MULTIPLE");
            }
            extras.putString(PLUGIN_EXTRA_ID, FlickrConstants.AUTHORITY);
            extras.putInt(PLUGIN_EXTRA_MESSAGE_LENGTH, TITLE_LENGTH_LIMIT);
            forwardIntent.putExtras(extras);
            try {
                // If no activity matches the class name, startActivity throws and the failure is
                // only logged; the caller still finishes.
                startActivity(forwardIntent);
            } catch (ActivityNotFoundException anfe) {
                Logger.w(Debug.Log.format(ShareActivity.class, "No activity found to handle intent "
                        + intent.getAction()), anfe);
            }
        }
    }

    private Bundle addAccount(AccountManager am) throws OperationCanceledException, AuthenticatorException,
            IOException {
        // With a null Activity argument, the returned Bundle carries KEY_INTENT for the
        // authenticator's setup screen rather than starting it; onPostExecute launches that
        // intent.
        AccountManagerFuture<Bundle> future = am.addAccount(ACCOUNT_TYPE, AUTH_TOKEN_TYPE_ORDINARY, null, null, null,
                null, null);
        return future.getResult();
    }

    private class AddAccountTask extends AsyncTask<AccountManager, Void, Bundle> {

        @Override
        protected Bundle doInBackground(AccountManager... params) {
            Bundle accountBundle = null;
            try {
                // Any exception, including cancel and authenticator errors, is logged and becomes
                // a null result, which onPostExecute treats as failure and finishes.
                accountBundle = addAccount(params[0]);
            } catch (Exception e) {
                Logger.d(Debug.Log.format(ShareActivity.class, "Exception while adding flickr account; " + e));
            }
            return accountBundle;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            boolean launchAccountSetup = false;
            if (result != null && result.containsKey(AccountManager.KEY_INTENT)) {
                Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                if (intent != null) {
                    launchAccountSetup = true;
                    // Starting for result keeps this activity alive, so onActivityResult can
                    // forward the share after setup.
                    startActivityForResult(intent, LAUNCH_SHARE_UI);
                }
            }
            if (!launchAccountSetup) {
                finish();
            }
        }
    }
}
