/*
 * Runs the newer sign-in flow. On each resume it first makes sure the login permissions are
 * granted; then, once per instance, it builds an Npam3Manager and starts either account creation
 * or sign-in. If building the manager fails, it either opens the intent carried by the exception
 * and finishes, or asks again for the revoked permissions and lets a later resume retry. A ticket
 * delivered to onSignInSuccess goes to signInToPlayMemories, while cancel or failure finishes the
 * activity.
 */
package com.sonyericsson.album.online.playmemories.login;

import android.content.Intent;
import android.os.Bundle;

import com.draratro.snei.np.android.account.oauth.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.account.oauth.InsufficientRuntimePermissionException;
import com.draratro.snei.np.android.account.oauth.InvalidSsoTypeException;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.Debug;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumRuntimePermissions;
import com.sonyericsson.album.util.permission.PermissionsRequest;
import com.sonyericsson.album.util.permission.PermissionsRequestHolder;
import com.sonyericsson.album.util.permission.PermissionsRequestResult;

/**
 * Handles sign in and creation of SNSI accounts
 */
public class Npam3LoginActivity extends LoginActivity implements Npam3Manager.SignInListener {
    /**
     * Created lazily and kept across resumes; it stays null until createAccountOrSignIn succeeds.
     */
    private Npam3Manager mNpam3Manager;
    /**
     * Ensures we don't create new instances and open the browser on each onResume()
     */
    private boolean mIsSignInRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * While permissions are still needed, mIsSignInRequested stays false, so the resume that
     * follows the permission dialog starts sign-in.
     */
    @Override
    public void onResume() {
        super.onResume();
        PermissionsRequest request = AlbumRuntimePermissions.getRequest(
                AlbumRuntimePermissions.REQUEST_PLAYMEMORIES_LOGIN);
        if (AlbumPermissions.isRequestRequired(this, request)) {
            AlbumPermissions.requestPermissions(this, request);
        } else if (!mIsSignInRequested) {
            mIsSignInRequested = true;
            createAccountOrSignIn();
        }
    }

    private void createAccountOrSignIn() {
        try {
            if (mNpam3Manager == null) {
                mNpam3Manager = new Npam3Manager(this);
            }
        } catch (InsufficientApkCapabilityException e) {
            startActivity(e.getIntent());
            finish();
            return;
        } catch (InvalidSsoTypeException e) {
            startActivity(e.getIntent());
            finish();
            return;
        } catch (InsufficientRuntimePermissionException e) {
            // Clearing the flag lets the next onResume try again once the permissions are granted.
            mIsSignInRequested = false;
            retryPermissionsRequest(e);
            return;
        }

        // mCreateAccount selects account creation, whose result comes back through
        // onActivityResult, or direct sign-in, whose outcome comes back through the SignInListener
        // callbacks.
        if (mCreateAccount) {
            mNpam3Manager.createAccount(this, PlayMemoriesRequestCodes.CREATE_ACCOUNT_REQUEST_CODE);
        } else {
            mNpam3Manager.signInAndGetTicket(this, this);
        }
    }

    /**
     * Returns false when no manager exists yet. With web SSO it signs out first, and every
     * sign-out outcome reports the error as handled; otherwise it reports handled at once.
     */
    @Override
    protected boolean onHandleTosError(TosErrorHandler errorHandler) {
        boolean isHandled = false;
        if (mNpam3Manager != null) {
            isHandled = true;
            if (mNpam3Manager.isWebSSO()) {
                mNpam3Manager.signOut(this, new Npam3Manager.SignOutListener() {
                    @Override
                    public void onSignOutSuccess() {
                        errorHandler.onTosErrorHandled();
                    }
                    @Override
                    public void onSignOutCancelled() {
                        errorHandler.onTosErrorHandled();
                    }
                    @Override
                    public void onSignOutFailure(String errorMessage) {
                        errorHandler.onTosErrorHandled();
                    }
                });
            } else {
                errorHandler.onTosErrorHandled();
            }
        }
        return isHandled;
    }

    /**
     * Builds a new request from only the permissions the exception reports as revoked, reusing the
     * login request code so the answer reaches the login case in onRequestPermissionsResult.
     */
    private void retryPermissionsRequest(InsufficientRuntimePermissionException e) {
        String[] previousPermissions = e.getRevokedPermissions();
        PermissionsRequest requestWithoutExplanation = new PermissionsRequestHolder(previousPermissions,
                AlbumRuntimePermissions.REQUEST_PLAYMEMORIES_LOGIN);
        if (AlbumPermissions.isRequestRequired(this, requestWithoutExplanation)) {
            AlbumPermissions.requestPermissions(this, requestWithoutExplanation);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        AlbumPermissions.onRequestPermissionsResult(this, permissions);
        PermissionsRequestResult result = new PermissionsRequestResult(requestCode, permissions,
                grantResults);
        switch (result.getRequestCode()) {
            case AlbumRuntimePermissions.REQUEST_PLAYMEMORIES_LOGIN:
                // Any denial ends the activity; if everything is granted, the next onResume goes
                // on to sign-in.
                if (result.hasDeniedPermissions()) {
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        AlbumPermissions.sendEvent(this, result);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mNpam3Manager != null) {
            mNpam3Manager.destroy();
        }
    }

    @Override
    protected void adjustLayout() {
        // This is not needed for NPAM 3
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After an account is created, sign-in follows with that account through
        // getNpamTicket(false); any other result closes the activity.
        if (requestCode == PlayMemoriesRequestCodes.CREATE_ACCOUNT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                getNpamTicket(false);
            } else {
                finish();
            }
        }
    }

    /**
     * Requires mNpam3Manager to be set; the only caller here is the create-account result, which
     * needed the manager to start.
     */
    @Override
    /* package */ void getNpamTicket(final boolean createAccount) {
        Logger.d(LogCat.PLAY_MEMORIES_LOGIN, Debug.Log.format(getClass(), "getNpamTicket() createAccount="
                        + createAccount));
        if (createAccount) {
            mNpam3Manager.createAccount(this, PlayMemoriesRequestCodes.CREATE_ACCOUNT_REQUEST_CODE);
        } else {
            mNpam3Manager.signInAndGetTicket(this, this);
        }
    }

    @Override
    public void onSignInSuccess(String ticket) {
        signInToPlayMemories(ticket);
    }

    @Override
    public void onSignInCancelled() {
        finish();
    }

    /**
     * The message is shown before finishing, so the user sees why sign-in stopped.
     */
    @Override
    public void onSignInFailure(String errorMessage) {
        showToastErrorMessage(errorMessage);
        finish();
    }
}
