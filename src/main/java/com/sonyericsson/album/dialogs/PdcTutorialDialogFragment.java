/*
 * Shows a one-button tutorial dialog for predictive capture and reports how long it stayed open
 * and how it ended. The positive listener is passed to newInstance and kept only in a field.
 * onCreateDialog builds the dialog from an inflated layout and adds the button only when that
 * listener exists; without it, the dialog dismisses itself. The button wrapper records GOT_IT and
 * onCancel records CANCEL. onDismiss then sends the time elapsed since onShow with that result's
 * label, and sends nothing when no result was recorded.
 */
package com.sonyericsson.album.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.pdc.idd.IddShowPdcTipsEvent;

/**
 * Tutorial dialog for Predictive Capture. Dismisses the dialog if no click listeners have been set.
 */
public class PdcTutorialDialogFragment extends DialogFragment {

    /**
     * The fragment ID.
     */
    public static final String FRAGMENT_ID = "pdc_tutorial_dialog";

    /**
     * Not stored in the arguments bundle, so a fragment the framework re-creates has it null and
     * the show listener dismisses the dialog.
     */
    private DialogInterface.OnClickListener mPosClickListener;
    /**
     * Wall-clock time of the latest onShow; onDismiss subtracts it to get the display duration.
     */
    private long mDisplayStartTime;
    /**
     * Stays null until the button or a cancel sets it, and while null no tracking event is sent.
     */
    private TutorialResult mResult;

    /**
     * Provides a new instance of {@link PdcTutorialDialogFragment}.
     *
     * @param positiveListener Listener to be invoked when the positive button is clicked. If null, the dialog is
     *                         dismissed when it is created.
     * @return An instance of {@link PdcTutorialDialogFragment}.
     */
    public static PdcTutorialDialogFragment newInstance(
            final DialogInterface.OnClickListener positiveListener) {
        PdcTutorialDialogFragment dialog = new PdcTutorialDialogFragment();
        dialog.mPosClickListener = positiveListener;
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPosClickListener = null;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog alertDialog;

        Activity activity = getActivity();
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.pdc_tutorial_dialog_view, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(view);

        final String titleString = activity
                .getString(R.string.album_tutorial_title_predictive_capture_txt);
        // The body resource is a format string whose argument is the feature name string.
        final String body1String = activity.getString(R.string.album_tutorial_body_predictive_capture_1_txt,
                activity.getString(R.string.album_strings_predictive_capture_txt));
        final String okString = activity.getString(R.string.gui_got_it_txt);

        ((TextView)view.findViewById(R.id.pdc_tutorial_title)).setText(titleString);
        ((TextView)view.findViewById(R.id.pdc_tutorial_body)).setText(body1String);

        if (mPosClickListener != null) {
            builder.setPositiveButton(okString, mPosClickListenerWrapper);
            alertDialog = builder.create();
        } else {
            Logger.w("No click listeners have been set. Dismissing dialog");
            alertDialog = builder.create();
            // The show listener also dismisses when the listener is null, which covers the dialog
            // once it is actually shown.
            alertDialog.dismiss();
        }
        // An outside touch cancels the dialog, which reaches onCancel and records CANCEL.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setOnShowListener(mOnShowListener);

        return alertDialog;
    }

    private final DialogInterface.OnClickListener mPosClickListenerWrapper = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Checked again because onDestroy clears the listener.
            if (mPosClickListener != null) {
                mResult = TutorialResult.GOT_IT;
                mPosClickListener.onClick(dialog, which);
            }
        }
    };

    private final DialogInterface.OnShowListener mOnShowListener = new DialogInterface.OnShowListener() {

        @Override
        public void onShow(final DialogInterface dialog) {
            mDisplayStartTime = System.currentTimeMillis();
            if (mPosClickListener == null) {
                dialog.dismiss();
            }
        }
    };

    @Override
    public void onCancel(final DialogInterface dialog) {
        mResult = TutorialResult.CANCEL;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        if (mResult != null) {
            // For example, a dialog shown at 1000 ms and dismissed at 4500 ms reports 3500.
            long displayDurationInMillis = System.currentTimeMillis() - mDisplayStartTime;
            IddShowPdcTipsEvent.trackEvent(displayDurationInMillis, mResult.getLabel());
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        // Any pause dismisses the dialog; when neither the button nor a cancel has set a result,
        // this dismissal sends no event.
        dismiss();
        super.onPause();
    }

    /**
     * Each label is the string sent with the tracking event.
     */
    private enum TutorialResult {
        GOT_IT("got_it"),
        CANCEL("cancel");

        private final String mLabel;

        private TutorialResult(final String label) {
            mLabel = label;
        }

        String getLabel() {
            return mLabel;
        }
    }
}
