/*
 * Drives the older sign-in flow. It connects to the account SDK service, runs an update check on
 * the installed sign-in app, opens the SDK's authenticate or create-account screen, then turns the
 * returned cookie into a Base64 ticket off the main thread and passes it to signInToPlayMemories.
 * The update check starts only when the service connects; if the SDK is already initialized,
 * authentication starts directly. Most SDK failures go through handleReasonCode, which chooses
 * among a toast and finish, the update dialog, or switching to Npam3LoginActivity. The service is
 * released from onPause when finishing and from onDestroy, and a flag makes sure the release
 * happens once.
 */
package com.sonyericsson.album.online.playmemories.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.draratro.snei.np.android.account.NpAccountAPI;
import com.draratro.snei.np.android.account.api.APIResults;
import com.draratro.snei.np.android.account.exception.AccountManagerException;
import com.draratro.snei.np.android.account.intent.NpAccountIntentCreator;
import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.tracker.AlbumGaHelper;
import com.sonyericsson.album.tracker.Event;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.Debug;

public class Npam2LoginActivity extends LoginActivity implements CheckForUpdateTask.CheckForUpdateListener {
    /* NpAccountAPI Activity request codes */
    private static final int REQUEST_CODE_AUTHENTICATE = 101;

    /**
     * Sentinel passed to handleReasonCode when a login result carries no data or no reason extra.
     */
    private static final int INVALID_REASON_CODE = -1;
    /**
     * Service identifier given to both intent creators.
     */
    private static final String SERVICE_ID = "IS9101-NPIA09009_00";
    /**
     * Sole argument handed to CheckForUpdateTask.
     */
    private static final int REQUIRED_API_VERSION = 6;

    /**
     * Set by the service connection callback, or in onCreate() when the SDK is already
     * initialized, and cleared on disconnect. A login result that arrives while this is false
     * takes the failure path.
     */
    private volatile boolean mIsServiceConnected = false;

    /**
     * Kept so cancelTasks can stop it in onDestroy.
     */
    private AsyncTaskWrapper<Integer, Void, Boolean> mCheckUpdateTask;
    private AsyncTaskWrapper<String, Void, String> mRetrieveTicketTask;
    private String mCookie;
    /**
     * Built lazily on first use and then reused, so repeated calls show the same dialog rather
     * than stacking new ones.
     */
    private Dialog mUpdateDialog;
    /**
     * Set after the first release attempt, so the onPause and onDestroy calls do not release
     * twice.
     */
    private boolean mNpServiceReleased;

    /**
     * Registered before initialize() in onCreate and removed in releaseNpService.
     */
    private final ServiceConnection mNpamServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIsServiceConnected = true;
            // The update check waits for the service connection; its outcome comes back through
            // onCheckForUpdateFinished or onCheckForUpdateFailed.
            mCheckUpdateTask = new CheckForUpdateTask(Npam2LoginActivity.this,
                    Npam2LoginActivity.this);
            mCheckUpdateTask.execute(REQUIRED_API_VERSION);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIsServiceConnected = false;
            // Losing the service ends the activity, because later results would take the failure
            // path anyway.
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(LogCat.PLAY_MEMORIES_LOGIN, Debug.Log.format(getClass(), "onCreate()"));

