/*
 * Asks NpAccountAPI to check for an update for the capability given as the first execute
 * parameter, and passes the integer answer or the caught AccountManagerException to a listener.
 * The Boolean from doInBackground chooses the callback. mResult and mAccountManagerException carry
 * the data from the background step to onPostExecute.
 */
package com.sonyericsson.album.online.playmemories.login;

import android.content.Context;

import com.draratro.snei.np.android.account.NpAccountAPI;
import com.draratro.snei.np.android.account.exception.AccountManagerException;
import com.sonyericsson.album.util.AsyncTaskWrapper;

/**
 * Task responsible for checking SNEI for new capabilities and update accordingly.
 */
final class CheckForUpdateTask extends AsyncTaskWrapper<Integer, Void, Boolean> {

    private AccountManagerException mAccountManagerException;
    private int mResult;
    private final CheckForUpdateListener mUpdateListener;

    interface CheckForUpdateListener {

        void onCheckForUpdateFinished(int resultCode);

        void onCheckForUpdateFailed(AccountManagerException exception);
    }

    CheckForUpdateTask(Context context, CheckForUpdateListener listener) {
        super();
        mUpdateListener = listener;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        boolean result = false;
        try {
            // If the task is already cancelled, no call is made and false is returned while
            // mAccountManagerException is still null. In that case onCheckForUpdateFailed would
            // receive null.
            if (!isCancelled()) {
                mResult = NpAccountAPI.INSTANCE.checkForUpdateWithCapability(params[0]);
                // Set only after the call returns normally; a thrown exception leaves it false.
                result = true;
            }
        } catch (AccountManagerException e) {
            mAccountManagerException = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            mUpdateListener.onCheckForUpdateFinished(mResult);
        } else {
            mUpdateListener.onCheckForUpdateFailed(mAccountManagerException);
        }
    }
}
