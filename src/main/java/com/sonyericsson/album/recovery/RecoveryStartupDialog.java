/*
 * Shows a confirmation dialog before recovery runs. Its message is an intro, two bulleted items
 * and three notes. The positive button calls onStartupOk; the negative button or a cancel such as
 * a back press calls onStartupCancel. Both go to the host activity only if it implements
 * RecoveryStartupDialogListener. show replaces any dialog already under TAG, and does nothing when
 * the activity does not allow transactions.
 */
package com.sonyericsson.album.recovery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BulletSpan;

import com.sonyericsson.album.R;

/**
 * Dialog used to start the recovery operation, or to cancel it.
 */
public class RecoveryStartupDialog extends DialogFragment {

    /**
     * The platform line separator is used to build the line and paragraph breaks in the message.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    static final String TAG = RecoveryStartupDialog.class.getSimpleName();

    private RecoveryStartupDialogListener mListener;
    /**
     * One listener serves both buttons and tells them apart by the which code. Any other code is
     * ignored.
     */
    private DialogInterface.OnClickListener mClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    if (mListener != null) {
                        mListener.onStartupCancel(RecoveryStartupDialog.this);
                    }
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    if (mListener != null) {
                        mListener.onStartupOk(RecoveryStartupDialog.this);
                    }
                    break;
            }
        }
    };

    /**
     * Listener interface.
     */
    public interface RecoveryStartupDialogListener {

        /**
         * Start recover operation.
         * @param dialog The startup dialog
         */
        void onStartupOk(DialogFragment dialog);

        /**
         * Cancel recover operation.
         * @param dialog The startup dialog
         */
        void onStartupCancel(DialogFragment dialog);
    }

    /**
     * Create and show startup dialog.
     * @param activity Context
     */
    public static synchronized void show(RecoveryHostActivity activity) {
        if (!activity.isTransactionAllowed()) {
            return;
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        DialogFragment newFragment = new RecoveryStartupDialog();
        // The old fragment is removed in the same transaction that adds the new one, so only one
        // startup dialog stays under TAG.
        DialogFragment oldFragment = (DialogFragment) fragmentManager
                .findFragmentByTag(RecoveryStartupDialog.TAG);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (oldFragment != null) {
            transaction.remove(oldFragment);
        }
        // This adds the fragment under TAG and commits the transaction.
        newFragment.show(transaction, RecoveryStartupDialog.TAG);
    }

    /**
     * Check if startup dialog is shown.
     * @param activity Context
     * @return True if startup dialog is showing
     */
    public static synchronized boolean isShown(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        DialogFragment existingDialog =
                (DialogFragment) fragmentManager.findFragmentByTag(RecoveryStartupDialog.TAG);
        return (existingDialog != null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without this interface on the activity, mListener stays null and neither button nor a
        // cancel reports anything.
        if (activity instanceof RecoveryStartupDialogListener) {
            mListener = (RecoveryStartupDialogListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancelling is left at its default here, so a back press reaches onCancel.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.find_and_fix_problem_settings_txt)
                .setMessage(getMessage())
                .setNegativeButton(android.R.string.cancel, mClickListener)
                .setPositiveButton(R.string.find_and_fix_problem_dialog_button_find_and_fix_txt,
                        mClickListener)
                .create();
    }

    /**
     * The message is the intro, a blank line, the two bulleted items on separate lines, a blank
     * line, then the three notes with blank lines between them. TextUtils.concat keeps the bullet
     * spans, which a plain String join would drop.
     */
    private CharSequence getMessage() {
        String intro = getString(R.string.find_and_fix_problem_dialog_body_1_txt);
        SpannableString notify_1 = createSpannableStringWithBullet(
                getString(R.string.find_and_fix_problem_dialog_body_error_showing_content_txt));
        SpannableString notify_2 = createSpannableStringWithBullet(
                getString(R.string.find_and_fix_problem_dialog_body_content_not_found_txt));
        String firstNote = getString(R.string.repair_database_dialog_body_3_txt);
        String secondNote = getString(R.string.find_and_fix_problem_dialog_body_3_txt);
        String thirdNote = getString(R.string.find_and_fix_problem_dialog_body_5_txt);

        return TextUtils.concat(
                intro, LINE_SEPARATOR, LINE_SEPARATOR,
                notify_1, LINE_SEPARATOR, notify_2, LINE_SEPARATOR, LINE_SEPARATOR,
                firstNote, LINE_SEPARATOR, LINE_SEPARATOR, secondNote, LINE_SEPARATOR, LINE_SEPARATOR,
                thirdNote);
    }

    private static SpannableString createSpannableStringWithBullet(String bodyText) {
        SpannableString spannable = new SpannableString(bodyText);
        BulletSpan bulletSpan = new BulletSpan();
        // The span covers the whole string with no flags, so the single bullet marks the full
        // item.
        spannable.setSpan(bulletSpan, 0, bodyText.length(), 0);
        return spannable;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog is reported through the same callback as the negative button, so
        // the host handles both the same way.
        if (mListener != null) {
            mListener.onStartupCancel(RecoveryStartupDialog.this);
        }
    }
}
