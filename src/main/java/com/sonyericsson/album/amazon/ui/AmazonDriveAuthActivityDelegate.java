package com.sonyericsson.album.amazon.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sonyericsson.album.amazon.AmazonDriveConstants;
import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.service.AmazonDriveAuthenticatorService;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * Delegate for login/logout operations.
 * <p>
 * The Activity must implement {@link IAmazonDriveAuthActivity} interface and create an instance of
 * this class by passing itself as argument.<br>
 * <p>
 * The Activity class must forward lifecycle methods so that this instance can maintain the lifecycle
 * of a login operation: onCreate/onDestroy/onPause/onResume/onSaveInstanceState.<br>
 * In addition to the above messages, the startLogin/startActivityWithLogin requests must be forwarded,
 * and this is enforced by the interface.
 */
public class AmazonDriveAuthActivityDelegate {
    /**
     * Used in place of a null action, because a switch on a null String throws
     * NullPointerException.
     */
    private static final String NO_ACTION = "null";
    // Safe package and class names. There should only be unrestricted Activity classes for
    // package com.sonyericsson.album in this list, Activities that do not require some Extra
    //  or similar from the requester.
    private static final String SAFE_PACKAGE_NAME = "com.sonyericsson.album";
    /**
     * Allowlist for the activity started after login. Both the resolved package and the class must
     * match, or nothing is started.
     */
    private static final String[] SAFE_CLASS_NAMES = {
            "com.sonyericsson.album.amazon.InitialSettingActivity",
            "com.sonyericsson.album.amazon.settings.AmazonDriveBackupSettingsActivity",
    };
    private static final String EXTRA_ACTION_IS_CALLBACK = AmazonDriveAuthActivityDelegate.class.getName() + ".extra" +
            ".ACTION_IS_CALLBACK";
    private static final String EXTRA_REQUEST_TAG = AmazonDriveAuthActivityDelegate.class.getName() + ".extra" +
            ".REQUEST_TAG";
    private static final String EXTRA_INTENT = AmazonDriveAuthActivityDelegate.class.getName() + ".extra.INTENT";
    /**
     * 10 s after resume with no reply, the pending request is cancelled.
     */
    private static final long CANCEL_THRESHOLD_MS = 10000L;
    private static final String KEY_LOGIN_TOKEN = AmazonDriveAuthActivityDelegate.class.getName() + ".LOGIN_TOKEN";

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mCancelMessage = new Runnable() {
        @Override
        public void run() {
            cancelLogin();
        }
    };

    private PendingIntent mLoginToken;
    /**
     * A new UUID is made for each request. It is cleared after one reply, so later broadcasts
     * carrying the same tag are ignored.
     */
    private String mRequestTag; // used for validating login session
    private OnAmazonDriveAuthListener mListener;
    private boolean mIsPaused, mIsCallback;
    /**
     * 0 means no error is pending. A failure that arrives while paused is kept here and shown on
     * the next onResume.
     */
    private int mErrorCode = 0;

    /**
     * Sub interface for caller Activity to get callback after the login result has been handled.
     * onAuthorized and onFailed are NOT invoked if the original intent contains false EXTRA_ACTION_IS_CALLBACK field.
     */
    public interface OnAmazonDriveAuthListener {
        /**
         * Callback on login succeed.
         *
         * @param intent the original intent of this login operation.
         */
        void onAuthorized(Intent intent);

        /**
         * Callback when the error dialog button is clicked.
         */
        void onClick();

        /**
         * Callback on login failed.
         *
         * @param errorCode the error code to indicate the failure reason.
         */
        void onFailed(int errorCode);
    }

