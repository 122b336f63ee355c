/*
 * Runs Amazon sign-in and sign-out on the IntentService worker thread, choosing between them by
 * the intent action. Each request takes the caller's PendingIntent from the result-destination
 * extra and hands it to a listener. When the Amazon SDK calls back, the listener records the login
 * state in AmazonSettings. It then sends back an intent with the same action, a RESULT_ code and,
 * on failure, an ERROR_CODE_ value from getErrorCode. Delivery names the package's internal
 * broadcast permission as the required permission.
 */
package com.sonyericsson.album.amazon.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AlbumAmazonAuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AlbumAmazonAuthorizationManager;
import com.sonyericsson.album.amazon.AmazonDriveConstants;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.idd.IddAmazonAutoLogoutEvent;
import com.sonyericsson.album.amazon.idd.IddAmazonAutoLogoutWithReasonEvent;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.amazon.settings.AmazonSettingsUtil;
import com.sonyericsson.album.common.net.NetworkHelper;
import com.sonyericsson.album.settings.BooleanValue;
import com.sonyericsson.album.settings.StringValue;

import java.util.Objects;

/**
 *IntentService for authenticate with the Amazon.
 */
public class AmazonDriveAuthenticatorService extends IntentService {
    /**
     * Passed to the IntentService constructor, where it names the worker thread.
     */
    private static final String TAG = AmazonDriveAuthenticatorService.class.getSimpleName();

    /**
     * Actions and extras share this prefix; for example ACTION_LOGOUT is
     * "com.velnenor.album.amazon.intent.action.LOGOUT".
     */
    private static final String INTENT = "com.velnenor.album.amazon.intent";
    private static final String ACTION = INTENT + ".action";
    public static final String ACTION_LOGIN = ACTION + ".LOGIN";
    public static final String ACTION_LOGOUT = ACTION + ".LOGOUT";

    private static final String EXTRA = INTENT + ".extra";
    public static final String EXTRA_RESULT_DESTINATION = EXTRA + ".RESULT_DESTINATION";
    public static final String EXTRA_RESULT = EXTRA + ".RESULT";
    public static final String EXTRA_ERROR_CODE = EXTRA + ".ERROR_CODE";

    /**
     * Sent in EXTRA_RESULT; cancellation has its own value, so callers can tell a user abort apart
     * from a failure.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_CANCELED = -1;

    /**
     * All error codes are negative and are only put in EXTRA_ERROR_CODE alongside RESULT_FAILED.
     */
    public static final int ERROR_CODE_UNKNOWN = -1;
    public static final int ERROR_CODE_NO_BROWSER_APPLICATION = -2;
    public static final int ERROR_CODE_NO_NETWORK_CONNECTION = -3;
    public static final int ERROR_CODE_AUTHENTICATION_FAILURE = -4;
    public static final int ERROR_CODE_REGISTRATION_FAILURE = -5;
    public static final int ERROR_CODE_UNSUPPORTED_PLATFORM = -6;
    public static final int ERROR_CODE_NO_TOKEN = -7;
    public static final int ERROR_CODE_INVALID_GRANT = -8;

    /**
     * Receives the sign-in result and forwards it to the caller's PendingIntent; a successful
     * sign-in marks the user as logged in.
     */
    private static class LoginListener implements AlbumAmazonAuthorizationListener {
        /**
         * Holds the application context rather than the service, because the SDK may call back
         * after onHandleIntent has returned and the service has stopped.
         */
        private final Context mContext;
        private final PendingIntent mCallback;
        private final AmazonSettings mSettings;

        LoginListener(Context context, PendingIntent callback) {
            mContext = context.getApplicationContext();
            mCallback = callback;
            mSettings = new AmazonSettings(mContext);
        }

        @Override
        public void onSuccess(Bundle response) {
            Logger.d("Successful logged in to amazon.");
            // The flag is written before the callback is sent, so a receiver that reads settings
            // on ACTION_LOGIN already sees the user as logged in.
            mSettings.set("is_logged_in", new BooleanValue(true), true);
            Intent result = new Intent(ACTION_LOGIN);
            result.putExtra(EXTRA_RESULT, RESULT_SUCCESS);
            sendResultCallback(mContext, mCallback, result);
        }

