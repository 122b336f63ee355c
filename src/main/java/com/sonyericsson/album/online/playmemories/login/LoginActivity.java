/*
 * Base for PlayMemories sign-in screens. Subclasses obtain a ticket in getNpamTicket and pass it
 * to signInToPlayMemories, which runs AuthenticationTask with this activity as listener. Success
 * either starts a sync or shows the download notice, then finishes; most failures sign out and
 * finish through finishAndDisableAccount. The two terms-of-service outcomes show dialogs: a first
 * acceptance is handed to onHandleTosError and then signs out, while a re-acceptance runs
 * AcceptTermsOfServiceTask and on success asks for a new ticket. mTransactionAllowed, true only
 * between onResume and onPause, decides whether dialogs may be shown at all.
 */
package com.sonyericsson.album.online.playmemories.login;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.draratro.snei.np.android.account.exception.AccountManagerException;
import com.sonyericsson.album.AlbumActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.dialogs.DialogHelper;
import com.sonyericsson.album.dialogs.ProgressDialogFragment;
import com.sonyericsson.album.notice.PmoDownloadNotice;
import com.sonyericsson.album.online.playmemories.PlayMemoriesUtils;
import com.sonyericsson.album.tracker.AlbumGaHelper;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.PlayMemoriesSyncServiceLauncher;

/**
 * Base class for activities handling login for Play Memories Online
 */
