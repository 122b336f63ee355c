package com.sonyericsson.album.online.playmemories.login;

import android.content.Context;

import com.sonyericsson.album.online.playmemories.servercommunication.operation.AcceptTosOperation;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.AsyncTaskWrapper;

/**
 * Task responsible for issuing TOS accepted request to accept the terms of service on the
 * behalf of the user.
 */
public class AcceptTermsOfServiceTask extends AsyncTaskWrapper<Void, Void, OperationResult> {

    private final String mTicket;
    private final AcceptTermsOfServiceListener mAcceptTermsOfServiceListener;
    private final Context mContext;

    /** Listener interface for clients of AcceptTermsOfServiceTask */
    interface AcceptTermsOfServiceListener {
        void onAcceptTermsOfServiceFinished(boolean result);
    }

    /**
     * Default constructor
     *
     * @param context The calling context
     * @param ticket The TOS error ticket that notifies the user to re-accept the TOS
     * @param listener The listener that is notified once this task is finished
     */
    public AcceptTermsOfServiceTask(Context context, String ticket, AcceptTermsOfServiceListener
            listener) {
        super();
        mContext = context;
        mTicket = ticket;
        mAcceptTermsOfServiceListener = listener;
    }

    @Override
    protected OperationResult doInBackground(Void... nothing) {
        // Starts as a failure, so a null ticket or a task cancelled before the request reports
        // false to the listener and sends no request.
        OperationResult operationResult = new OperationResult(null, Result.newFailed());
        if (mTicket != null) {
            if (!isCancelled()) {
                AcceptTosOperation acceptTos = new AcceptTosOperation(mContext, mTicket);
                operationResult.setResult(acceptTos.compose());
                operationResult.setError(acceptTos.getError());
            }
        }
        return operationResult;
    }

    @Override
    protected void onPostExecute(OperationResult operationResult) {
        super.onPostExecute(operationResult);
        // Runs on the UI thread. The listener is called on every completion, including the
        // no-request case, so it must not be null.
        mAcceptTermsOfServiceListener.onAcceptTermsOfServiceFinished(operationResult
                .getResult()
                .isOk());
    }

}