        @Override
        public void onError(AuthError ae) {
            Logger.d("Failed to login to amazon.", ae);
            Intent result = new Intent(ACTION_LOGIN);
            result.putExtra(EXTRA_RESULT, RESULT_FAILED);
            // A failed login leaves the stored login flag untouched; only the caller learns of the
            // error.
            result.putExtra(EXTRA_ERROR_CODE, getErrorCode(mContext, ae));
            sendResultCallback(mContext, mCallback, result);
        }

        @Override
        public void onCancel(Bundle cause) {
            Logger.d("Login to amazon was canceled.");
            Intent result = new Intent(ACTION_LOGIN);
            result.putExtra(EXTRA_RESULT, RESULT_CANCELED);
            sendResultCallback(mContext, mCallback, result);
        }
    }

    /**
     * Handles sign-out results. Both outcomes clear the expiration-date cache and lift the
     * auto-upload block, and both report an IDD event. The login flag becomes false only on
     * success; on error the user stays marked as logged in.
     */
    private static class LogoutListener implements Listener<Void, AuthError> {
        private final Context mContext;
        private final PendingIntent mCallback;
        private final AmazonSettings mSettings;

        LogoutListener(Context context, PendingIntent callback) {
            mContext = context.getApplicationContext();
            mCallback = callback;
            mSettings = new AmazonSettings(mContext);
        }

        @Override
        public void onSuccess(Void response) {
            Logger.d("Successful logged out from amazon.");
            IddAmazonAutoLogoutEvent.trackEvent(true);
            mSettings.set("is_logged_in", new BooleanValue(false), true);
            mSettings.set("has_expiration_date_cache", new StringValue(null), true);
            AmazonSettingsUtil.setAutoUploadPrevented(mSettings, false, true);
            Intent result = new Intent(ACTION_LOGOUT);
            result.putExtra(EXTRA_RESULT, RESULT_SUCCESS);
            sendResultCallback(mContext, mCallback, result);
        }

        @Override
        public void onError(AuthError ae) {
            Logger.d("Failed to logout from amazon.", ae);
            // Converts the AuthError to a code and then to a name for the IDD event. For example,
            // an ACTION error of type ERROR_INVALID_GRANT gives -8 and the reason
            // "ERROR_CODE_INVALID_GRANT".
            IddAmazonAutoLogoutWithReasonEvent.trackEvent(false, getErrorStringFromCode(getErrorCode(mContext, ae)));
            mSettings.set("is_logged_in", new BooleanValue(true), true);
            mSettings.set("has_expiration_date_cache", new StringValue(null), true);
            AmazonSettingsUtil.setAutoUploadPrevented(mSettings, false, true);
            Intent result = new Intent(ACTION_LOGOUT);
            result.putExtra(EXTRA_RESULT, RESULT_FAILED);
            result.putExtra(EXTRA_ERROR_CODE, getErrorCode(mContext, ae));
            sendResultCallback(mContext, mCallback, result);
        }
    }

    /**
     * Creates an IntentService.
     */
    public AmazonDriveAuthenticatorService() {
        super(TAG);
    }

