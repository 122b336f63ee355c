/*
 * Holds at most one pending error dialog and its tag. showErrorDialogIfPossible shows a new dialog
 * at once, or parks it when the caution dialog is found by tag, the activity has stopped, or no
 * fragment manager is given. showErrorDialog later shows the parked dialog and clears it. A newly
 * parked dialog replaces any older one.
 */
package com.sonyericsson.album.video.player;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.text.TextUtils;

/**
 * This controller is in charge of showing error dialogs.
 * If the PlayOnCautionDialog is showing or the activity is stopped, the error dialog
 * is kept and can be shown later, e.g. when the PlayOnCautionDialog is dismissed.
 */
class PlayerErrorDialogController {

    private DialogFragment mErrorDialogFragment;
    private String mErrorDialogFragmentTag;

    void showErrorDialog(FragmentManager fragmentManager, boolean checkCautionDialog) {
        // Passing false skips the caution check, so the parked dialog is shown even while the
        // caution fragment is still registered.
        if (checkCautionDialog && isCautionDialogShowing(fragmentManager)) {
            return;
        }
        if (mErrorDialogFragment == null || TextUtils.isEmpty(mErrorDialogFragmentTag)
                || fragmentManager == null) {
            return;
        }
        mErrorDialogFragment.show(fragmentManager, mErrorDialogFragmentTag);
        // Clearing after show means a second call does nothing until another dialog is parked.
        mErrorDialogFragment = null;
        mErrorDialogFragmentTag = null;
    }

    void showErrorDialogIfPossible(FragmentManager fragmentManager,
            DialogFragment errorDialogFragment, String fragmentTag,
            boolean isActivityOnStopCalled) {

        if (errorDialogFragment == null || fragmentTag == null) {
            return;
        }

        if (isCautionDialogShowing(fragmentManager)) {
            mErrorDialogFragment = errorDialogFragment;
            mErrorDialogFragmentTag = fragmentTag;
            return;
        }

        if (isActivityOnStopCalled || fragmentManager == null) {
            mErrorDialogFragment = errorDialogFragment;
            mErrorDialogFragmentTag = fragmentTag;
        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(errorDialogFragment, fragmentTag);
            // commitAllowingStateLoss avoids the exception that commit throws once the state has
            // been saved.
            transaction.commitAllowingStateLoss();
            mErrorDialogFragment = null;
            mErrorDialogFragmentTag = null;
        }
    }

    private boolean isCautionDialogShowing(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return false;
        }
        return fragmentManager.findFragmentByTag("PlayOnCautionDialogFragment") != null;
    }

}
