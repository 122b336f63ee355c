/*
 * Shows a configurable alert dialog as a fragment: a caller fills a Builder with title, message,
 * custom view, up to three buttons and a cancel callback, and build copies those values into a new
 * fragment. onCreateDialog turns the stored values into an AlertDialog and adds only the parts
 * that were actually supplied. onCancel forwards a cancel to the optional callback after the base
 * class handles it.
 */
package com.sonyericsson.album.online.downloader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

public class DownloadFragmentDialog extends DialogFragment {

    /**
     * Callback with no arguments, used to report that the dialog was cancelled rather than closed
     * with a button.
     */
    interface OnCancelListener {
        void onCancel();
    }

    private final String mTitle;

    private final String mMessage;

    private final View mView;

    private final String mPositiveButtonText;

    private final DialogInterface.OnClickListener mPositiveListener;

    private final String mNegativeButtonText;

    private final DialogInterface.OnClickListener mNegativeListener;

    private final String mNeutralButtonText;

    private final DialogInterface.OnClickListener mNeutralListener;

    private final OnCancelListener mCancelListener;

    /**
     * Leaves every field null, so a fragment created through this constructor shows a dialog with
     * no title, message, view or buttons, and ignores cancels.
     */
    public DownloadFragmentDialog() {
        this.mTitle = null;
        this.mMessage = null;
        this.mView = null;
        mPositiveButtonText = null;
        mPositiveListener = null;
        mNegativeButtonText = null;
        mNegativeListener = null;
        mNeutralButtonText = null;
        mNeutralListener = null;
        mCancelListener = null;
    }

    /**
     * Copies each builder field once; later calls on the same Builder do not change a fragment
     * that was already built.
     */
    private DownloadFragmentDialog(Builder builder) {
        this.mTitle = builder.mTitle;
        this.mMessage = builder.mMessage;
        this.mView = builder.mView;
        mPositiveButtonText = builder.mPositiveButtonText;
        mPositiveListener = builder.mPositiveListener;
        mNegativeButtonText = builder.mNegativeButtonText;
        mNegativeListener = builder.mNegativeListener;
        mNeutralButtonText = builder.mNeutralButtonText;
        mNeutralListener = builder.mNeutralListener;
        mCancelListener = builder.mCancelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each part is added only when present: null and "" both count as absent for the texts. A
        // button appears whenever its text is non-empty, even if its listener is null.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (!TextUtils.isEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }
        if (!TextUtils.isEmpty(mMessage)) {
            builder.setMessage(mMessage);
        }
        if (mView != null) {
            builder.setView(mView);
        }
        if (!TextUtils.isEmpty(mPositiveButtonText)) {
            builder.setPositiveButton(mPositiveButtonText, mPositiveListener);
        }
        if (!TextUtils.isEmpty(mNegativeButtonText)) {
            builder.setNegativeButton(mNegativeButtonText, mNegativeListener);
        }
        if (!TextUtils.isEmpty(mNeutralButtonText)) {
            builder.setNeutralButton(mNeutralButtonText, mNeutralListener);
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Calls the base handling first, then the optional callback; the callback runs only for a
        // cancel, not when a button closes the dialog.
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel();
        }
    }

    /**
     * Collects dialog settings. Its package-private fields are read directly by the private
     * constructor. Each setter overwrites the earlier value and returns the builder so calls can
     * be chained.
     */
    static class Builder {

        String mTitle;

        String mMessage;

        View mView;

        String mPositiveButtonText;

        DialogInterface.OnClickListener mPositiveListener;

        String mNegativeButtonText;

        DialogInterface.OnClickListener mNegativeListener;

        String mNeutralButtonText;

        DialogInterface.OnClickListener mNeutralListener;

        OnCancelListener mCancelListener;

        Builder setTitle(String title) {
            this.mTitle = title;
            return this;
        }

        Builder setMessage(String message) {
            this.mMessage = message;
            return this;
        }

        Builder setView(View view) {
            this.mView = view;
            return this;
        }

        Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            mPositiveButtonText = text;
            mPositiveListener = listener;
            return this;
        }

        Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            mNegativeButtonText = text;
            mNegativeListener = listener;
            return this;
        }

        Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            mNeutralButtonText = text;
            mNeutralListener = listener;
            return this;
        }

        Builder setCancelListener(OnCancelListener listener) {
            mCancelListener = listener;
            return this;
        }

        /**
         * Each call makes a new, independent fragment from the values set so far.
         */
        DownloadFragmentDialog build() {
            return new DownloadFragmentDialog(this);
        }
    }

}
