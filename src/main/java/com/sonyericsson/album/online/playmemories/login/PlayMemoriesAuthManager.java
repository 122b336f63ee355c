/*
 * Static entry points that manage PlayMemories sign-in state through the TokenStore singleton and
 * default shared preferences. Signing in or creating an account clears the stored token and opens
 * the login activity, and a finished authorization stores the token and enables the service.
 * Signing out undoes this once and wipes local PlayMemories data. Reauthorization is gated on the
 * network, the enabled flag and two reauthorize-failed markers. Separately, the installed version
 * code of the account package can be recorded as failed, which blocks that version until the code
 * changes or the record is reset to 0.
 */
package com.sonyericsson.album.online.playmemories.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.draratro.snei.np.android.account.oauth.InstallationStatus;
import com.draratro.snei.np.android.account.oauth.MalformedApkException;
import com.draratro.snei.np.android.account.oauth.NpAccountManager;
import com.sonyericsson.album.R;
import com.sonyericsson.album.common.net.NetworkHelper;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.PlayMemoriesState;
import com.sonyericsson.album.online.playmemories.common.ProviderUtils;
import com.sonyericsson.album.util.Debug;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.PlayMemoriesSyncServiceLauncher;
import com.sonyericsson.album.util.dependency.Dependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;

public class PlayMemoriesAuthManager {
    /**
     * Sentinel for an unknown expiry. It equals the -1 default that TokenStore.initToken reads
     * when no expire time is stored, so such a token counts as expired.
     */
    static final int INVALID_TIME = -1;
    /**
     * Preference holding the account package version code that last failed; 0 or below means none
     * is recorded.
     */
    public static final String PREFS_KEY_NPAM_V2_VERSION_FAILED = "snei_version_failed";

    public static void authorizationSuccessfullyFinished(final Context context,
            final String token, final String tokenType, final long tokenExpires) {
        // AccessTokenData turns the received value into the expiry that reauthorizeTokenIfNeeded
        // later compares with System.currentTimeMillis().
        final long expireTime = AccessTokenData.calculateTokenExpireTimeFromTimeToLive(tokenExpires);
        // Storing the token also clears both reauthorize-failed markers and writes the enabled
        // preference.
        TokenStore.INSTANCE.setToken(context, new AccessTokenData(token, tokenType, expireTime));
        // setToken does not update TokenStore's cached enabled state, so the headers it rebuilds
        // can still lack Authorization; this call updates the cache and rebuilds them with the
        // token.
        TokenStore.INSTANCE.setPlayMemoriesEnabled(context, true);
    }