    private final BroadcastReceiver loginResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Safe request tag handling to catch messages from unintended callers.
            if (mRequestTag != null && mRequestTag.equals(intent.getStringExtra(EXTRA_REQUEST_TAG))) {
                handleIntent(intent);
            }
        }
    };

    private void handleActionLogin(Intent intent) {
        // 0 is success, 1 is failure, and -1 is cancel. A missing extra is also treated as cancel.
        // Any other code is only logged.
        final int result = intent.getIntExtra("com.velnenor.album.amazon.intent.extra.RESULT",
                AmazonDriveAuthenticatorService.RESULT_CANCELED);
        switch (result) {
            case AmazonDriveAuthenticatorService.RESULT_SUCCESS:
                Logger.d("Login completed.");
                handleActionLoginSuccess(intent);
                break;
            case AmazonDriveAuthenticatorService.RESULT_CANCELED:
                Logger.d("Login canceled.");
                break;
            case AmazonDriveAuthenticatorService.RESULT_FAILED:
                Logger.d("Login failed.");
                handleActionLoginFailed(intent);
                break;
            default:
                Logger.d("Can't recognize the result code.");
        }
    }

    private void handleActionLoginFailed(Intent intent) {
        // A missing error code becomes -1, which is nonzero, so it still reaches the generic error
        // dialog.
        mErrorCode = intent.getIntExtra("com.velnenor.album.amazon.intent.extra.ERROR_CODE",
                AmazonDriveAuthenticatorService.ERROR_CODE_UNKNOWN);
        // Get the error code in the intent message, fail if it doesn't exist.
        mIsCallback = intent.getBooleanExtra(EXTRA_ACTION_IS_CALLBACK, false);
        notifyLoginFailed(mErrorCode, mIsCallback);
    }

    private void handleActionLoginSuccess(Intent intent) {
        // The listener is told before the follow-up activity is started.
        if (intent.getBooleanExtra(EXTRA_ACTION_IS_CALLBACK, false) && mListener != null) {
            mListener.onAuthorized(intent);
        }

        Intent startActivityIntent = intent.getParcelableExtra(EXTRA_INTENT);
        if (startActivityIntent != null) {
            ComponentName componentName = startActivityIntent.resolveActivity(mActivity.getPackageManager());
            // If the target is not on the allowlist, the request ends silently with no activity
            // started.
            if (componentName.getPackageName().equals(SAFE_PACKAGE_NAME)
                    && Arrays.asList(SAFE_CLASS_NAMES).contains(componentName.getClassName())) {
                mActivity.startActivity(startActivityIntent);
            }
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;

        // Assert it can enter the correct function by the action string.
        switch (Objects.toString(intent.getAction(), NO_ACTION)) {
            case "com.velnenor.album.amazon.intent.action.LOGIN":
                handleActionLogin(intent);
                break;
            case "com.velnenor.album.amazon.intent.action.LOGOUT":
                // do nothing
                break;
            default:
                Logger.d("Can't recognize the intent.");
        }

        // data reset for non-accessible operations
        mLoginToken = null;
        // Cleared for every action, even unrecognised ones, so each request gets at most one
        // handled reply. The token is dropped without being cancelled.
        mRequestTag = null;
    }

    private void notifyLoginFailed(int errorCode, boolean isCallback) {

        // While paused, mErrorCode is left set, and onResume calls this again. A code of 0 means
        // there is nothing to report.
        if (mIsPaused || errorCode == 0) {
            return;
        }

        if (isCallback && mListener != null) {
            mListener.onFailed(errorCode);
        }

        showErrorDialog(errorCode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onClick();
                }
            }
        });

        // Reset only after the dialog is shown, so the same error is not shown again on the next
        // resume.
        mErrorCode = 0;
    }

    private void showErrorDialog(int errorCode, DialogInterface.OnClickListener listener) {
        switch (errorCode) {
            // The no-network dialog gets a null listener, so onClick is not forwarded for this
            // code. Unknown codes, including -1, fall through to the generic sign-in error.
            case AmazonDriveAuthenticatorService.ERROR_CODE_NO_NETWORK_CONNECTION:
                AmazonDialogHelper.showLoginErrorDialog(mActivity, R.string.album_dialog_body_error_no_network_txt,
                        null);
                break;
            case AmazonDriveAuthenticatorService.ERROR_CODE_UNSUPPORTED_PLATFORM:
                AmazonDialogHelper.showLoginErrorDialog(mActivity, R.string.album_dialog_body_unsupported_os_error_txt,
                        listener);
                break;
            case AmazonDriveAuthenticatorService.ERROR_CODE_AUTHENTICATION_FAILURE:
                AmazonDialogHelper.showLoginErrorDialog(mActivity, R.string.album_dialog_body_psw_invalid_error_txt,
                        listener);
                break;
            case AmazonDriveAuthenticatorService.ERROR_CODE_NO_BROWSER_APPLICATION:
                AmazonDialogHelper.showNoBrowserDialog(mActivity, listener);
                break;
            case AmazonDriveAuthenticatorService.ERROR_CODE_REGISTRATION_FAILURE:
                AmazonDialogHelper.showLoginErrorDialog(mActivity, R.string
                                .album_dialog_body_account_generation_failed_error_txt,
                        listener);
                break;
            default:
                AmazonDialogHelper.showLoginErrorDialog(mActivity, R.string.album_dialog_body_signin_error_txt,
                        listener);
                break;
        }
    }

    private void startLogin(Intent intent) {
        // Only one request may be outstanding. The older token and the pending timeout are dropped
        // first.
        cancelLogin(); // cancel older request if exists.
        Logger.d("#startLogin");

        Intent loginRequestIntent = new Intent(mActivity, AmazonDriveAuthenticatorService.class);
        loginRequestIntent.setAction("com.velnenor.album.amazon.intent.action.LOGIN");

        Intent pendingResultReceiverIntent = new Intent();
        if (intent != null) {
            // The caller's extras are copied into the reply intent, so EXTRA_ACTION_IS_CALLBACK
            // and EXTRA_INTENT come back with the result.
            pendingResultReceiverIntent.putExtras(intent);
        }

        // See field mRequestTag
        mRequestTag = UUID.randomUUID().toString();
        pendingResultReceiverIntent.putExtra(EXTRA_REQUEST_TAG, mRequestTag);

        PendingIntent pendingResultReceiver =
                PendingIntent.getBroadcast(mActivity, 0, pendingResultReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        loginRequestIntent.putExtra("com.velnenor.album.amazon.intent.extra.RESULT_DESTINATION", pendingResultReceiver);

        mActivity.startService(loginRequestIntent);
        // Stored so that onSaveInstanceState keeps it and onResume can arm the timeout.
        mLoginToken = pendingResultReceiver;
    }

    /**
     * Creates AmazonDriveAuthActivityDelegate instance.
     * Note: the calling Activity MUST forward callbacks/messages onCreate/onDestroy/onPause/onResume and startLogin
     *
     * @param activity the activity that creates this instance, the lifecycle of the instance
     *                 follows the client activity.
     */
    public AmazonDriveAuthActivityDelegate(@NonNull Activity activity) {
        mActivity = activity;
    }

    /**
     * Cancels the pending login request.<br>
     * Note: the caller needn't call this, the instance of this class cancels a pending request
     * when the activity finishes or the request is not answered in time after resuming.
     */
    public void cancelLogin() {
        Logger.d("#cancelLogin");
        // Also stops a pending timeout, so a cancel made by hand is not repeated later.
        mHandler.removeCallbacks(mCancelMessage);
        if (mLoginToken != null) {
            // A cancelled PendingIntent can no longer be sent, so a late reply from the service is
            // lost.
            mLoginToken.cancel();
            mLoginToken = null;
        }
    }

    /**
     * The client MUST call this in its own onCreate(Bundle) method right after calling super.onCreate(Bundle)
     *
     * @param savedInstanceState the bundle contains instance state previously saved by onSaveInstanceState()
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.d("#onCreate");
        if (savedInstanceState != null) {
            // Restored so that a reply arriving after the activity is recreated still matches the
            // tag.
            mLoginToken = savedInstanceState.getParcelable(KEY_LOGIN_TOKEN);
            mRequestTag = savedInstanceState.getString(EXTRA_REQUEST_TAG);
        }
        // Only senders holding the internal broadcast permission can deliver to this receiver.
        mActivity.registerReceiver(loginResultReceiver, new IntentFilter("com.velnenor.album.amazon.intent.action.LOGIN"),
                AmazonDriveConstants.getInternalBroadcastPermissionName(mActivity.getPackageName()), null);
    }

    /**
     * @see #onCreate(Bundle) for detailed rules about this method
     */
    public void onDestroy() {
        Logger.d("#onDestroy");
        mActivity.unregisterReceiver(loginResultReceiver);
    }

    /**
     * The client MUST call this from its own onPause() method.
     */
    public void onPause() {
        Logger.d("#onPause");
        // The timeout does not run while paused. onResume starts it again with a full 10 s.
        mHandler.removeCallbacks(mCancelMessage);
        if (mActivity.isFinishing()) {
            // cancel any login intent on finishing manually
            cancelLogin();
        }
        mIsPaused = true;

    }

    /**
     * The client MUST call this in its own onResume() method right after calling super.onResume().
     */
    public void onResume() {
        Logger.d("#onResume");
        // Cleared before the deferred error is retried, because notifyLoginFailed returns early
        // while paused.
        mIsPaused = false;
        // cancel the pending login request if it is not answered in time
        if (mLoginToken != null) {
            mHandler.postDelayed(mCancelMessage, CANCEL_THRESHOLD_MS);
        }
        notifyLoginFailed(mErrorCode, mIsCallback);
    }

    /**
     * The client MUST call this in its own onSaveInstanceState(Bundle) method right after calling
     * super.onSaveInstanceState(Bundle)
     *
     * @param outState the Bundle in which instance states are saved.
     */
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putParcelable(KEY_LOGIN_TOKEN, mLoginToken);
        // The bundle key reuses the extra name. It only has to match the key read in onCreate.
        outState.putString(EXTRA_REQUEST_TAG, mRequestTag);
    }

    /**
     * Sets the login result listener for the caller Activity.
     * Activity should set the local reference to NULL in its own onDestroy() or onStop().
     *
     * @param listener the caller activity as listener, null removes current listener.
     */
    public void setListener(@Nullable OnAmazonDriveAuthListener listener) {
        mListener = listener;
    }

    /**
     * Starts an activity after the login procedure has succeeded.
     *
     * @param intent
     *            Intent contains all information required for the activity to start up and handle
     *            the result of this login session. This intent MUST be data object, and it MUST NOT
     *            be a PendingIntent since such of intent cannot be kept in Parcelable and it also
     *            leads to unpredictable result
     * @see {@link #startActivityWithLoginNeedCallback(Intent)}
     */
    public void startActivityWithLogin(@NonNull Intent intent) {
        // With the callback flag false, the listener gets neither onAuthorized nor onFailed, but
        // the error dialog is still shown.
        startLogin(new Intent().putExtra(EXTRA_ACTION_IS_CALLBACK, false).putExtra(EXTRA_INTENT, intent));
    }

    /**
     * Starts an activity after the login procedure has succeeded, and receives callbacks
     * via the given listener for the result.
     *
     * @see #startActivityWithLogin(Intent)
     * @see #setListener(OnAmazonDriveAuthListener)
     */
    public void startActivityWithLoginNeedCallback(@NonNull Intent intent) {
        startLogin(new Intent().putExtra(EXTRA_ACTION_IS_CALLBACK, true).putExtra(EXTRA_INTENT, intent));
    }

    /**
     * Starts the login procedure.
     *
     * @see {@link #startActivityWithLogin(Intent)}
     * @see {@link #startActivityWithLoginNeedCallback(Intent)}
     */
    public void startLogin() {
        // This is a login with callbacks and no activity to start afterwards.
        startLogin(new Intent().putExtra(EXTRA_ACTION_IS_CALLBACK, true));
    }

}
