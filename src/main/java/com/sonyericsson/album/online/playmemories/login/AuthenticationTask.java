/*
 * Runs a single sign-on login with a ticket and reports the outcome through one of four listener
 * callbacks. doInBackground keeps the ticket passed to execute in mTicket, runs SsoLoginOperation,
 * and packs its result and error into an OperationResult. onPostExecute reads that object and
 * picks success, one of the two terms-of-service callbacks (both carrying the same ticket), or
 * failure. The listener is called without a null check, so it must be non-null.
 */
package com.sonyericsson.album.online.playmemories.login;

import android.content.Context;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.SsoLoginOperation;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.Debug;

/**
 * Task responsible for authenticating the user or notify if the user must accept TOS
 */
final class AuthenticationTask extends AsyncTaskWrapper<String, Void, OperationResult> {

    private final AuthenticationListener mAuthListener;
    private final Context mContext;
    /**
     * Written in doInBackground and read in onPostExecute to hand the ticket to the
     * terms-of-service callbacks; volatile makes the write visible if the two run on different
     * threads.
     */
    private volatile String mTicket;

    /** Listener interface for clients of AuthenticationTask */
    interface AuthenticationListener {
        void onAuthenticationSuccess();

        void onAuthenticationFailure(String errorCode, String errorMessage);

        void onUserMustAcceptTermsOfService(String ticket);

        void onUserMustReacceptTermsOfService(String ticket);
    }

    /**
     * Default constructor
     *
     * @param context The calling context
     * @param authListener The listener that is notified once this task is finished
     */
    AuthenticationTask(Context context, AuthenticationListener authListener) {
        mContext = context;
        mAuthListener = authListener;
    }

    @Override
    protected OperationResult doInBackground(String ... params) {
        // The failed default is always replaced, because setResult is called with whatever compose
        // returns.
        OperationResult operationResult = new OperationResult(null, Result.newFailed());

        // Only the first parameter is used, so execute must be given at least one string or this
        // index throws.
        mTicket = params[0];
        SsoLoginOperation login = new SsoLoginOperation(mContext, mTicket);
        operationResult.setResult(login.compose());
        operationResult.setError(login.getError());

        return operationResult;
    }

    @Override
    protected void onPostExecute(OperationResult operationResult) {
        Result result = operationResult.getResult();
        // An OK result means success even if an error object was also set.
        if (result.isOk()) {
            mAuthListener.onAuthenticationSuccess();
        } else {
            if (operationResult.getError() != null) {
                String errorCode = operationResult.getError().getCode();
                Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                        Debug.Log.format(getClass(), "onPostExecute() Did not receive "
                                + "access token. ErrorCode=" + errorCode));
                // Error code "401100" asks for a first acceptance and "401105" for a
                // re-acceptance. Any other code, including a null code, goes to
                // onAuthenticationFailure together with the error's message.
                if ("401100".equals(errorCode)) {
                    mAuthListener.onUserMustAcceptTermsOfService(mTicket);
                } else if ("401105".equals(errorCode)) {
                    mAuthListener.onUserMustReacceptTermsOfService(mTicket);
                } else {
                    mAuthListener.onAuthenticationFailure(errorCode, operationResult.getError()
                            .getMessage());
                }
            } else {
                // With no error object there is no code to pass, so the fixed code "-1" and a
                // generic message are reported.
                mAuthListener.onAuthenticationFailure("-1", "Authentication failed for "
                        + "unknown reason");
            }
        }
    }
}
