/*
 * Shows a ProgressDialog inside a DialogFragment, configured through a Builder. create() hands the
 * Builder to newInstance, which copies the displayable settings into the fragment's argument
 * Bundle, so a recreated fragment still has them. The cancelable flag and cancel listener are set
 * directly on the instance instead. onCreateDialog reads the Bundle back to build the
 * ProgressDialog, and setProgress later pushes values into that dialog. The listener lives only in
 * a field and is cleared in onDestroy, so a recreated fragment has none until setCancelListener is
 * called again.
 */
package com.sonyericsson.album.common.view.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * ProgressDialog compatible with DialogFragment
 */
public class ProgressDialogFragment extends DialogFragment {
    /**
     * Fragment ID for the ProgressDialogFragment
     */
    public static final String FRAGMENT_ID = "progress_dialog";

    /**
     * Each key is written once in newInstance and read back in onCreate or onCreateDialog, so any
     * new setting needs an entry in both places.
     */
    private static final String BUNDLE_KEY_TITLE = "title";
    private static final String BUNDLE_KEY_MESSAGE = "message";
    private static final String BUNDLE_KEY_MESSAGE_CANCEL_BUTTON = "cancel_message";
    private static final String BUNDLE_KEY_PROGRESS_STYLE = "progress_style";
    private static final String BUNDLE_KEY_NUMBER_FORMAT = "number_format";
    private static final String BUNDLE_KEY_OUTSIDE_TOUCH = "outside_touch";
    private static final String BUNDLE_KEY_MAX_PROGRESS = "max_progress";
    private static final String BUNDLE_KEY_SHOW_PERCENT = "show_percent";
    private static final String BUNDLE_KEY_INDETERMINATE = "indeterminate";
    private static final String BUNDLE_KEY_ENABLE_SHOW_AFTER_ACTIVITY_RESTORED =
            "enable_show_after_activity_restored";

    /**
     * Not part of the arguments, so it does not survive recreation; it is invoked both on a
     * framework cancel and on the negative button.
     */
    private DialogInterface.OnCancelListener mOnCancelListener;