    /**
     * Sign in to PlayMemories Online using NPAM and launch the login activity.
     */
    public static void signIn(final Activity activity) {
        final Context context = activity.getApplicationContext();
        Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                Debug.Log.format(PlayMemoriesAuthManager.class, "signIn() called."));
        // Only the token is dropped and the enabled flag is left as it is; the login activity is
        // started with a false first flag, where createAccount passes true.
        TokenStore.INSTANCE.clearToken(context);
        IntentHelper.startPlayMemoriesLoginActivity(activity, false, false);
    }

    public static void signOut(final Context context) {
        Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                Debug.Log.format(PlayMemoriesAuthManager.class, "signOut() called."));

        // Only perform sign out (i.e. clear token) once.
        final boolean previouslyEnabled = TokenStore.INSTANCE.isPlayMemoriesEnabled(context);
        if (previouslyEnabled) {
            // Disabling before clearing means the headers rebuilt by clearToken carry no
            // Authorization entry.
            TokenStore.INSTANCE.setPlayMemoriesEnabled(context, false);
            TokenStore.INSTANCE.clearToken(context);

            // Reset reauthorization preferences.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.remove("playmemories_sync_stamp");
            // Writing 0 forgets any failed package version, so isCurrentSneiVersionValid passes
            // again for the installed version.
            editor.putInt(PREFS_KEY_NPAM_V2_VERSION_FAILED, 0);
            editor.remove(context.getString(R.string.prefs_npam_reauthorize_failed));
            editor.apply();

            // Delete all PlayMemories sources and their albums from the local DB.
            PlayMemoriesSyncServiceLauncher.clearDatabase(context);
        }
    }

    /**
     * Create a new account with NPAM and launch the login activity.
     */
    public static void createAccount(final Activity activity) {
        final Context context = activity.getApplicationContext();
        Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                Debug.Log.format(PlayMemoriesAuthManager.class, "createAccount() called."));
        final boolean previouslyEnabled = TokenStore.INSTANCE.isPlayMemoriesEnabled(context);
        // Ignored while PlayMemories is already enabled.
        if (!previouslyEnabled) {
            TokenStore.INSTANCE.clearToken(context);
            IntentHelper.startPlayMemoriesLoginActivity(activity, true, false);
        }
    }

    /**
     * Does nothing while offline or disabled. It is skipped only when both markers are set, the
     * in-memory TokenStore flag and the preference. For example, in a new process the in-memory
     * flag starts false, so a stored failure alone does not block a new attempt.
     */
    public static void reauthorize(final Context context) {
        final NetworkHelper network = new NetworkHelper(context);
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (network.isConnected()) {

            final boolean reauthorizeFailed = preferences
                    .getBoolean(context.getString(R.string.prefs_npam_reauthorize_failed), false);

            if (TokenStore.INSTANCE.isPlayMemoriesEnabled(context)
                    && (!TokenStore.INSTANCE.getReauthorizeFailed() || !reauthorizeFailed)) {

                IntentHelper.reauthorizePlayMemoriesToken(context);
            }
        }
    }

    public static void deauthorize(final Context context) {
        TokenStore.INSTANCE.clearToken(context);
    }

    public static boolean isSneiAccountManagerValid(final Context context) {
        // Requires both the dependency check and an installed account package whose version is not
        // the recorded failed one.
        return DependencyManager.isAvailable(context, Dependency.SNEI_ACCOUNT_MANAGER_VALID)
                && isCurrentSneiVersionValid(context);
    }

    /**
     * Synchronized on the class and written with commit(), so the value is on disk before the
     * method returns. A missing package is only logged and nothing is recorded.
     */
    public static synchronized void saveCurrentSneiVersionAsFailed(final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            final PackageInfo info = packageManager.getPackageInfo(
                    "com.draratro.snei.np.android.account", 0);
            final SharedPreferences defaultPrefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            defaultPrefs.edit().putInt(PREFS_KEY_NPAM_V2_VERSION_FAILED, info.versionCode)
                    .commit();
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                    "No SNEI version installed, will not save failed version. Package: "
                            + "com.draratro.snei.np.android.account");
        }
    }

    public static boolean isAccountAvailable(final Context context) {
        boolean ret = false;

        Account[] account = null;
        AccountManager accountManager = AccountManager.get(context);
        if (isSneiAccountManagerValid(context)) {
            // The Snei account type is tried only when that account manager is valid; the Xperia
            // type is the fallback when it yields no accounts.
            account = accountManager.getAccountsByType(ProviderUtils.getSneiAccountType(context));
        }
        if (account == null || account.length == 0) {
            account = accountManager.getAccountsByType(ProviderUtils.getXperiaAccountType(context));
        }
        if (account != null && account.length > 0) {
            ret = true;
        }
        return ret;
    }

    public static void reauthorizeTokenIfNeeded(final Context context) {
        // The check runs on a new thread, so the caller returns at once and reauthorize is called
        // off the caller's thread.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final PlayMemoriesState state = PlayMemoriesState.getState(context);
                if (state == PlayMemoriesState.SIGNED_IN
                        || state == PlayMemoriesState.SIGNED_IN_UNAUTHORIZED) {
                    final long utcTimeNow = System.currentTimeMillis();
                    final AccessTokenData token = TokenStore.INSTANCE.getToken(context);
                    long expireTime = INVALID_TIME;
                    if (token != null) {
                        expireTime = token.getExpiryTime();
                    }
                    // A missing token or stored expiry gives INVALID_TIME and forces
                    // reauthorization. With an expiry of 1000, a current time of 1001 reauthorizes
                    // and 1000 does not.
                    if (expireTime == INVALID_TIME || utcTimeNow > expireTime) {
                        PlayMemoriesAuthManager.reauthorize(context);
                    }
                }
            }
        });
        thread.start();
    }

    public static boolean useNpam2(final Context context) {
        try {
            final InstallationStatus status =
                    NpAccountManager.getApkInstallationStatus(context);
            // True only for INSTALLED_2 together with a valid account manager; a
            // MalformedApkException is logged and gives false.
            if (status == InstallationStatus.INSTALLED_2
                    && PlayMemoriesAuthManager.isSneiAccountManagerValid(context)) {
                return true;
            }
        } catch (MalformedApkException exception) {
            Logger.e("Could not get NPAM apk installation status.", exception);
        }

        return false;
    }

    private static boolean isCurrentSneiVersionValid(final Context context) {
        boolean valid = false;
        final PackageManager packageManager = context.getPackageManager();
        try {
            final PackageInfo info = packageManager.getPackageInfo(
                    "com.draratro.snei.np.android.account", 0);
            final int versionCode = info.versionCode;
            final SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(context);
            final int failedVersion = sp.getInt(PREFS_KEY_NPAM_V2_VERSION_FAILED, 0);
            // If 5 is recorded as failed, an installed 5 is invalid and an installed 6 is valid
            // again, so updating the package lifts the block.
            if (failedVersion <= 0 || failedVersion != versionCode) {
                valid = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package leaves valid false.
            Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                    "No SNEI version installed, package: " + "com.draratro.snei.np.android.account");
        }
        return valid;
    }
}
