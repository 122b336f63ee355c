package com.sonyericsson.album.common.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StyleRes;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.album.amazon.notice.AmazonLinkMovementMethod;
import com.sonyericsson.album.common.R;

/**
 * A typical AlertDialogFragment with or without buttons.
 */
public class AlertDialogFragment extends DialogFragment {

    public static final String FRAGMENT_ID = "alert_dialog";

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_POSITIVE_BUTTON_TEXT = "positive_button_text";
    private static final String KEY_NEGATIVE_BUTTON_TEXT = "negative_button_text";
    private static final String KEY_FINISH_ACTIVITY_ON_CANCEL = "finish_activity_on_cancel";
    private static final String KEY_DISMISS_ON_PAUSE = "dismiss_on_pause";
    private static final String KEY_TOUCH_OUTSIDE = "touch_outside";
    private static final String KEY_CHECKBOX_TEXT = "checkbox_text";
    private static final String KEY_LINK_TEXT = "link_text";
    private static final String KEY_LINK_URL = "link_url";
    private static final String KEY_VERTICAL_BUTTON = "vertical_button";
    private static final String KEY_CUSTOM_VIEW = "custom_view";
    private static final String KEY_THEME_RES_ID = "theme_res_id";

    private boolean mFinishActivityOnCancel;
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener;
    private DialogInterface.OnCancelListener mCancelListener;
    private DialogInterface.OnClickListener mPositiveListener;
    private DialogInterface.OnClickListener mNegativeListener;
    private AmazonLinkMovementMethod.OnUrlClickListener mUrlClickListener;
    private boolean mDismissOnPause;

