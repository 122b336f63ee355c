/*
 * Shows a caution dialog before casting 4K, HDR or 4K HDR video, until the user opts out with
 * "don't show again". The helper checks the per-type preference in CastPrefs, picks a message for
 * the type, builds an AlertDialogFragment with an OK button and a checkbox, and adds it under a
 * fixed tag unless a fragment with that tag already exists. DialogListener remembers the checkbox
 * state. OK notifies the caller and, if the box is checked, disables the caution for that type.
 * Cancel only notifies the caller.
 */
package com.sonyericsson.album.playon.cast;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.widget.CompoundButton;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.view.dialog.AlertDialogFragment;
import com.sonyericsson.album.playon.dialog.PlayOnCautionDialogInterface;

public class VideoCastCautionDialogHelper {
    public void showCastCautionDialog(Activity activity, PlayOnCautionDialogInterface.VideoContentType type,
            PlayOnCautionDialogInterface.PlayOnCautionDialogListener playOnCautionDialogListener,
            @StyleRes int themeResourceId) {
        // Applies the given theme to the dialog. The overload below passes customTheme false, so
        // its 0 theme id is never used.
        showCastCautionDialogImpl(activity, type, playOnCautionDialogListener, themeResourceId, true);
    }

    public void showCastCautionDialog(Activity activity, PlayOnCautionDialogInterface.VideoContentType type,
            PlayOnCautionDialogInterface.PlayOnCautionDialogListener playOnCautionDialogListener) {
        showCastCautionDialogImpl(activity, type, playOnCautionDialogListener, 0, false);
    }

    private void showCastCautionDialogImpl(Activity activity, PlayOnCautionDialogInterface.VideoContentType type,
            PlayOnCautionDialogInterface.PlayOnCautionDialogListener playOnCautionDialogListener,
            @StyleRes int themeResourceId, boolean customTheme) {
        // When the activity is null or the caution is disabled, no dialog is shown and the
        // listener is never called, so callers get no onDismissed in that case.
        if (!isEnableToShowCastCautionDialog(activity, type)) {
            return;
        }

        // Types other than the three video kinds have no message and show nothing.
        String message = convertContentTypeToString(activity, type);
        if (TextUtils.isEmpty(message)) {
            return;
        }

        FragmentManager fragmentManager = activity.getFragmentManager();
        AlertDialogFragment.Builder builder = createCastCautionDialogBuilder(activity, message,
                playOnCautionDialogListener, type);
        if (customTheme) {
            builder.setCustomTheme(themeResourceId);
        }

        showDialogIfPossible(fragmentManager, builder.create());
    }

    private boolean isEnableToShowCastCautionDialog(Activity activity, PlayOnCautionDialogInterface.VideoContentType type) {
        if (activity == null) {
            return false;
        }
        return CastPrefs.isEnableToShowVideoCaution(activity, type);
    }

    private String convertContentTypeToString(Activity activity, PlayOnCautionDialogInterface.VideoContentType type) {
        if (activity == null) {
            return null;
        }

        switch(type) {
        case VIDEO_4K:
            return activity.getString(R.string.album_dialog_error_body_not_supported_4k_txt);
        case VIDEO_HDR:
            return activity.getString(R.string.album_dialog_error_body_not_supported_hdr_txt);
        case VIDEO_4KHDR:
            return activity.getString(R.string.album_dialog_error_body_not_supported_4k_hdr_txt);
        default:
            return null;
        }
    }

    private AlertDialogFragment.Builder createCastCautionDialogBuilder(Activity activity, String message,
            PlayOnCautionDialogInterface.PlayOnCautionDialogListener playOnCautionDialogListener,
            PlayOnCautionDialogInterface.VideoContentType type) {
        // The listener keeps the application context rather than the activity for the later
        // preference write.
        DialogListener listener = new DialogListener(activity.getApplicationContext(),
                playOnCautionDialogListener, type);

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        // The same listener object serves as the checkbox, positive-button and cancel callback, so
        // its checkbox state is visible when OK is clicked.
        builder.setCheckedChangeListener(listener)
                .setPositiveClickListener(listener)
                .setCancelListener(listener)
                .setMessage(message)
                .setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setCheckboxText(activity.getString(R.string.album_msg_checkbox_dont_show_again))
                .setCancelable(true);

        return builder;
    }

    private void showDialogIfPossible(FragmentManager fragmentManager, DialogFragment dialog){
        // The fixed tag stops a second caution dialog from stacking while one is already added.
        if (isCautionDialogShowing(fragmentManager)) {
            return;
        }

        if (fragmentManager != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(dialog, "PlayOnCautionDialogFragment");
            // This commit is allowed even after the activity state is saved; the dialog may then
            // be lost if the activity is restored.
            ft.commitAllowingStateLoss();
        }
    }


    private boolean isCautionDialogShowing(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return false;
        }

        return (fragmentManager.findFragmentByTag("PlayOnCautionDialogFragment") != null);
    }

    private static class DialogListener implements DialogInterface.OnClickListener,
            DialogInterface.OnCancelListener,
            CompoundButton.OnCheckedChangeListener {
        private final Context mContext;
        private final PlayOnCautionDialogInterface.PlayOnCautionDialogListener mPlayOnCautionDialogListener;
        private final PlayOnCautionDialogInterface.VideoContentType mVideoContentType;

        /**
         * Starts false and follows the checkbox. It is read only when OK is clicked.
         */
        private boolean mDoNotShowAgainChecked;

        DialogListener(Context context,
                PlayOnCautionDialogInterface.PlayOnCautionDialogListener listener,
                PlayOnCautionDialogInterface.VideoContentType type){
            mContext = context;
            mPlayOnCautionDialogListener = listener;
            mVideoContentType = type;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (mPlayOnCautionDialogListener !=null) {
                mPlayOnCautionDialogListener.onDismissed();
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mPlayOnCautionDialogListener !=null) {
                mPlayOnCautionDialogListener.onDismissed();
            }

            if(mDoNotShowAgainChecked) {
                CastPrefs.disableToShowVideoCautionFlag(mContext, mVideoContentType);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mDoNotShowAgainChecked = isChecked;
        }
    }
}
