package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sonyericsson.album.video.R;

/**
 * A class representing playback Error Fragment. This class implements constructor and
 * the create method for the error dialog.
 */
public final class PlaybackErrorFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = "PlaybackErrorFragment";

    private static final String BUNDLE_TITLE = "title";

    private static final String BUNDLE_MESSAGE = "message";

    private static final String BUNDLE_FINISH = "finish";

    /**
     * Set in onAttach and cleared in onDestroy. While it is null, no dialog is built.
     */
    private Activity mActivity;

    private Listener mListener;

    /**
     * The interface for listening the dismiss and finish action call from dialog.
     */
    public interface Listener {

        /**
         * Listener method call when PlaybackErrorFragment dismiss.
         *
         * @param dialog The {@link DialogInterface} which was just dismiss.
         * @param tag The tag of this fragment.
         */
        void onDismiss(DialogInterface dialog, String tag);

        /**
         * Listener method call when PlaybackErrorFragment need finish.
         */
        void onFinish();
    }

    /**
     * New instance factory to create an error dialog fragment.
     *
     * @param listener The Listener for this fragment, which is passed when call dismiss
     *        and finish action.
     * @param title The Error title.
     * @param msg The Error message.
     * @param finishActivity Whether the listener should be told to finish when the user
     *        confirms or cancels the dialog.
     * @return A DialogFragment for playback error
     */
    public static DialogFragment newInstance(
            final Listener listener, final String title, final String msg,
            final boolean finishActivity) {
        PlaybackErrorFragment frag = new PlaybackErrorFragment();
        frag.setListener(listener);
        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, title);
        args.putString(BUNDLE_MESSAGE, msg);
        args.putBoolean(BUNDLE_FINISH, finishActivity);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cancelable is set before super.onCreate, so back press reaches onCancel.
        setCancelable(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mActivity == null) {
            return null;
        }
        String title = getArguments().getString(BUNDLE_TITLE);
        String message = getArguments().getString(BUNDLE_MESSAGE);
        // The flag is final so the click listener can capture it.
        final boolean finish = getArguments().getBoolean(BUNDLE_FINISH);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        if (title != null) {
            builder.setTitle(title).setMessage(message);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        AlertDialog dialog = builder.setPositiveButton(R.string.gui_ok_txt,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In finish mode the listener decides what happens next. Otherwise the
                        // user only closes the dialog.
                        if (finish) {
                            if (mListener != null) {
                                mListener.onFinish();
                            }
                        } else {
                            dialog.dismiss();
                        }
                    }
                })
                .create();
        // Make sure the dialog is not cancelled by touches outside it
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel follows the same rule as the OK button.
        final boolean finish = getArguments().getBoolean(BUNDLE_FINISH);
        if (finish) {
            if (mListener != null) {
                mListener.onFinish();
            }
        } else {
            dialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Drops the activity reference so the fragment does not keep a destroyed activity.
        mActivity = null;
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            // Always reports FRAGMENT_TAG, whatever tag the fragment was shown with.
            mListener.onDismiss(dialog, FRAGMENT_TAG);
        }
    }

    /**
     * Sets the listener for the dialog.
     *
     * @param listener The associated listener for dialog.
     */
    /* package */void setListener(Listener listener) {
        mListener = listener;
    }

}