        if (NpAccountAPI.INSTANCE.isInitialized(true)) {
            // The SDK is already initialized, for example when user
            // starts PlayMemories Online by clicking on launcher icon during the same session.
            mIsServiceConnected = true;
            // On this path the update check is skipped and authentication starts at once.
            getNpamTicket(false);
        } else {
            try {
                // The listener is added before initialize() so the connection callback can reach
                // it.
                NpAccountAPI.INSTANCE.addServiceConnectionListener(mNpamServiceConnection);
                NpAccountAPI.INSTANCE.initialize(getApplicationContext());
            } catch (AccountManagerException e) {
                handleReasonCode(e.getReasonCode());
            }
        }
    }

    @Override
    protected void adjustLayout() {
        // This is not needed for NPAM 2
    }

    @Override
    protected boolean onHandleTosError(TosErrorHandler errorHandler) {
        // NPAM 2 needs no clean-up, so the error is reported as handled at once and true is
        // returned.
        errorHandler.onTosErrorHandled();
        return true;
    }

    @Override
    void getNpamTicket(boolean createAccount) {
        Logger.d(LogCat.PLAY_MEMORIES_LOGIN, Debug.Log.format(getClass(),
                "getNpamTicket() createAccount=" + createAccount));
        if (createAccount) {
            createAccount();
        } else {
            authenticate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_AUTHENTICATE:
            // Create-account and authenticate results share one handler, since both return the
            // same extras.
            case PlayMemoriesRequestCodes.CREATE_ACCOUNT_REQUEST_CODE:
                // All three conditions must hold; a result that arrives after a disconnect is
                // treated as a failure even when it is RESULT_OK.
                if (mIsServiceConnected && resultCode == RESULT_OK && null != data) {
                    AlbumGaHelper.trackEvent(Event.LOGIN_SUCCESS);
                    mCookie = data.getStringExtra("Eli");
                    // Ticket retrieval starts only when the cookie extra is present.
                    if (mCookie != null) {
                        mRetrieveTicketTask = new RetrieveTicketTask();
                        mRetrieveTicketTask.execute(mCookie);
                    }
                } else {
                    // For example, a cancelled screen that returns null data leads to
                    // handleReasonCode(INVALID_REASON_CODE).
                    int reasonCode = INVALID_REASON_CODE;
                    if (null != data) {
                        reasonCode = data.getIntExtra("Bvr", INVALID_REASON_CODE);
                    }
                    handleReasonCode(reasonCode);
                }
                break;
            default:
                Logger.d(LogCat.PLAY_MEMORIES_LOGIN, Debug.Log.format(getClass(),
                        "onActivityResult() Request code not recognized: " + requestCode));
                break;
        }
    }

    /**
     * The low four bits are the severity, and the reason comes from the mask 0xF000F000. For
     * result 0x01, severity is 1 and login continues. For 0x00004000 or 0x40000000, severity is 0
     * and the update dialog shows. For 0x80000000, NPAM 3 takes over.
     */
    @Override
    public void onCheckForUpdateFinished(int result) {
        // Check the severity bits (lowest nibble)
        int severity = result & 0x0F;
        // If the severity is not SEVERITY_ID_OK, skip further analysis
        if (severity != 0x00) {
            // Only bit 0 is tested, so severities 1 and 3 both continue to login.
            if ((severity & 0x01) == 0x01) {
                // mCreateAccount decides whether this leads to account creation or to
                // authentication.
                getNpamTicket(mCreateAccount);
            }
        } else {
            // Check the reason bits
            int reason = result & 0xF000F000;
            // Each flag is tested in both halves of the masked reason, so 0x00004000 and
            // 0x40000000 behave the same.
            if ((reason & 0x00004000) == 0x00004000
                    || (reason & 0x40000000) == 0x40000000) {
                // Recommended or Mandatory update is available
                showUpdateDialog();
            } else if ((reason & 0x00008000) == 0x00008000
                    || (reason & 0x80000000) == 0x80000000) {
                // Invalidate NPAM 2.0 and start NPAM 3.0
                invalidateNpam2();
            } else {
                // A zero-severity result with none of the four flags also falls back to NPAM 3.
                Logger.w("Got unexpected result: " + result);
                invalidateNpam2();
            }
        }
    }

    @Override
    public void onCheckForUpdateFailed(AccountManagerException exception) {
        handleReasonCode(exception.getReasonCode());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases early while finishing; the later onDestroy call then does nothing because of
        // mNpServiceReleased.
        if (isFinishing()) {
            releaseNpService();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        cancelTasks();

        // A dialog still showing when its activity is destroyed would leak its window.
        if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
            mUpdateDialog.dismiss();
        }

        // Release the NP service unless it has already been released
        releaseNpService();
    }

    private void createAccount() {
        try {
            // Create intent for creating account.
            Intent intent = NpAccountIntentCreator.createIntentForCreateAccount(
                    getApplicationContext(), "urn:service-entity:np",
                    SERVICE_ID, null);
            // The result arrives in onActivityResult under CREATE_ACCOUNT_REQUEST_CODE.
            startActivityForResult(intent, PlayMemoriesRequestCodes.CREATE_ACCOUNT_REQUEST_CODE);
        } catch (AccountManagerException e) {
            handleReasonCode(e.getReasonCode());
        }
    }

    private void authenticate() {
        try {
            Intent intent = NpAccountIntentCreator.createIntentForAuthenticate(
                    getApplicationContext(), "urn:service-entity:np",
                    SERVICE_ID, null, true);
            // The result arrives in onActivityResult under REQUEST_CODE_AUTHENTICATE.
            startActivityForResult(intent, REQUEST_CODE_AUTHENTICATE);
        } catch (AccountManagerException e) {
            handleReasonCode(e.getReasonCode());
        }
    }

    /**
     * Runs on the RetrieveTicketTask worker thread. It returns null when the SDK gives no bytes.
     * Base64.DEFAULT output includes line breaks.
     */
    private String retrieveTicket(String cookie) throws AccountManagerException {
        byte[] ticketByte = NpAccountAPI.INSTANCE.getAuthResultTicketData(cookie);
        String ticket = null;
        if (ticketByte != null) {
            ticket = Base64.encodeToString(ticketByte, Base64.DEFAULT);
        }
        return ticket;
    }

    /**
     * Maps an SDK reason code to one of four outcomes: toast then finish and disable, the update
     * dialog, finish and disable with no toast, or switching to NPAM 3.
     */
    private void handleReasonCode(int reasonCode) {
        switch (reasonCode) {
            case APIResults.NPAM_ERROR_PACKAGE_TERMINATED:
                showToastErrorMessage();
                finishAndDisableAccount();
                break;
            case APIResults.NPAM_ERROR_PACKAGE_MANDATORY_UPDATE_REQUIRED:
                // The apk for SSO is too old. Update is needed.
                showUpdateDialog();
                break;
            case APIResults.NPAM_ERROR_PACKAGE_VERSION_NOT_VALIDATED:
                showToastErrorMessage();
                finishAndDisableAccount();
                break;
            // A user cancel finishes the activity without an error toast.
            case APIResults.NPAM_ERROR_SERVICE_CANCELED:
                finishAndDisableAccount();
                break;
            // Argument, missing-apk and signature errors all hand over to the NPAM 3 flow.
            case APIResults.NPAM_ERROR_SERVICE_INVALID_ARGS:
                invalidateNpam2();
                break;
            case APIResults.NPAM_ERROR_CLIENT_APK_NOT_FOUND:
                invalidateNpam2();
                break;
            case APIResults.NPAM_ERROR_CLIENT_INVALID_ARGS:
                // Nothing here catches this, so it propagates out of whichever callback reached
                // handleReasonCode.
                throw new IllegalArgumentException(
                        "Invalid arguments to NpAccountIntentCreator.createIntentForAuthenticate()");
            case APIResults.NPAM_ERROR_CLIENT_UNTRUSTED_APK_SIGNATURE:
                invalidateNpam2();
                break;
            // Any code not listed above takes this path.
            default:
                // Log unhandled reason codes
                Logger.e(Debug.Log.format(getClass(),
                        "AccountManagerException not handled, reason code: " + reasonCode));
                // Fallback solution
                showToastErrorMessage();
                finishAndDisableAccount();
                break;
        }
    }

    /**
     * Exceptions from the SDK are logged and become a null ticket, so onPostExecute on the main
     * thread either signs in or finishes silently.
     */
    private class RetrieveTicketTask extends AsyncTaskWrapper<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cookie = params[0];
            String ticket = null;
            try {
                ticket = retrieveTicket(cookie);
            } catch (AccountManagerException e) {
                Logger.e(Debug.Log.format(getClass(), "retrieveTicket()"), e);
            }
            return ticket;
        }

        @Override
        protected void onPostExecute(String ticket) {
            super.onPostExecute(ticket);
            if (ticket != null) {
                signInToPlayMemories(ticket);
            } else {
                finish();
            }
        }
    }

    /**
     * Records the current version as failed, opens Npam3LoginActivity, and finishes this activity,
     * so the user continues in the newer flow.
     */
    private void invalidateNpam2() {
        // Save current SNSI version, only until it changes, NPAM3 will be started
        PlayMemoriesAuthManager.saveCurrentSneiVersionAsFailed(getApplicationContext());
        Intent intent = new Intent(Npam2LoginActivity.this, Npam3LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The update choice is the only way forward: the button, the cancel button, and dismissing the
     * dialog all finish the activity.
     */
    private void showUpdateDialog() {
        if (mUpdateDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.update_dialog_title_txt);
            builder.setMessage(R.string.update_dialog_message_txt);
            builder.setPositiveButton(R.string.update_dialog_button_update,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This activity finishes before the store opens, so returning from the
                            // store does not come back to this dialog.
                            Npam2LoginActivity.this.finish();
                            // goto GooglePlay
                            callGooglePlay();
                        }
                    });
            builder.setNegativeButton(R.string.update_dialog_button_cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishAndDisableAccount();
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    finishAndDisableAccount();
                }
            });
            mUpdateDialog = builder.create();
        }
        mUpdateDialog.show();
    }

    // Start Google Play Store to update Sign in with SONY ID application if
    // a new version available.
    private void callGooglePlay() {
        Intent intent = NpAccountIntentCreator.createIntentForGooglePlay();
        startActivity(intent);
    }

    private void releaseNpService() {
        if (!mNpServiceReleased) {
            try {
                NpAccountAPI.INSTANCE.release(getApplicationContext());
                NpAccountAPI.INSTANCE.removeServiceConnectionListener(mNpamServiceConnection);
            } catch (AccountManagerException e) {
                Logger.d(LogCat.PLAY_MEMORIES_LOGIN, Debug.Log.format(getClass(),
                        "onDestroy()"), e);
            }
            // The flag is set even when release throws, so a failed release is not tried again.
            mNpServiceReleased = true;
        }
    }

    private void cancelTasks() {
        if (mCheckUpdateTask != null) {
            mCheckUpdateTask.cancel(true);
        }
        if (mRetrieveTicketTask != null) {
            mRetrieveTicketTask.cancel(true);
        }
    }
}