    /**
     * Maps an SDK AuthError to this service's codes by its category first and then its type;
     * anything not matched stays ERROR_CODE_UNKNOWN.
     */
    private static int getErrorCode(Context context, AuthError error) {
        int errorCode = ERROR_CODE_UNKNOWN;

        switch (error.getCategory()) {
            case NETWORK:
                // A NETWORK error counts as "no connection" only if the device really is offline
                // now; with a live connection the result stays ERROR_CODE_UNKNOWN (-1).
                NetworkHelper helper = new NetworkHelper(context);
                if (!helper.isConnected()) {
                    errorCode = ERROR_CODE_NO_NETWORK_CONNECTION;
                }
                break;
            case ACTION:
                switch (error.getType()) {
                    case ERROR_INVALID_TOKEN:
                    case ERROR_INVALID_CLIENT:
                    case ERROR_INVALID_SCOPE:
                    case ERROR_UNAUTHORIZED_CLIENT:
                        errorCode = ERROR_CODE_AUTHENTICATION_FAILURE;
                        break;
                    case ERROR_REGISTRATION:
                        errorCode = ERROR_CODE_REGISTRATION_FAILURE;
                        break;
                    case ERROR_WEBVIEW_SSL:
                        errorCode = ERROR_CODE_UNSUPPORTED_PLATFORM;
                        break;
                    case ERROR_INVALID_GRANT:
                        errorCode = ERROR_CODE_INVALID_GRANT;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return errorCode;
    }

    /**
     * Turns a code back into its constant's name for event reporting. Codes with no case here,
     * such as ERROR_CODE_NO_TOKEN (-7), fall through to "error unknown".
     */
    private static String getErrorStringFromCode(int errorCode) {
        switch (errorCode) {
            case ERROR_CODE_UNKNOWN:
                return "ERROR_CODE_UNKNOWN";
            case ERROR_CODE_NO_NETWORK_CONNECTION:
                return "ERROR_CODE_NO_NETWORK_CONNECTION";
            case ERROR_CODE_AUTHENTICATION_FAILURE:
                return "ERROR_CODE_AUTHENTICATION_FAILURE";
            case ERROR_CODE_REGISTRATION_FAILURE:
                return "ERROR_CODE_REGISTRATION_FAILURE";
            case ERROR_CODE_UNSUPPORTED_PLATFORM:
                return "ERROR_CODE_UNSUPPORTED_PLATFORM";
            case ERROR_CODE_INVALID_GRANT:
                return "ERROR_CODE_INVALID_GRANT";
            default:
                break;
        }
        return "error unknown";
    }

    private void login(Intent intent) {
        // The caller must put a PendingIntent under EXTRA_RESULT_DESTINATION, because every
        // listener outcome calls send on it.
        PendingIntent callback = intent.getParcelableExtra(EXTRA_RESULT_DESTINATION);
        // Requests the profile, clouddrive:read_all and clouddrive:write scopes, passing a cloned
        // copy of the shared names array.
        new AlbumAmazonAuthorizationManager(getApplicationContext(), Bundle.EMPTY).authorize(
                AmazonDriveConstants.getAuthScopeNames(), Bundle.EMPTY, new LoginListener(this, callback));
    }

    private void logout(Intent intent) {
        PendingIntent callback = intent.getParcelableExtra(EXTRA_RESULT_DESTINATION);
        // Sign-out is asynchronous; its outcome arrives only through LogoutListener.
        AuthorizationManager.signOut(getApplicationContext(), new LogoutListener(this, callback));
    }

    /**
     * Returns true when the intent was handed to the PendingIntent and false when send threw
     * CanceledException because the target no longer accepts intents. The result intent's extras
     * are filled in under request code 0.
     */
    private static boolean sendResultCallback(
            Context context, PendingIntent callback, Intent result) {
        boolean error = true;
        try {
            callback.send(context, 0, result, null, null,
                    AmazonDriveConstants.getInternalBroadcastPermissionName(context.getPackageName()));
        } catch (PendingIntent.CanceledException e) {
            Logger.d("Unable to callback the result via PendingIntent.", e);
            error = false;
        }
        return error;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is meant to be started with startService-style intents; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing action becomes the string "null", so the String switch never dereferences null
        // and such intents reach the default branch.
        String action = Objects.toString(intent.getAction(), "null");
        switch (action) {
            case ACTION_LOGIN:
                Logger.d(ACTION_LOGIN);
                login(intent);
                break;
            case ACTION_LOGOUT:
                Logger.d(ACTION_LOGOUT);
                logout(intent);
                break;
            default:
                Logger.w("Can not recognize the intent.");
                break;
        }
    }
}