abstract class LoginActivity extends AlbumActivity
        implements AuthenticationTask.AuthenticationListener,
        AcceptTermsOfServiceTask.AcceptTermsOfServiceListener {
    /**
     * Taken from an intent extra in onCreate, false when absent; package-visible so subclasses can
     * read it.
     */
    boolean mCreateAccount;

    private AsyncTaskWrapper<String, Void, OperationResult> mAuthTask;
    private AsyncTaskWrapper<Void, Void, OperationResult> mTermsOfServiceTask;
    /**
     * While false (paused), the terms-of-service paths show no dialog and instead sign out and
     * finish.
     */
    private boolean mTransactionAllowed;
    /**
     * Cleared when a terms-of-service dialog appears so that resuming does not cover it with the
     * progress dialog. It is set again once the user agrees to re-accept.
     */
    private boolean showLoadingDialogOnResume = true;

    interface TosErrorHandler {
        void onTosErrorHandled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlbumGaHelper.startTrackingScreen(Screen.SNEI_LOGIN);
        Intent intent = getIntent();
        mCreateAccount = intent.getBooleanExtra(
                "EXTRA_PLAYMEMORIES_LOGIN_CREATE_ACCOUNT", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTransactionAllowed = true;
        if (showLoadingDialogOnResume) {
            showLoadingDialog(R.string.progress_signing_in_to_playmemories);
        }
    }

    @Override
    public void onAuthenticationSuccess() {
        // The reauthorize extra picks a sync start instead of the download notice. The activity
        // finishes in both cases.
        if (getIntent().getBooleanExtra(
                "EXTRA_PLAYMEMORIES_LOGIN_REAUTHORIZE", false)) {
            synchronizePlayMemories();
        } else {
            PmoDownloadNotice.show(this, PmoDownloadNotice.DownloadNoticeTrigger.LOG_IN);
        }
        finish();
    }

    @Override
    public void onUserMustAcceptTermsOfService(final String ticket) {
        // The progress dialog is removed first so that the terms-of-service dialog is the one on
        // screen.
        dismissLoadingDialog();
        showLoadingDialogOnResume = false;
        showTosErrorDialog(ticket);
    }

    private void showTosErrorDialog(final String ticket) {
        if (!mTransactionAllowed) {
            finishAndDisableAccount();
        } else {
            DialogHelper.showTosErrorDialog(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Each of the three choices shows progress and delegates to
                            // handleTosError, and each ends by signing out. The second choice also
                            // opens the customer support web page before signing out.
                            showLoadingDialog(R.string.post_login_progress_text);
                            handleTosError(new TosErrorHandler() {
                                @Override
                                public void onTosErrorHandled() {
                                    finishAndDisableAccount();
                                }
                            });
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showLoadingDialog(R.string.post_login_progress_text);
                            handleTosError(new TosErrorHandler() {
                                @Override
                                public void onTosErrorHandled() {
                                    PlayMemoriesUtils.showCsWebPage(LoginActivity.this);
                                    finishAndDisableAccount();
                                }
                            });
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showLoadingDialog(R.string.post_login_progress_text);
                            handleTosError(new TosErrorHandler() {
                                @Override
                                public void onTosErrorHandled() {
                                    finishAndDisableAccount();
                                }
                            });
                        }
                    });
        }
    }

    /**
     * @param handler handler for any asynchronous task tasks
     */
    private void handleTosError(TosErrorHandler handler) {
        // The base onHandleTosError returns false, so without an override this signs out at once.
        // An override that returns true must later call handler.onTosErrorHandled, which does the
        // sign-out instead.
        if (!onHandleTosError(handler)) {
            finishAndDisableAccount();
        }
    }

    /**
     * @param handler handler for any asynchronous tasks
     * @return true if asynchronous tasks has been executed
     */
    protected boolean onHandleTosError(TosErrorHandler handler) {
        // Override in sub-classes
        return false;
    }

    @Override
    public void onUserMustReacceptTermsOfService(final String ticket) {
        dismissLoadingDialog();
        showLoadingDialogOnResume = false;
        showReacceptTosDialog(ticket);
    }

    private void showReacceptTosDialog(final String ticket) {
        if (!mTransactionAllowed) {
            finishAndDisableAccount();
        } else {
            DialogHelper.showReacceptTosDialog(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Turned back on so that a pause and resume during the accept task
                            // shows progress again.
                            showLoadingDialogOnResume = true;
                            showLoadingDialog(R.string.progress_signing_in_to_playmemories);
                            executeTermsOfServiceTask(ticket);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finishAndDisableAccount();
                        }
                    });
        }
    }

    private void executeTermsOfServiceTask(String ticket) {
        mTermsOfServiceTask = new AcceptTermsOfServiceTask(getApplicationContext(), ticket, this);
        mTermsOfServiceTask.execute();
    }

    @Override
    public void onAuthenticationFailure(String errorCode, String errorMessage) {
        showToastErrorMessage();
        Logger.w("Authentication failure. ErrorCode: " + errorCode + " Message: " + errorMessage);
        finishAndDisableAccount();
    }

    @Override
    public void onAcceptTermsOfServiceFinished(boolean result) {
        if (result) {
            // After a successful re-acceptance a new ticket is requested with registration false,
            // which re-enters sign-in through the subclass. On failure the activity only finishes
            // and does not sign out.
            getNpamTicket(false);
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Blocks later dialog transactions until the next onResume.
        mTransactionAllowed = false;
        dismissLoadingDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any authentication or terms-of-service task that is still running when the
        // activity goes away.
        cancelTasks();
    }

    void showToastErrorMessage() {
        showToastErrorMessage(getString(R.string.npam_general_signin_error));
    }

    void showToastErrorMessage(String errorMessage) {
        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
    }

    void finishAndDisableAccount() {
        // Tasks are cancelled before signing out, then the activity finishes.
        cancelTasks();
        PlayMemoriesAuthManager.signOut(getApplicationContext());
        finish();
    }

    /**
     * Shows the sign-in error and signs out when the account SDK cannot start the sign-in flow.
     *
     * @param e the exception from the account SDK
     */
    void handleAccountManagerException(AccountManagerException e) {
        Logger.w("AccountManagerException, reason code: " + e.getReasonCode());
        showToastErrorMessage();
        finishAndDisableAccount();
    }

    void signInToPlayMemories(String ticket) {
        mAuthTask = new AuthenticationTask(this, this);
        mAuthTask.execute(ticket);
    }

    @SuppressLint("CommitTransaction")
    private void showLoadingDialog(int stringResId) {
        // Cancelling the progress dialog abandons sign-in and signs out.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finishAndDisableAccount();
            }
        };
        ProgressDialogFragment progressFragment = ProgressDialogFragment.newInstance(stringResId,
                onCancelListener, true, false, 0);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any existing progress dialog is removed in the same transaction, so only one is ever
        // shown under this tag.
        Fragment prev = fm.findFragmentByTag("progress_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack("progress_dialog");
        // DialogFragment.show commits the transaction itself, which is why the lint warning about
        // an uncommitted transaction is suppressed.
        progressFragment.show(ft, "progress_dialog");
    }

    private void dismissLoadingDialog() {
        // The cast holds because showLoadingDialog only ever adds ProgressDialogFragment instances
        // under this tag.
        Fragment prev = getFragmentManager().findFragmentByTag("progress_dialog");
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }
    }

    /**
     * Start the service that takes care of synchronizing PlayMemories Online, flagging
     * whether auto synchronization is disabled.
     */
    private void synchronizePlayMemories() {
        // The flag is true when the device's master auto-sync setting is off.
        PlayMemoriesSyncServiceLauncher.synchronizePlayMemories(getApplicationContext(),
                !ContentResolver.getMasterSyncAutomatically());
    }

    /**
     * Cancel possible ongoing tasks.
     */
    private void cancelTasks() {
        if (mAuthTask != null) {
            mAuthTask.cancel(true);
        }
        if (mTermsOfServiceTask != null) {
            mTermsOfServiceTask.cancel(true);
        }
    }

    /**
     * Uses a dialog theme matching the given application theme.
     *
     * @param theme The application theme
     */
    @Override
    public void setTheme(IThemeManager.AppTheme theme) {
        // Any theme other than LIGHT, including null, gets the dark dialog style.
        if (IThemeManager.AppTheme.LIGHT.equals(theme)) {
            setTheme(R.style.Theme_Album_AppCompat_Light_Dialog);
        } else {
            setTheme(R.style.Theme_Album_AppCompat_Dark_Dialog);
        }
    }

    /**
     * Triggers a flow where a ticket is acquired to be able to perform
     * an authentication request.
     */
    abstract void getNpamTicket(boolean registration);
}
