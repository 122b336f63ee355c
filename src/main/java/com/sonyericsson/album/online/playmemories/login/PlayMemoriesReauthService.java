/*
 * Background service that reauthorizes PlayMemories access. A start with the reauthorize action
 * asks Npam3Manager for a ticket, hands that ticket to an AuthenticationTask, and starts a
 * PlayMemories sync on success. Callbacks from the manager and the task drive each step, and every
 * terminal callback ends in destroyReauth, which releases the manager, cancels tasks and stops the
 * service. Missing permissions, a manager that cannot be built, a sign-in failure or a
 * terms-of-service demand set both reauthorize-failed markers that
 * PlayMemoriesAuthManager.reauthorize checks. Cancellation and authentication failure set neither
 * marker.
 */
package com.sonyericsson.album.online.playmemories.login;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.draratro.snei.np.android.account.oauth.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.account.oauth.InsufficientRuntimePermissionException;
import com.draratro.snei.np.android.account.oauth.InvalidSsoTypeException;
import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.Debug;
import com.sonyericsson.album.util.PlayMemoriesSyncServiceLauncher;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumRuntimePermissions;

/**
 * A service for reauthorizing. When asked to reauthorized it will get an authentication ticket from
 * npam and try to get a valid access token from the eAS server.
 */
public class PlayMemoriesReauthService extends Service implements Npam3Manager.SignInListener,
        AuthenticationTask.AuthenticationListener,
        AcceptTermsOfServiceTask.AcceptTermsOfServiceListener {

    private Npam3Manager mNpam3Manager;
    private AsyncTaskWrapper<String, Void, OperationResult> mAuthTask;
    private AsyncTaskWrapper<Void, Void, OperationResult> mTermsOfServiceTask;
    /**
     * Blocks a second ticket request while one is running; only destroyReauth clears it.
     */
    private boolean mIsReauthOngoing;

    @Override
    public void onCreate() {
        super.onCreate();
        final String[] permissions = AlbumRuntimePermissions.get(this,
                AlbumRuntimePermissions.REQUEST_PLAYMEMORIES_LOGIN);
        // Without the permissions the markers are set but the service keeps running; getNpamTicket
        // later finds no manager and stops it.
        if (AlbumPermissions.arePermissionsGranted(this, permissions)) {
            initializeNpam3Manager();
        } else {
            setReauthFailed();
        }
    }

    private void initializeNpam3Manager() {
        // The listed exceptions are swallowed and leave the manager null, which the check below
        // turns into a failed reauthorization and a stop.
        try {
            if (mNpam3Manager == null) {
                mNpam3Manager = new Npam3Manager(this);
            }
        } catch (InsufficientApkCapabilityException
                | InvalidSsoTypeException
                | InsufficientRuntimePermissionException e) {
            //We think all permissions are granted here, won't happen.
        }
        if (mNpam3Manager == null) {
            setReauthFailed();
            destroyReauth();
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent != null ? intent.getAction() : null;
        // Other actions and repeat starts during a running reauthorization are ignored.
        if ("com.sonyericsson.album.online.PLAYMEMORIES_REAUTHORIZE".equals(action)
                && !mIsReauthOngoing) {
            mIsReauthOngoing = true;
            getNpamTicket();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onAcceptTermsOfServiceFinished(final boolean success) {
        if (success) {
            // Accepted terms lead back into the same sign-in callbacks with a fresh ticket
            // request.
            mNpam3Manager.signInAndGetTicket(this);
        } else {
            destroyReauth();
        }
    }

    @Override
    public void onSignInSuccess(final String ticket) {
        Logger.d(LogCat.PLAY_MEMORIES_LOGIN, "Successfully got ticket from NPAM");
        // The reference is kept so that destroyReauth can cancel the task; results arrive through
        // the AuthenticationListener callbacks.
        mAuthTask = new AuthenticationTask(this, this);
        mAuthTask.execute(ticket);
    }

    @Override
    public void onSignInCancelled() {
        destroyReauth();
    }

    @Override
    public void onSignInFailure(final String errorMessage) {
        setReauthFailed();
        destroyReauth();
    }

    @Override
    public void onAuthenticationSuccess() {
        final Context context = getApplicationContext();
        final boolean masterSyncEnabled = ContentResolver.getMasterSyncAutomatically();
        // The second argument is true when the system-wide automatic sync setting is off.
        PlayMemoriesSyncServiceLauncher.synchronizePlayMemories(context, !masterSyncEnabled);
        destroyReauth();
        Logger.d(LogCat.PLAY_MEMORIES_LOGIN, "Logged in to PlayMemories");
    }

    @Override
    public void onAuthenticationFailure(final String errorCode, final String message) {
        // If authentication fails do nothing.
        destroyReauth();
    }

    @Override
    public void onUserMustAcceptTermsOfService(final String ticket) {
        // With both markers set, later reauthorize() calls are skipped until setToken stores a new
        // token or sign-out removes the preference.
        setReauthFailed();
        destroyReauth();
    }

    @Override
    public void onUserMustReacceptTermsOfService(final String ticket) {
        setReauthFailed();
        destroyReauth();
    }

    private void getNpamTicket() {
        Logger.d(LogCat.PLAY_MEMORIES_LOGIN, Debug.Log.format(getClass(), "getNpamTicket()"));
        if (mNpam3Manager != null) {
            mNpam3Manager.signInAndGetTicket(this);
        } else {
            setReauthFailed();
            destroyReauth();
        }
    }

    /**
     * Sets the in-memory TokenStore flag and the matching preference together; TokenStore.setToken
     * resets both.
     */
    private void setReauthFailed() {
        final Context context = getApplicationContext();
        TokenStore.INSTANCE.setReauthorizeFailed(true);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String reauthFailedPreferenceKey = getString(R.string.prefs_npam_reauthorize_failed);
        preferences.edit().putBoolean(reauthFailedPreferenceKey, true).apply();
    }

    private void destroyReauth() {
        if (mNpam3Manager != null) {
            mNpam3Manager.destroy();
        }
        if (mAuthTask != null) {
            // Tasks are cancelled with interruption allowed before stopSelf ends the service,
            // which a later start can create again.
            mAuthTask.cancel(true);
        }
        if (mTermsOfServiceTask != null) {
            mTermsOfServiceTask.cancel(true);
        }
        mIsReauthOngoing = false;
        stopSelf();
    }
}