    /**
     * Static factory for the builder.
     *
     * @param builder The builder.
     * @return An alert dialog fragment.
     */
    private static AlertDialogFragment newInstance(Builder builder) {
        // Texts and flags go into the arguments bundle so they survive recreation. Listeners are
        // plain fields and are not saved, so a fragment recreated by the system has null
        // listeners.
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, builder.getTitle());
        args.putString(KEY_MESSAGE, builder.getMessage());
        args.putString(KEY_POSITIVE_BUTTON_TEXT, builder.getPositiveButtonText());
        args.putString(KEY_NEGATIVE_BUTTON_TEXT, builder.getNegativeButtonText());
        args.putBoolean(KEY_FINISH_ACTIVITY_ON_CANCEL, builder.isFinishActivityOnCancel());
        args.putBoolean(KEY_DISMISS_ON_PAUSE, builder.isDismissOnPause());
        args.putString(KEY_CHECKBOX_TEXT, builder.getCheckboxText());
        args.putString(KEY_LINK_TEXT, builder.getLinkText());
        args.putString(KEY_LINK_URL, builder.getLinkUrl());
        args.putBoolean(KEY_CUSTOM_VIEW, builder.isCustomView());
        args.putBoolean(KEY_TOUCH_OUTSIDE, builder.isCanceledOnTouchOutside());
        args.putBoolean(KEY_VERTICAL_BUTTON, builder.isVerticalButton());
        args.putInt(KEY_THEME_RES_ID, builder.getThemeResId());
        fragment.setArguments(args);
        fragment.setCancelable(builder.isCancelable());
        fragment.setCancelListener(builder.getCancelListener());
        fragment.setNegativeClickListener(builder.getNegativeClickListener());
        fragment.setPositiveClickListener(builder.getPositiveClickListener());
        fragment.setCheckedChangeListener(builder.getCheckedChangeListener());
        fragment.setUrlClickListener(builder.getUrlClickListener());
        return fragment;
    }

    /**
     * Sets the positive click listener.
     *
     * @param listener the click listener to set
     */
    public void setPositiveClickListener(DialogInterface.OnClickListener listener) {
        mPositiveListener = listener;
    }

    /**
     * Sets the negative click listener.
     *
     * @param listener the click listener to set
     */
    public void setNegativeClickListener(DialogInterface.OnClickListener listener) {
        mNegativeListener = listener;
    }

    /**
     * Sets the cancel listener.
     *
     * @param listener the listener to set.
     */
    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        mCancelListener = listener;
    }

    /**
     * Sets the checked change listener.
     *
     * @param listener the listener to set.
     */
    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mCheckedChangeListener = listener;
    }

    /**
     * Sets the url click listener.
     *
     * @param listener the listener to set.
     */
    public void setUrlClickListener(AmazonLinkMovementMethod.OnUrlClickListener listener) {
        mUrlClickListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
        // Runs after the caller's cancel listener, so that listener still sees a live activity.
        if (mFinishActivityOnCancel) {
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing while allowing state loss avoids an exception if the state has already been
        // saved.
        if (mDismissOnPause) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops callbacks into the host so a destroyed fragment holds no references to them.
        mPositiveListener = null;
        mNegativeListener = null;
        mCancelListener = null;
        mCheckedChangeListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState.isEmpty()) {
            // Keep the saved state bundle non-empty.
            outState.putBoolean("bug:fix", true);
        }
        // The marker is added before super so the superclass receives a non-empty bundle.
        super.onSaveInstanceState(outState);
    }

    /**
     * Create a dialog based on arguments.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        Bundle args = getArguments();

        // An icon of 0 means no icon.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity).setIcon(0);

        View customView = null;
        // The custom view is used only when checkbox or link text was set. A theme id of 0 means
        // no custom theme, so the activity's own inflater is used.
        if (args.getBoolean(KEY_CUSTOM_VIEW)) {
            if (args.getInt(KEY_THEME_RES_ID, 0) != 0) {
                customView = View.inflate(new ContextThemeWrapper(getActivity(), args.getInt(
                        KEY_THEME_RES_ID, 0)), R.layout.alertdialog_custom_view, null);
            } else {
                customView = activity.getLayoutInflater().inflate(R.layout.alertdialog_custom_view,
                        null);
            }
            dialogBuilder.setView(customView);
        }
        String title = args.getString(KEY_TITLE, null);
        if (title != null) {
            dialogBuilder.setTitle(title);
        }
        String message = args.getString(KEY_MESSAGE, null);
        if (message != null) {
            // With a custom view, the message goes into its R.id.message TextView instead of the
            // standard message area.
            if (customView != null) {
                ((TextView)customView.findViewById(R.id.message)).setText(args
                        .getString(KEY_MESSAGE));
            } else {
                dialogBuilder.setMessage(message);
            }
        }

        String checkboxText = args.getString(KEY_CHECKBOX_TEXT, null);
        // The checkbox exists only in the custom view. Setting checkbox text in the Builder always
        // turns the custom view on.
        if (checkboxText != null && customView != null) {
            CheckBox checkbox = ((CheckBox)customView.findViewById(R.id.checkbox));
            checkbox.setText(checkboxText);
            checkbox.setOnCheckedChangeListener(mCheckedChangeListener);
            checkbox.setVisibility(View.VISIBLE);
        }

        String linkText = args.getString(KEY_LINK_TEXT, null);
        String linkUrl = args.getString(KEY_LINK_URL, null);
        // The text becomes an anchor to linkUrl. Clicks on it are reported to mUrlClickListener
        // through AmazonLinkMovementMethod.
        if (linkText != null && linkUrl != null && customView != null) {
            TextView link = (TextView)customView.findViewById(R.id.link);
            link.setText(createLinkText(linkText, linkUrl));
            AmazonLinkMovementMethod method = new AmazonLinkMovementMethod();
            method.setOnUrlClickListener(mUrlClickListener);
            link.setMovementMethod(method);
            link.setVisibility(View.VISIBLE);
            customView.setScrollbarFadingEnabled(false);
        } else if (linkText != null && customView != null) {
            TextView link = (TextView)customView.findViewById(R.id.link);
            link.setText(Html.fromHtml("<span>" + linkText + "</span>"));
            AmazonLinkMovementMethod method = new AmazonLinkMovementMethod();
            method.setOnUrlClickListener(mUrlClickListener);
            link.setMovementMethod(method);
            link.setVisibility(View.VISIBLE);
        }

        String positiveButtonText = args.getString(KEY_POSITIVE_BUTTON_TEXT, null);
        String negativeButtonText = args.getString(KEY_NEGATIVE_BUTTON_TEXT, null);

        // A null text omits the button. A null listener still gives a button that just dismisses.
        if (positiveButtonText != null) {
            dialogBuilder.setPositiveButton(positiveButtonText, mPositiveListener);
        }
        if (negativeButtonText != null) {
            dialogBuilder.setNegativeButton(negativeButtonText, mNegativeListener);
        }

        final AlertDialog dialog = dialogBuilder.create();

        dialog.setCanceledOnTouchOutside(args.getBoolean(KEY_TOUCH_OUTSIDE));

        // These flags are read from the arguments only here. onCancel and onPause therefore see
        // their real values only after the dialog has been created.
        mFinishActivityOnCancel = args.getBoolean(KEY_FINISH_ACTIVITY_ON_CANCEL);
        mDismissOnPause = args.getBoolean(KEY_DISMISS_ON_PAUSE);

        if (args.getBoolean(KEY_VERTICAL_BUTTON)) {
            // The buttons exist only once the dialog is shown, so the layout is changed in onShow.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    setVerticalButtonLayout(dialog);
                }
            });
        }
        return dialog;
    }

    private CharSequence createLinkText(String linkText, String linkUrl) {
        // Neither string is escaped. linkText may carry its own markup, and linkUrl must not
        // contain a double quote.
        return Html.fromHtml("<a href=\"" + linkUrl + "\">" + linkText + "</a>");
    }

    private void setVerticalButtonLayout(Dialog dialog) {
        Button positiveButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton == null) {
            return;
        }
        // Assumes the button bar is a LinearLayout. A different parent type would throw
        // ClassCastException.
        LinearLayout buttonLayout = (LinearLayout)positiveButton.getParent();
        if (buttonLayout == null) {
            return;
        }
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayout.setGravity(Gravity.RIGHT);
    }

    /**
     * Builder for dialog fragment.
     */
    public static class Builder {
        private String mTitle;
        private String mMessage;
        private String mPositiveButtonText;
        private String mNegativeButtonText;
        private DialogInterface.OnCancelListener mCancelListener;
        private DialogInterface.OnClickListener mPositiveClickListener;
        private DialogInterface.OnClickListener mNegativeClickListener;
        private CompoundButton.OnCheckedChangeListener mCheckedChangeListener;
        /**
         * Cancelable defaults to true. All other flags default to false, and theme 0 means no
         * custom theme.
         */
        private boolean mCancelable = true;
        private boolean mFinishActivityOnCancel;
        private String mCheckboxText;
        private String mLinkText;
        private String mLinkUrl;
        private boolean mCustomView;
        private boolean mDismissOnPause;
        private AmazonLinkMovementMethod.OnUrlClickListener mUrlClickListener;
        private boolean mCanceledOnTouchOutside;
        private boolean mIsVerticalButton;
        private int mThemeResId;

        public Builder() {
        }

        private boolean isCustomView() {
            return mCustomView;
        }

        /**
         * Turned on only by setCheckboxText and setLinkText.
         */
        private Builder setCustomView(boolean customView) {
            mCustomView = customView;
            return this;
        }

        /**
         * Gets the dialogs title text.
         *
         * @return the title text.
         */
        public String getTitle() {
            return mTitle;
        }

        /**
         * Set the dialogs title text.
         *
         * @param title the dialogs title text string.
         * @return this builder.
         */
        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Gets the dialogs message text.
         *
         * @return the message.
         */
        public String getMessage() {
            return mMessage;
        }

        /**
         * Sets the dialogs message text.
         *
         * @param message the dialogs message text string.
         * @return this builder.
         */
        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        private String getPositiveButtonText() {
            return mPositiveButtonText;
        }

        /**
         * Sets the positive button text.
         *
         * @param positiveButtonText the button text string.
         * @return this builder.
         */
        public Builder setPositiveButtonText(String positiveButtonText) {
            mPositiveButtonText = positiveButtonText;
            return this;
        }

        private String getNegativeButtonText() {
            return mNegativeButtonText;
        }

        /**
         * Sets the negative button text.
         *
         * @param negativeButtonText the button text string.
         * @return this builder.
         */
        public Builder setNegativeButtonText(String negativeButtonText) {
            mNegativeButtonText = negativeButtonText;
            return this;
        }

        private boolean isCancelable() {
            return mCancelable;
        }

        /**
         * Sets if the dialog is cancelable or not.
         *
         * @param cancelable whether the dialog will be cancelable or not.
         * @return this builder.
         */
        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /**
         * Gets if the dialog can be cancelled by a touch outside the window's bounds.
         *
         * @return if the window is canceled on touch outside true else false.
         */
        public boolean isCanceledOnTouchOutside() {
            return mCanceledOnTouchOutside;
        }

        /**
         * Set if the dialog can be cancelled by a touch outside the window's bounds. Default is
         * false.
         *
         * @param canceledOnTouchOutside if true the dialog is canceled on touch outside window's
         *            bounds.
         * @return this builder.
         * @see android.app.Dialog#setCanceledOnTouchOutside(boolean)
         */
        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            mCanceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        private String getCheckboxText() {
            return mCheckboxText;
        }

        /**
         * Sets the checkbox text.
         *
         * @param checkboxText the checkbox text.
         * @return this builder.
         */
        public Builder setCheckboxText(String checkboxText) {
            setCustomView(true);
            mCheckboxText = checkboxText;
            return this;
        }

        /**
         * Gets the link text.
         *
         * @return the link text.
         */
        private String getLinkText() {
            return mLinkText;
        }

        /**
         * Sets the link text.
         *
         * @param linkText the link text.
         * @return this builder.
         */
        public Builder setLinkText(String linkText) {
            setCustomView(true);
            mLinkText = linkText;
            return this;
        }

        /**
         * Gets the link url.
         *
         * @return the link url.
         */
        private String getLinkUrl() {
            return mLinkUrl;
        }

        /**
         * Sets the link url.
         *
         * @param linkUrl the link url.
         * @return this builder.
         */
        public Builder setLinkUrl(String linkUrl) {
            // A URL alone does not turn on the custom view. The link is shown only if setLinkText
            // is also called.
            mLinkUrl = linkUrl;
            return this;
        }

        private AmazonLinkMovementMethod.OnUrlClickListener getUrlClickListener() {
            return mUrlClickListener;
        }

        /**
         * Set the url click listener.
         *
         * @param listener the listener to set.
         * @return this builder.
         */
        public Builder setUrlClickListener(AmazonLinkMovementMethod.OnUrlClickListener listener) {
            mUrlClickListener = listener;
            return this;
        }

        private boolean isFinishActivityOnCancel() {
            return mFinishActivityOnCancel;
        }

        /**
         * Sets the dialog if it should finish the activity on cancel or not.
         * @param finishActivityOnCancel If true then it finishes the activity on cancel, if false
         *            then it don't finish the activity on cancel.
         * @return this builder.
         */
        public Builder setFinishActivityOnCancel(boolean finishActivityOnCancel) {
            mFinishActivityOnCancel = finishActivityOnCancel;
            return this;
        }

        private boolean isDismissOnPause() {
            return mDismissOnPause;
        }

        /**
         * Sets if the dialog should be dismissed if the activity is paused.
         *
         * @param dismissOnPause if the dialog should be dismissed if the activity is paused.
         * @return this builder.
         */
        public Builder setDismissOnPause(boolean dismissOnPause) {
            mDismissOnPause = dismissOnPause;
            return this;
        }

        private DialogInterface.OnClickListener getPositiveClickListener() {
            return mPositiveClickListener;
        }

        /**
         * Sets the positive click listener.
         *
         * @param listener the listener to set.
         * @return this builder.
         */
        public Builder setPositiveClickListener(DialogInterface.OnClickListener listener) {
            mPositiveClickListener = listener;
            return this;
        }

        private DialogInterface.OnClickListener getNegativeClickListener() {
            return mNegativeClickListener;
        }

        /**
         * Sets the negative click listener.
         *
         * @param listener the listener to set.
         * @return this builder.
         */
        public Builder setNegativeClickListener(DialogInterface.OnClickListener listener) {
            mNegativeClickListener = listener;
            return this;
        }

        private CompoundButton.OnCheckedChangeListener getCheckedChangeListener() {
            return mCheckedChangeListener;
        }

        /**
         * Sets the checked change listener.
         *
         * @param listener the listener to set.
         * @return this builder.
         */
        public Builder setCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
            mCheckedChangeListener = listener;
            return this;
        }

        private DialogInterface.OnCancelListener getCancelListener() {
            return mCancelListener;
        }

        /**
         * Sets whether the buttons are shown vertically or horizontally.
         *
         * @param isVertical if true the buttons are shown vertically.
         * @return this builder.
         */
        public Builder setVerticalButton(boolean isVertical) {
            mIsVerticalButton = isVertical;
            return this;
        }

        private boolean isVerticalButton() {
            return mIsVerticalButton;
        }

        /**
         * Sets the cancel listener.
         *
         * @param listener the listener to set.
         * @return this builder.
         */
        public Builder setCancelListener(DialogInterface.OnCancelListener listener) {
            mCancelListener = listener;
            return this;
        }

        /**
         * set a custom theme.
         * @param themeResId The resource ID of the theme to be applied.
         * @return this builder.
         */

        public Builder setCustomTheme(@StyleRes int themeResId) {
            // Used only when the custom view is inflated. 0 keeps the activity's theme.
            mThemeResId = themeResId;
            return this;
        }

        /**
         * Get theme resource id.
         * @return current theme.
         */

        private int getThemeResId() {
            return mThemeResId;
        }

        /**
         * Creates a dialog fragment.
         *
         * @return the new dialog fragment.
         */
        public AlertDialogFragment create() {
            // Each call builds a new fragment, so one Builder can create several dialogs.
            return newInstance(this);
        }
    }
}
