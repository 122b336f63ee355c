/*
 * Fetches a Google OAuth2 token with the Picasa data scope for the chosen account on a background
 * task. It wraps the token in a service token handler with its shortened expire time, saves the
 * account name in default shared preferences, then starts a content sync and finishes. On a
 * user-recoverable auth error, the permission screen supplied by the exception is started for a
 * result. onActivityResult then retries the fetch on acceptance, or shows a toast and finishes on
 * refusal. The task reaches the activity only through a weak reference, so nothing is done if the
 * activity has gone.
 */
package com.sonyericsson.album.online.socialcloud.picasa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.common.ServiceTokenHandler;
import com.sonyericsson.album.online.common.ServiceTokenHandlerFactory;
import com.sonyericsson.album.online.socialcloud.AbstractGoogleAccountActivity;
import com.sonyericsson.album.online.socialcloud.syncer.SocialCloudSyncHelper;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.Preconditions;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Performs the actual flow of the access token fetching.
 */
public class PicasaAuthActivity extends AbstractGoogleAccountActivity {

    private static final String SCOPE = "oauth2:https://picasaweb.google.com/data/";
    /**
     * Request code that ties the permission screen's result back to onActivityResult.
     */
    private static final int REQUEST_PERMISSION_TO_ACCESS_PICASA = 12345;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PERMISSION_TO_ACCESS_PICASA) {
            // Result of the permission screen launched for a recoverable auth error
            if (resultCode == RESULT_OK) {
                // We Have permission so try again
                executeTokenTask(mAccountName);
            } else {
                Toast.makeText(this, getResources().getString(R.string.album_online_accept_permissions),
                        Toast.LENGTH_LONG)
                        .show();
                // Without permission no token can be fetched, so the flow ends here.
                finish();
            }
        }
    }

    @Override
    protected void executeTokenTask(String accountName) {
        new FetchToken(this, accountName).execute();
    }

    /**
     * Yields the filled token handler, or null when the activity is gone or getToken failed;
     * onPostExecute acts only on a non-null result.
     */
    private static class FetchToken extends AsyncTaskWrapper<Void, Void, ServiceTokenHandler> {

        private final String mAccountName;
        private final WeakReference<PicasaAuthActivity> mWeakAcitivty;

        public FetchToken(PicasaAuthActivity activity, String accountName) {
            mWeakAcitivty = new WeakReference<PicasaAuthActivity>(Preconditions.checkNotNull(activity));
            mAccountName = Preconditions.checkNotEmpty(accountName);
        }

        @Override
        protected ServiceTokenHandler doInBackground(Void... params) {
            final PicasaAuthActivity activity = mWeakAcitivty.get();
            ServiceTokenHandler picasaHandler = null;

            if (activity != null) {
                try {
                    activity.toggleProgressBar(View.VISIBLE);
                    Context context = activity.getApplicationContext();
                    String serviceName = context.getResources().getString(R.string.picasa);
                    // GoogleAuthUtil.getToken blocks on the network and must not run on the main
                    // thread, which is why this sits in doInBackground.
                    String token = GoogleAuthUtil.getToken(activity, mAccountName, SCOPE);
                    picasaHandler = ServiceTokenHandlerFactory.create(serviceName, activity);
                    picasaHandler.setToken(token);

                    // Reached only after getToken succeeded, so an account is saved only once a
                    // token for it was obtained.
                    persistAccountName(context);

                    long expireTime = GoogleExpireTimeUtil.getExpireTime(token);
                    // If the expire-time lookup fails, the token is still kept and used, just
                    // without an expire time from this call.
                    if (GoogleExpireTimeUtil.isValid(expireTime)) {
                        picasaHandler.setExpireTime(expireTime);
                    }
                } catch (GooglePlayServicesAvailabilityException e) {
                    Logger.w("Google play services is not available!");
                } catch (UserRecoverableAuthException e) {
                    Intent intent = e.getIntent();
                    if (intent != null) {
                        // The activity is non-null here because of the check above; its result
                        // returns through onActivityResult.
                        activity.startActivityForResult(intent, REQUEST_PERMISSION_TO_ACCESS_PICASA);
                        Logger.d("Launching permission to access Picasa screen!");
                    }
                } catch (IOException | GoogleAuthException e) {
                    Logger.w("Got exception when fetching picasa token! " + e.getMessage());
                }
            }
            return picasaHandler;
        }

        @Override
        protected void onPostExecute(ServiceTokenHandler picasaHandler) {
            PicasaAuthActivity activity = mWeakAcitivty.get();
            if (activity != null && picasaHandler != null) {
                final Context context = activity.getApplicationContext();
                SocialCloudSyncHelper.launchContentSync(context,
                        context.getResources().getString(R.string.picasa),
                        picasaHandler.getToken(),
                        false);
                // Finishes only on success; after a failure the activity stays open.
                activity.finish();
            }
        }

        private void persistAccountName(Context context) {
            SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String selectedGoogleAccountKey = context.getResources().getString(R.string.selected_google_account);
            // commit writes synchronously, which is acceptable because this runs on the background
            // thread.
            defaultSharedPrefs.edit().putString(selectedGoogleAccountKey, mAccountName).commit();
        }
    }
}
