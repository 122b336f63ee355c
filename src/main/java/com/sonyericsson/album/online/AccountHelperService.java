/*
 * Handles two intent actions on the IntentService worker thread and ignores any other action.
 * ACCOUNT_CHANGED rechecks the AccountManager: managePlayMemoriesAccount signs out when neither
 * account type has an account, and manageFlickrAccount stores whether an account of the
 * FlickrUtils type exists and broadcasts when that changes. MANAGE_UPDATE calls
 * ApplicationSettings.disableApplications, then enables or disables the authenticator service and
 * the plugin according to their availability checks.
 */
package com.sonyericsson.album.online;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sonyericsson.album.online.playmemories.common.ProviderUtils;
import com.sonyericsson.album.online.playmemories.login.PlayMemoriesAuthManager;
import com.sonyericsson.album.online.playmemories.login.PlayMemoriesAuthenticatorService;
import com.sonyericsson.album.online.plugins.flickr.utils.FlickrUtils;
import com.sonyericsson.album.util.ApplicationSettings;
import com.sonyericsson.album.util.FlickrAvailability;
import com.sonyericsson.album.util.PlayMemoriesAvailability;

/**
 * This class is meant to be a helper to determine the account status of the
 * different social network accounts that the user may or may not have
 * logged in to. The determination is done by checking the specific accounts
 * within the Android Account framework. Even Flickr is determined this way.
 */
public class AccountHelperService extends IntentService {

    public AccountHelperService() {
        super(AccountHelperService.class.getName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String action = intent.getAction();
        Context context = getApplicationContext();
        if ("com.sonyericsson.album.online.ACCOUNT_CHANGED".equals(action)) {
            AccountManager accountManager = AccountManager.get(context);
            managePlayMemoriesAccount(accountManager, context);
            manageFlickrAccount(accountManager, context);
        } else if ("com.sonyericsson.album.online.MANAGE_UPDATE".equals(action)) {
            ApplicationSettings.disableApplications(context);

            if (PlayMemoriesAvailability.isAvailable(context)) {
                // When PlayMemoriesAvailability passes, setWebLoginToCorrectState decides whether
                // the authenticator is enabled. Otherwise it is disabled outright.
                setWebLoginToCorrectState();
            } else {
                PlayMemoriesAuthenticatorService.disable(context);
            }
            if (FlickrAvailability.isAvailable(context)) {
                FlickrAvailability.enableFlickr(context);
            } else {
                FlickrAvailability.disableFlickr(context);
            }
        }
    }

    private void managePlayMemoriesAccount(final AccountManager accountManager, final Context context) {
        Account[] account = null;

        // The getSneiAccountType type is tried only when isSneiAccountManagerValid holds;
        // otherwise account stays null.
        if (PlayMemoriesAuthManager.isSneiAccountManagerValid(context)) {
            account = accountManager.getAccountsByType(ProviderUtils.getSneiAccountType(getApplicationContext()));
        }

        // Falls back to the getXperiaAccountType type when the first lookup was skipped or found
        // nothing.
        boolean isNoAccount = account == null || account.length == 0;
        if (isNoAccount) {
            account = accountManager.getAccountsByType(ProviderUtils.getXperiaAccountType(context));
        }

        // At this point account holds either a non-empty first result or the fallback result, so
        // sign-out happens only when no account of either type exists.
        if (account.length == 0) {
            PlayMemoriesAuthManager.signOut(context);
        }
    }

    private void manageFlickrAccount(final AccountManager accountManager, final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isSignedIn = accountManager.getAccountsByType(FlickrUtils.getAccountType(context)).length > 0;
        // The stored flag records the state seen on the previous run and defaults to false, so a
        // first sign-in counts as a change.
        boolean wasSignedInBeforeIntentWasSend = prefs.getBoolean("account_enabled", false);
        if (wasSignedInBeforeIntentWasSend != isSignedIn) {

            // First update the shared preferences.
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("account_enabled", isSignedIn);
            // commit writes synchronously, so the new flag is stored before the broadcast below is
            // sent.
            e.commit();

            // Then broadcast that the Flickr plugin has changed.
            Uri uriToProvider = new Uri.Builder()
                    .scheme("content")
                    .authority("com.sonyericsson.album.online.plugins.flickr")
                    .build();
            // The broadcast data is a content URI that carries only a scheme and the plugin
            // authority, with no path.
            Intent intent = new Intent("com.sonyericsson.socialengine.PLUGIN_CHANGED", uriToProvider);
            context.sendBroadcast(intent);
        }
    }

    private void setWebLoginToCorrectState() {
        // The authenticator is enabled only when isSneiAccountManagerValid is false, and it is
        // disabled otherwise.
        if (!PlayMemoriesAuthManager.isSneiAccountManagerValid(getApplicationContext())) {
            PlayMemoriesAuthenticatorService.enable(getApplicationContext());
        } else {
            PlayMemoriesAuthenticatorService.disable(getApplicationContext());
        }
    }

}
