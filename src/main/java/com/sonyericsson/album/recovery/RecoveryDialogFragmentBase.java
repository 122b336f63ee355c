package com.sonyericsson.album.recovery;

import android.app.Activity;
import android.app.DialogFragment;

/**
 * Base for the recovery dialogs. The host activity receives every button result and tells the
 * dialogs apart by fragment tag.
 */
abstract class RecoveryDialogFragmentBase extends DialogFragment {

    protected Callback mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rethrown with the activity named, so a host without Callback fails at attach time rather
        // than at the first click.
        try {
            mCallback = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Callback");
        }
    }

    /**
     * Callback has to implement on this class.
     */
    interface Callback {
        /**
         * Callback that the user selected “Cancel”.
         *
         * @param dialog This fragment to be operated.
         */
        void onCancel(RecoveryDialogFragmentBase dialog);

        /**
         * Callback that the user selected “Ok”.
         *
         * @param dialog This fragment to be operated.
         */
        void onOk(RecoveryDialogFragmentBase dialog);

        /**
         * Callback that the user selected “Skip”.
         *
         * @param dialog This fragment to be operated.
         */
        void onSkip(RecoveryDialogFragmentBase dialog);
    }
}
