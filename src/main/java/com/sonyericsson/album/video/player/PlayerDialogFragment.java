package com.sonyericsson.album.video.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.CheckBox;

import com.sonyericsson.album.video.R;

/**
 * Fragment dialog.
 */
public final class PlayerDialogFragment extends DialogFragment {

    /**
     * A fragment recreated by the framework goes through the empty constructor, so it comes back
     * with none of these values.
     */
    private final DialogInterface.OnClickListener mPosiListener;
    private final DialogInterface.OnClickListener mNegaListener;
    private final DialogInterface.OnCancelListener mCancelListener;
    private final String mTitle;
    private final String mMessage;
    private final CheckBox mCheckBox;
    private final Drawable mIcon;
    private final boolean mCanceledOnTouchOutside;
    /**
     * The fragment tag.
     */
    public static final String FRAGMENT_TAG = "PlayerDialogFragment";

    /**
     * Constructs an empty PlayerDialogFragment.
     */
    public PlayerDialogFragment() {
        mPosiListener = null;
        mNegaListener = null;
        mCancelListener = null;
        mTitle = null;
        mMessage = null;
        mCheckBox = null;
        mIcon = null;
        // Same default as the Builder, so touching outside cancels unless turned off.
        mCanceledOnTouchOutside = true;
    }

    /**
     * Constructs a new instance.
     * @param builder The dialog builder class.
     */
    public PlayerDialogFragment(Builder builder) {
        mPosiListener = builder.mPosiListener;
        mNegaListener = builder.mNegaListener;
        mCancelListener = builder.mCancelListener;
        mTitle = builder.mTitle;
        mMessage = builder.mMessage;
        mCheckBox = builder.mCheckBox;
        mIcon = builder.mIcon;
        mCanceledOnTouchOutside = builder.mCanceledOnTouchOutside;
    }

    @Override
    public Dialog onCreateDialog(Bundle instance) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        // Each part is applied only when set. With no listeners the dialog has no buttons.
        if (mTitle != null) {
            dialog.setTitle(mTitle);
        }
        if (mIcon != null) {
            dialog.setIcon(mIcon);
        }
        if (mMessage != null) {
            dialog.setMessage(mMessage);
        }
        if (mCheckBox != null) {
            // The fragment holds this CheckBox instance, and isChecked reads it directly.
            dialog.setView(mCheckBox);
        }
        if (mPosiListener != null) {
            // Button labels are fixed to OK and Cancel. Only the listeners can be configured.
            dialog.setPositiveButton(R.string.gui_ok_txt, mPosiListener);
        }
        if (mNegaListener != null) {
            dialog.setNegativeButton(R.string.gui_cancel_txt, mNegaListener);
        }

        AlertDialog d = dialog.create();
        // The setting is changed only when false, leaving the dialog's own default otherwise.
        if (!mCanceledOnTouchOutside) {
            d.setCanceledOnTouchOutside(false);
        }
        return d;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }

    /**
     * Returns check box status
     * @return true is checked otherwise false
     */
    public boolean isChecked() {
        // Reports false when no check box was given.
        return mCheckBox != null ? mCheckBox.isChecked() : false;
    }

    /**
     * PlayerDialogFragment builder.
     */
    public static class Builder {
        private DialogInterface.OnClickListener mPosiListener;
        private DialogInterface.OnClickListener mNegaListener;
        private DialogInterface.OnCancelListener mCancelListener;
        private String mTitle;
        private String mMessage;
        private CheckBox mCheckBox;
        private Drawable mIcon;
        private boolean mCanceledOnTouchOutside = true;

        /**
         * Sets positive button's listener.
         * @param posiListener The listener.
         * @return The builder.
         */
        public Builder setPosiListener(DialogInterface.OnClickListener posiListener) {
            // Null throws rather than clearing. To get no positive button, leave this setter
            // uncalled. The same rule holds for the negative and cancel listeners.
            if (posiListener == null) {
                throw new IllegalArgumentException("No values can be null.");
            }
            mPosiListener = posiListener;
            return this;
        }

        /**
         * Sets negative button's listener.
         * @param negaListener The listener.
         * @return The builder.
         */
        public Builder setNegaListener(DialogInterface.OnClickListener negaListener) {
            if (negaListener == null) {
                throw new IllegalArgumentException("No values can be null.");
            }
            mNegaListener = negaListener;
            return this;
        }

        /**
         * Sets cancel listener.
         * @param cancelListener The listener.
         * @return The builder.
         */
        public Builder setCancelListener(DialogInterface.OnCancelListener cancelListener) {
            if (cancelListener == null) {
                throw new IllegalArgumentException("No values can be null.");
            }
            mCancelListener = cancelListener;
            return this;
        }

        /**
         * Sets the title.
         * @param title The title.
         * @return The builder.
         */
        public Builder setTitle(String title) {
            // Title, message, check box and icon accept null, which means that part is not shown.
            mTitle = title;
            return this;
        }

        /**
         * Sets the message.
         * @param message The message.
         * @return The builder.
         */
        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        /**
         * Sets the check box.
         * @param checkBox The check box.
         * @return The builder.
         */
        public Builder setCheckBox(CheckBox checkBox) {
            mCheckBox = checkBox;
            return this;
        }

        /**
         * Sets the icon.
         * @param icon The icon.
         * @return The builder.
         */
        public Builder setIcon(Drawable icon) {
            mIcon = icon;
            return this;
        }

        /**
         * Set if the dialog is canceled when touched outside the window's bounds.
         * If set to true, the dialog will be canceled when touched outside the window.
         * Default value is true.
         *
         * @param cancelable True if the dialog should be canceled when touched.
         * @return The builder.
         */
        public Builder setCanceledOnTouchOutside(boolean cancelable) {
            mCanceledOnTouchOutside = cancelable;
            return this;
        }

        /**
         * Builds a new instance.
         * @return A new instance.
         */
        public PlayerDialogFragment build() {
            // Values are copied into the fragment here, so later changes to the builder do not
            // affect it.
            return new PlayerDialogFragment(this);
        }
    }
}