    /**
     * Reachable only through Builder.create. Each call copies the Builder's current values, so
     * later Builder changes do not affect a fragment already created, though the listener object
     * itself is shared.
     */
    private static ProgressDialogFragment newInstance(Builder builder) {
        Bundle args = new Bundle();
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        args.putString(BUNDLE_KEY_TITLE, builder.getTitle());
        args.putString(BUNDLE_KEY_MESSAGE, builder.getMessage());
        args.putInt(BUNDLE_KEY_PROGRESS_STYLE, builder.getProgressStyle());
        args.putString(BUNDLE_KEY_MESSAGE_CANCEL_BUTTON, builder.getCancelButtonMessage());
        args.putBoolean(BUNDLE_KEY_OUTSIDE_TOUCH, builder.isCanceledOnTouchOutside());
        args.putString(BUNDLE_KEY_NUMBER_FORMAT, builder.getProgressNumberFormat());
        args.putInt(BUNDLE_KEY_MAX_PROGRESS, builder.getMaxProgress());
        args.putBoolean(BUNDLE_KEY_SHOW_PERCENT, builder.isShowPercent());
        args.putBoolean(BUNDLE_KEY_INDETERMINATE, builder.isIndeterminate());
        args.putBoolean(BUNDLE_KEY_ENABLE_SHOW_AFTER_ACTIVITY_RESTORED,
                builder.isEnableShowAfterActivityRestored());
        // Arguments must be set before the fragment is added, because onCreate and onCreateDialog
        // read them back.
        fragment.setArguments(args);
        fragment.setCancelable(builder.isCancelable());
        fragment.setCancelListener(builder.getCancelListener());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default of true matches the Builder default. A non-null savedInstanceState means the
        // fragment is being recreated, and when showing after restore is disabled it is removed.
        // dismissAllowingStateLoss is used so this does not throw if the host's state has already
        // been saved.
        if (!getArguments().getBoolean(
                BUNDLE_KEY_ENABLE_SHOW_AFTER_ACTIVITY_RESTORED, true)
                && savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Set listener
     *
     * @param listener Listener
     */
    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        // Can be called after recreation to reattach a listener, since the arguments never carry
        // one.
        mOnCancelListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The framework handles the cancel first, then the caller's listener is told.
        super.onCancel(dialog);
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the reference keeps a destroyed fragment from holding the caller's listener.
        mOnCancelListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        // No default is given, so a missing key yields 0, the same value as the Builder's unset
        // mProgressStyle.
        dialog.setProgressStyle(args.getInt(BUNDLE_KEY_PROGRESS_STYLE));
        String title = args.getString(BUNDLE_KEY_TITLE, null);
        String message = args.getString(BUNDLE_KEY_MESSAGE, null);
        String cancelButtonMessage = args.getString(BUNDLE_KEY_MESSAGE_CANCEL_BUTTON, null);
        String numberFormat = args.getString(BUNDLE_KEY_NUMBER_FORMAT, null);
        boolean outsideTouch = args.getBoolean(BUNDLE_KEY_OUTSIDE_TOUCH, false);
        int maxProgress = args.getInt(BUNDLE_KEY_MAX_PROGRESS, 0);
        // These defaults apply only when a key is absent. newInstance writes every key, so the
        // Builder's values win; for example, an unset mShowPercent is stored as false, which hides
        // the percent text.
        boolean showPercent = args.getBoolean(BUNDLE_KEY_SHOW_PERCENT, true);
        boolean indeterminate = args.getBoolean(BUNDLE_KEY_INDETERMINATE, false);

        if (title != null) {
            dialog.setTitle(title);
        }
        if (message != null) {
            dialog.setMessage(message);
        }
        if (cancelButtonMessage != null) {
            // Pressing the button reports the ProgressDialog itself to the listener, not
            // dialogInterface, and does not go through the fragment's onCancel.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (mOnCancelListener != null) {
                                mOnCancelListener.onCancel(dialog);
                            }
                        }
                    });
        }
        if (numberFormat != null) {
            // A Bundle string cannot tell "unset" from an explicit null, because both read back as
            // null. The "null" sentinel therefore means "hide the number text", while leaving the
            // format unset keeps ProgressDialog's own format.
            if (numberFormat.equals(Builder.NUMBER_FORMAT_NULL)) {
                dialog.setProgressNumberFormat(null);
            } else {
                dialog.setProgressNumberFormat(numberFormat);
            }
        }

        dialog.setCanceledOnTouchOutside(outsideTouch);

        // Without a max progress the dialog is shown as indeterminate
        if (maxProgress != 0) {
            dialog.setMax(maxProgress);
        } else {
            // With the Builder's default max of 0 the dialog becomes indeterminate;
            // setMaxProgress(100) gives a determinate bar from 0 to 100.
            dialog.setIndeterminate(true);
        }

        if (!showPercent) {
            // A null percent format removes the percent label.
            dialog.setProgressPercentFormat(null);
        }

        if (indeterminate) {
            // This can force indeterminate mode even when a max was set; nothing here turns
            // indeterminate mode off.
            dialog.setIndeterminate(true);
        }

        return dialog;
    }

    /**
     * Update the progress. @see ProgressDialog#setProgress
     *
     * @param progress progress
     */
    public void setProgress(int progress) {
        // getDialog is null before onCreateDialog or after the dialog has gone, and progress sent
        // then is dropped, not kept. The cast holds because onCreateDialog always returns a
        // ProgressDialog.
        ProgressDialog dialog = (ProgressDialog) super.getDialog();
        if (dialog != null) {
            dialog.setProgress(progress);
        }
    }

    /**
     * Builder for ProgressDialogFragment.
     */
    public static class Builder {

        /**
         * Every field starts at false, 0 or null, except mEnableShowAfterActivityRestored, which
         * starts true.
         */
        private String mTitle;
        private String mMessage;
        private String mCancelButtonMessage;
        /**
         * Because newInstance always applies this flag, a Builder that never calls setCancelable
         * produces a fragment that is not cancelable.
         */
        private boolean mCancelable;
        private boolean mCanceledOnTouchOutside;
        private int mProgressStyle;
        private String mProgressNumberFormat;
        private DialogInterface.OnCancelListener mCancelListener;
        private int mMaxProgress;
        private boolean mShowPercent;
        private boolean mIndeterminate;
        private boolean mEnableShowAfterActivityRestored = true;

        /**
         * Pass this to setProgressNumberFormat to hide the number text; onCreateDialog converts it
         * to a real null.
         */
        public static final String NUMBER_FORMAT_NULL = "null";

        public String getTitle() {
            return mTitle;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public String getMessage() {
            return mMessage;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        /**
         * The private getters are read only by newInstance; only the title and message getters are
         * public.
         */
        private String getCancelButtonMessage() {
            return mCancelButtonMessage;
        }

        public Builder setCancelButtonMessage(String cancelButtonMessage) {
            mCancelButtonMessage = cancelButtonMessage;
            return this;
        }

        private boolean isCancelable() {
            return mCancelable;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        private boolean isCanceledOnTouchOutside() {
            return mCanceledOnTouchOutside;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            mCanceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        private int getProgressStyle() {
            return mProgressStyle;
        }

        public Builder setProgressStyle(int progressStyle) {
            mProgressStyle = progressStyle;
            return this;
        }

        private String getProgressNumberFormat() {
            return mProgressNumberFormat;
        }

        public Builder setProgressNumberFormat(String progressNumberFormat) {
            mProgressNumberFormat = progressNumberFormat;
            return this;
        }

        private int getMaxProgress() {
            return mMaxProgress;
        }

        /**
         * Leaving this at 0 makes the dialog indeterminate instead of setting a max.
         */
        public Builder setMaxProgress(int maxProgress) {
            mMaxProgress = maxProgress;
            return this;
        }

        private DialogInterface.OnCancelListener getCancelListener() {
            return mCancelListener;
        }

        public Builder setCancelListener(
                DialogInterface.OnCancelListener cancelListener) {
            mCancelListener = cancelListener;
            return this;
        }

        private boolean isShowPercent() {
            return mShowPercent;
        }

        /**
         * Defaults to false, so the percent text is hidden unless this is set to true.
         */
        public Builder setShowPercent(boolean isShowPercent) {
            mShowPercent = isShowPercent;
            return this;
        }

        private boolean isIndeterminate() {
            return mIndeterminate;
        }

        public Builder setIndeterminate(boolean indeterminate) {
            mIndeterminate = indeterminate;
            return this;
        }

        /**
         * <p>
         * Use mEnableShowAfterActivityRestored to enable show process after restoring
         * Fragment. The default value is true, that means show process even the Fragment
         * is restored
         * </p>
         *
         * @param enableShowAfterActivityRestored true, means Fragment can be shown even it is
         *                                        restored. false means Fragment can't be shown
         *                                        if it is restored, so it will be dismissed
         */
        public Builder setEnableShowAfterActivityRestored(
                boolean enableShowAfterActivityRestored) {
            mEnableShowAfterActivityRestored = enableShowAfterActivityRestored;
            return this;
        }

        private boolean isEnableShowAfterActivityRestored() {
            return mEnableShowAfterActivityRestored;
        }

        public ProgressDialogFragment create() {
            // Each call builds a new fragment from a snapshot of the current settings.
            return newInstance(this);
        }
    }
}
