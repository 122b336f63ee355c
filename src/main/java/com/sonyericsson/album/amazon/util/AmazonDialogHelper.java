package com.sonyericsson.album.amazon.util;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.CompoundButton;

import com.sonyericsson.album.amazon.AmazonDriveConstants;
import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.common.util.DeviceType;
import com.sonyericsson.album.common.view.dialog.AlertDialogFragment;
import com.sonyericsson.album.common.view.dialog.ProgressDialogFragment;
import com.sonyericsson.album.common.view.dialog.ProgressOverlayFragment;

/**
 * An helper class with static method to show dialog for Amazon module.
 */
public class AmazonDialogHelper {

    /**
     * Shared by the login error, account error and no-browser dialogs. Showing one of them
     * replaces any other that is showing under this tag.
     */
    private static final String TAG_AMAZON_LOGIN_ERROR_DIALOG = "amazon_login_error_dialog";

    /**
     * Public so callers can look the mobile-network dialog up by tag.
     * reCreateEnableMobileNetworkDialog uses this same tag to find it.
     */
    public static final String ENABLE_MOBILE_NETWORK = "enable_mobile_network";

    private static final String LF = "\n";

    /**
     * Builds the permission text in this layout: message, blank line, prefix, postfix, blank line,
     * go-to-settings text. With prefix "A" and postfix "B" it is "<msg>\n\nA\nB\n\n<settings>". A
     * null prefix or postfix appears as the text "null" through string concatenation.
     */
    private static String createMessageForLocationPermissionRequest(Context context, String prefix, String postfix) {
        String message = context.getString(R.string.permission_dialog_message_2_txt);
        message += LF + LF;
        message += prefix + LF + postfix + LF;
        message += LF;
        message += context.getString(R.string.permission_dialog_message_go_to_settings_txt);
        return message;
    }

    /**
     * Create an AlertDialogFragment for sign out error.
     *
     * @param activity The activity for which the fragment will be shown.
     * @param messageId The message id if has.
     * @param positiveButtonClickListener Listener to be called for positive button.
     * @param cancelListener Listener to be called when the dialog is canceled.
     * @return An AlertDialogFragment for sign out error.
     */
    public static AlertDialogFragment createSignOutErrorDialog(Activity activity, int messageId,
                                                               DialogInterface.OnClickListener positiveButtonClickListener,
                                                               DialogInterface.OnCancelListener cancelListener) {
        // Only builds the dialog; nothing is added to the fragment manager here. The caller has to
        // show it.
        return new AlertDialogFragment.Builder()
                .setTitle(activity.getString(R.string.album_dialog_signout_error_title_txt))
                .setMessage(activity.getString(messageId))
                .setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setPositiveClickListener(positiveButtonClickListener)
                .setCancelListener(cancelListener)
                .create();
    }

    /**
     * Dismiss a dialog by tag.
     *
     * @param activity the target activity
     * @param tag the tag which indicate a dialog.
     */
    public static void dismissDialogByFragmentTag(final Activity activity, String tag) {
        // Does nothing when no fragment holds the tag.
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            // The cast throws ClassCastException if the tag belongs to a fragment that is not a
            // DialogFragment.
            DialogFragment dialogFragment = (DialogFragment)fragment;
            dialogFragment.dismiss();
        }
    }

    /**
     * Re-create the cancel listener to the AlertDialog.
     *
     * @param activity The activity where the AlertDialog found.
     * @param l The new cancel listener.
     */
    public static void reCreateCancelListener(final Activity activity, DialogInterface.OnCancelListener l) {
        // Reattaches a cancel listener to the dialog currently under "alert_dialog", for example
        // after the activity has been recreated. Does nothing if no such dialog exists. Any of the
        // many dialogs that use this tag can be the one that gets the listener.
        FragmentManager fragmentManager = activity.getFragmentManager();
        // The cast throws ClassCastException if "alert_dialog" is held by a fragment that is not
        // an AlertDialogFragment.
        AlertDialogFragment alertDialogFragment = (AlertDialogFragment)fragmentManager.findFragmentByTag("alert_dialog");
        if (null != alertDialogFragment) {
            alertDialogFragment.setCancelListener(l);
        }
    }

    /**
     * Re-create the check change listener to AlertDialog.
     *
     * @param activity the activity where the AlertDialog found.
     * @param l The new check change listener.
     */
    public static void reCreateCheckedChangeListener(final Activity activity,
                                                     final CompoundButton.OnCheckedChangeListener l) {
        // Same lookup as reCreateCancelListener; only the checked-change listener is replaced.
        FragmentManager fragmentManager = activity.getFragmentManager();
        AlertDialogFragment alertDialogFragment = (AlertDialogFragment)fragmentManager.findFragmentByTag(
                "alert_dialog");
        if (null != alertDialogFragment) {
            alertDialogFragment.setCheckedChangeListener(l);
        }
    }

    /**
     * Re-create the enable mobile network dialog. And set the new click listeners.
     *
     * @param activity The activity where the dialog is found.
     * @param positiveLIstener the new positive click listener.
     * @param negativeListener the new negative click listener.
     * @param onCancelListener the new cancel listener.
     * @param checkedChangeListener the new check change listener.
     */
    public static void reCreateEnableMobileNetworkDialog(final Activity activity,
            final DialogInterface.OnClickListener positiveLIstener,
            final DialogInterface.OnClickListener negativeListener,
            final DialogInterface.OnCancelListener onCancelListener,
            final CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        // Looks up the dialog by ENABLE_MOBILE_NETWORK, not "alert_dialog", because
        // showEnableMobileNetworkDialog shows it under that tag.
        final FragmentManager fm = activity.getFragmentManager();
        final AlertDialogFragment dialog = (AlertDialogFragment)fm
                .findFragmentByTag(ENABLE_MOBILE_NETWORK);
        // All four listeners are replaced together, so passing null for one of them clears that
        // listener on the dialog.
        if (null != dialog) {
            dialog.setPositiveClickListener(positiveLIstener);
            dialog.setNegativeClickListener(negativeListener);
            dialog.setCancelListener(onCancelListener);
            dialog.setCheckedChangeListener(checkedChangeListener);
        }
    }

    /**
     * Re-create the negative click listener to the AlertDialog.
     *
     * @param activity The activity where the AlertDialog found.
     * @param l The new negative click listener.
     */
    public static void reCreateNegativeListener(final Activity activity,
                                                final DialogInterface.OnClickListener l) {
        // Same lookup as reCreateCancelListener; only the negative click listener is replaced.
        FragmentManager fragmentManager = activity.getFragmentManager();
        AlertDialogFragment alertDialogFragment = (AlertDialogFragment)fragmentManager.findFragmentByTag(
                "alert_dialog");
        if (null != alertDialogFragment) {
            alertDialogFragment.setNegativeClickListener(l);
        }
    }

    /**
     * Re-create the positive click listener to the AlertDialog.
     *
     * @param activity the activity where the AlertDialog found.
     * @param l the new positive click listener.
     */
    public static void reCreatePositiveListener(final Activity activity,
                                                final DialogInterface.OnClickListener l) {
        // Same lookup as reCreateCancelListener; only the positive click listener is replaced.
        FragmentManager fragmentManager = activity.getFragmentManager();
        AlertDialogFragment alertDialogFragment = (AlertDialogFragment)fragmentManager.findFragmentByTag(
                "alert_dialog");
        if (null != alertDialogFragment) {
            alertDialogFragment.setPositiveClickListener(l);
        }
    }

    /**
     * Opens a transaction that removes any fragment already under this tag and records the change
     * on the back stack under the same tag. The transaction is returned uncommitted, so the caller
     * must commit it, normally through DialogFragment.show(ft, tag), which adds the dialog and
     * commits. Without the removal, a second dialog with the same tag would stack on top of the
     * first. Popping this back-stack entry undoes the whole transaction, including the removal.
     */
    private static FragmentTransaction removeOldAndAddNewFragmentToBackStack(
            FragmentManager fragmentManager, String tag) {
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        final Fragment oldFragment = fragmentManager.findFragmentByTag(tag);
        if (null != oldFragment) {
            ft.remove(oldFragment);
        }
        ft.addToBackStack(tag);
        return ft;
    }

    /**
     * Shows the built dialog under "alert_dialog" and replaces whatever dialog currently holds
     * that tag. DialogFragment.show(ft, tag) commits with commit(), so this must run before the
     * activity saves its instance state, or the fragment manager throws IllegalStateException.
     */
    private static AlertDialogFragment showAlertDialog(Activity activity, AlertDialogFragment.Builder builder) {
        final AlertDialogFragment alertDialog = builder.create();
        final FragmentManager fm = activity.getFragmentManager();
        final FragmentTransaction ft = removeOldAndAddNewFragmentToBackStack(fm, "alert_dialog");
        alertDialog.show(ft, "alert_dialog");
        return alertDialog;
    }

    /**
     * Unlike the back-stack path, this adds the dialog with commitAllowingStateLoss. It still
     * works after onSaveInstanceState, but the add is not kept if the activity is later restored
     * from saved state. It does not remove an existing fragment with the same tag, so two
     * fragments can share a tag, and findFragmentByTag then finds only one of them.
     */
    private static void showAllowingStateLoss(@NonNull Activity activity, @NonNull DialogFragment dialogFragment,
            @NonNull String tag) {
        // Adding a fragment to a destroyed activity's fragment manager cannot show anything, so
        // the call silently does nothing and the caller still gets back the unshown fragment.
        if (activity.isDestroyed()) {
            return;
        }
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.add(dialogFragment, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * Show amazon account error dialog.
     *
     * @param activity the activity upon from which to show dialog
     * @param titleId the title resource identifier
     * @param msgResId the message resource identifier
     * @param positiveButtonClickListener the positive button click listener
     */
    public static void showAmazonAccountErrorDialog(Activity activity,
                                                    int titleId,
                                                    int msgResId,
                                                    DialogInterface.OnClickListener positiveButtonClickListener) {
        String title = activity.getString(titleId);
        String message = activity.getString(msgResId);
        // Not cancelable, so the only way out is the positive button and its listener.
        AlertDialogFragment accountLoginDialogFragment = new AlertDialogFragment.Builder()
                .setTitle(title)
                .setMessage(message)
                .setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setPositiveClickListener(positiveButtonClickListener)
                .setCancelable(false)
                .create();
        final FragmentManager fm = activity.getFragmentManager();
        // Shown with commit() through the back-stack transaction, so this must run before the
        // activity saves its state.
        final FragmentTransaction ft = removeOldAndAddNewFragmentToBackStack(fm, TAG_AMAZON_LOGIN_ERROR_DIALOG);
        accountLoginDialogFragment.show(ft, TAG_AMAZON_LOGIN_ERROR_DIALOG);
    }

    /**
     * Show dialog telling that auto upload is deactivated.
     *
     * @param activity The activity upon from where to show the dialog
     * @param positiveListener The listener for when user turns on the auto upload.
     * @param negativeListener The listener for when user doesn't want to turn on the auto upload.
     */
    public static AlertDialogFragment showAutoBackupInactive(Activity activity,
                                         DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setTitle(activity.getString(R.string.album_dialog_title_auto_upload_deactivated_txt))
                .setMessage(activity.getString(R.string.album_dialog_body_auto_upload_deactivated_txt,
                                               AmazonDriveConstants.getAmazonPrimePhotosString(activity)))
                .setPositiveButtonText(activity.getString(R.string.album_button_turn_on_txt))
                .setNegativeButtonText(activity.getString(R.string.gui_cancel_txt))
                .setPositiveClickListener(positiveListener)
                .setNegativeClickListener(negativeListener);
        // Replaces any dialog currently under "alert_dialog".
        return showAlertDialog(activity, builder);
    }

    /**
     * Show error dialog when auto upload could not be activated, letting the user choose between the apps.
     *
     * @param activity The activity upon from where to show the dialog
     * @param positiveListener The listener for the positive button.
     * @param negativeListener The listener for the negative button.
     */
    public static AlertDialogFragment showAutoBackupPrevented(Activity activity,
                                          DialogInterface.OnClickListener positiveListener,
                                          DialogInterface.OnClickListener negativeListener) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setTitle(activity.getString(R.string.album_dialog_title_error_auto_upload_activate_selectable_txt))
                .setMessage(activity.getString(R.string.album_dialog_body_error_auto_upload_activate_selectable_txt,
                                               AmazonDriveConstants.getAmazonPrimePhotosString(activity)))
                .setPositiveButtonText(activity.getString(R.string.album_app_name_txt))
                .setNegativeButtonText(AmazonDriveConstants.getAmazonPrimePhotosString(activity))
                .setPositiveClickListener(positiveListener)
                .setNegativeClickListener(negativeListener);
        return showAlertDialog(activity, builder);
    }

    /**
     * Show progress dialog when checking the user's country.
     *
     * @param activity The activity upon from where to show the dialog
     */
    public static ProgressDialogFragment showCheckCountryProgressDialog(Activity activity) {
        ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder();
        builder.setMessage(activity.getString(R.string.album_dialog_progress_check_country_txt))
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setProgressNumberFormat("null")
                .setIndeterminate(true)
                .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Progress dialogs go under "progress_dialog", which is separate from "alert_dialog", so
        // an alert and a progress dialog can be shown at the same time.
        return showProgress(activity, builder);
    }

    /**
     * Permission follow-up dialog. The body is built by createMessageForLocationPermissionRequest
     * from prefix and postfix, and the positive button is labelled to open app info. It replaces
     * any dialog under "alert_dialog".
     */
    public static AlertDialogFragment showCouldNotContinueDialog(Activity activity,
                                                                 String prefix,
                                                                 DialogInterface.OnClickListener positiveListener,
                                                                 DialogInterface.OnClickListener negativeListener,
                                                                 DialogInterface.OnCancelListener cancelListener,
                                                                 String title,
                                                                 String postfix) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setTitle(title)
                .setMessage(createMessageForLocationPermissionRequest(activity, prefix, postfix))
                .setPositiveButtonText(activity.getString(R.string.permission_dialog_button_go_to_app_info_txt))
                .setNegativeButtonText(activity.getString(R.string.gui_cancel_txt))
                .setPositiveClickListener(positiveListener)
                .setNegativeClickListener(negativeListener)
                .setCancelListener(cancelListener);
        return showAlertDialog(activity, builder);
    }

    /**
     * Shows an AlertDialog with Title, Message, and two buttons - positive and negative and attach the listeners for them.
     *
     * @param activity The activity upon from where to show the dialog
     * @param title of the AlertDialog
     * @param message of the AlertDialog
     * @param positiveButton label of the AlertDialog
     * @param negativeButton label of the AlertDialog
     * @param positiveClickListener The positive click listener
     * @param negativeClickListener The negative click listener
     * @return The created AlertDialogFragment.
     */
    public static AlertDialogFragment showDefaultDialog(Activity activity, String title,
            String message, String positiveButton, String negativeButton,
            DialogInterface.OnClickListener positiveClickListener,
            DialogInterface.OnClickListener negativeClickListener) {
        // The transaction removes any current "alert_dialog" fragment before this one is added and
        // committed by show().
        final FragmentManager fm = activity.getFragmentManager();
        final FragmentTransaction ft = removeOldAndAddNewFragmentToBackStack(fm,
                "alert_dialog");
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment.Builder()
                .setTitle(title).setMessage(message).setPositiveButtonText(positiveButton)
                .setPositiveClickListener(positiveClickListener)
                .setNegativeButtonText(negativeButton)
                .setNegativeClickListener(negativeClickListener).create();
        alertDialogFragment.show(ft, "alert_dialog");
        return alertDialogFragment;
    }

    /**
     * Show alert dialog for delete error.
     *
     * @param activity The host activity.
     * @param body Message body.
     * @param positiveListener The positive click listener.
     * @return Dialog Fragment.
     */
    public static AlertDialogFragment showDeleteErrorDialog(Activity activity, String body,
            DialogInterface.OnClickListener positiveListener) {
        final FragmentManager fm = activity.getFragmentManager();
        final FragmentTransaction ft = removeOldAndAddNewFragmentToBackStack(fm,
                "alert_dialog");
        final AlertDialogFragment fragment = new AlertDialogFragment.Builder()
                .setTitle(activity.getString(R.string.album_dialog_error_title_delete_items_txt))
                .setMessage(body).setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setPositiveClickListener(positiveListener).create();
        // Shown with state loss allowed, so it can appear after onSaveInstanceState. It is not
        // shown at all if the activity is destroyed.
        showAllowingStateLoss(activity, fragment, "alert_dialog");
        return fragment;
    }

    /**
     * Show a AlertDialogFragment of delete Folder.
     *
     * @param activity The host activity.
     * @param folderName The name of folder being delete.
     * @param positiveListener The positive click listener.
     * @param negativeListener The negative click listener.
     * @param cancelListener The cancel listener.
     * @return Dialog Fragment.
     */
    public static AlertDialogFragment showDeleteFolderDialog(@NonNull Activity activity,
            @NonNull String folderName, @Nullable DialogInterface.OnClickListener positiveListener,
            @Nullable DialogInterface.OnClickListener negativeListener,
            @Nullable DialogInterface.OnCancelListener cancelListener) {
        final String title = activity.getString(R.string.album_dialog_title_update_download_folder_txt);
        // The folder name is formatted into the body text.
        final String body = activity.getString(R.string.album_dialog_body_update_download_folder_txt, folderName);
        final String positive = activity.getString(R.string.gui_delete_txt);
        final String negative = activity.getString(R.string.gui_cancel_txt);
        final AlertDialogFragment fragment = new AlertDialogFragment.Builder().setTitle(title).setMessage(body)
                .setPositiveButtonText(positive).setNegativeButtonText(negative)
                .setPositiveClickListener(positiveListener).setNegativeClickListener(negativeListener)
                .setCancelListener(cancelListener).create();
        // Shown with state loss allowed. Nothing is shown if the activity is destroyed.
        showAllowingStateLoss(activity, fragment, "alert_dialog");
        return fragment;
    }

    /**
     * Show dialog when download failed because of an account error.
     * @param activity the activity upon from where to show dialog
     * @param positiveListener The positive button listener to be noticed when user clicks OK button.
     * @param cancelListener The cancel listener.
     */
    public static AlertDialogFragment showDownloadAccountErrorDialog(Activity activity,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        final FragmentManager fm = activity.getFragmentManager();
        final FragmentTransaction ft = removeOldAndAddNewFragmentToBackStack(fm,
                "alert_dialog");
        AlertDialogFragment fragment = new AlertDialogFragment.Builder()
                .setTitle(activity.getString(R.string.album_dialog_title_download_error_txt))
                .setMessage(activity.getString(R.string.album_dialog_body_download_account_error_txt))
                .setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setPositiveClickListener(positiveListener).setCancelListener(cancelListener).create();
        // show() commits with commit(), so this must run before the activity saves its state.
        fragment.show(ft, "alert_dialog");
        return fragment;
    }

    /**
     * Show dialog for download confirmation.
     *
     * @param activity The activity upon from where to show the dialog.
     * @param positiveListener The positive button listener to be noticed when user clicks OK button.
     * @param negativeListener The negative button listener to be noticed when user clicks Cancel button.
     * @param cancelListener The cancel listener.
     * @param needToPause Whether the pause message is shown instead of the data warning.
     * @param itemNum The number of will be downloaded local media items.
     * @param downloadSizeByte The estimated download size.
     */
    public static AlertDialogFragment showDownloadConfirmDialog(Activity activity,
                                                                DialogInterface.OnClickListener positiveListener,
                                                                DialogInterface.OnClickListener negativeListener,
                                                                DialogInterface.OnCancelListener cancelListener,
                                                                boolean needToPause,
                                                                int itemNum,
                                                                long downloadSizeByte) {
        // 1048576 is 1024 * 1024 and 1073741824 is 1024 * 1024 * 1024, so sizes are shown in
        // binary units. For example, 524288000 bytes gives 500.0 MB and 1610612736 bytes gives 1.5
        // GB.
        final float MB = 1048576.0f;
        final float GB = 1073741824.0f;
        final String fileTypeText;
        // A zero or negative size still picks the MB text, with a size argument of 0 instead of a
        // computed float.
        if (downloadSizeByte <= 0) {
            fileTypeText = activity.getString(R.string.album_dialog_body_download_items_mb_txt, itemNum, 0);
        } else if (downloadSizeByte >= 1073741824L) {
            float sizeGb = downloadSizeByte / GB;
            fileTypeText = activity.getString(R.string.album_dialog_body_download_items_gb_txt, itemNum, sizeGb);
        } else {
            float sizeMb = downloadSizeByte / MB;
            fileTypeText = activity.getString(R.string.album_dialog_body_download_items_mb_txt, itemNum, sizeMb);
        }
        String appTypeText;
        if (needToPause) {
            appTypeText = activity.getString(R.string.album_dialog_body_download_items_pause_txt);
        } else {
            appTypeText = activity.getString(R.string.album_dialog_body_download_items_data_warning_txt);
        }
        // The size line and the pause or data-warning line are joined by a single newline.
        // needToPause only chooses which second line is used.
        final String body = fileTypeText + LF + appTypeText;
        AlertDialogFragment fragment = new AlertDialogFragment.Builder()
                .setTitle(activity.getString(R.string.album_dialog_title_download_desc_txt))
                .setMessage(body).setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setNegativeButtonText(activity.getString(R.string.gui_cancel_txt))
                .setPositiveClickListener(positiveListener).setNegativeClickListener(negativeListener)
                .setCancelListener(cancelListener).create();
        // Shown with state loss allowed; the returned fragment is unshown if the activity is
        // destroyed.
        showAllowingStateLoss(activity, fragment, "alert_dialog");
        return fragment;
    }

    /**
     * Show progress dialog for delete.
     * @param activity The host activity.
     * @param max The max.
     */
    public static ProgressDialogFragment showDownloadFolderDeleteProgress(Activity activity, int max) {
        final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder();
        builder.setMessage(activity.getString(R.string.album_msg_delete_txt)).setCancelable(false)
                .setCanceledOnTouchOutside(false).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                .setProgressNumberFormat("null").setShowPercent(true).setMaxProgress(max)
                .setEnableShowAfterActivityRestored(false);
        // Shown under "progress_dialog". The maximum comes from max, and percent display is
        // switched on.
        return showProgress(activity, builder);
    }

    /**
     * Show dialog for online only content downloading.
     * @param activity the activity upon from where download can be executed
     * @param positiveListener listener for positive button click
     * @param negativeListener listener for negative button click
     * @param onCancelListener listener for cancel
     * @param checkedChangeListener listener for checked state
     * @return the dialog
     */
    public static AlertDialogFragment showDownloadIntroductionDialog(Activity activity,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnCancelListener onCancelListener,
            CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        String title = activity.getString(R.string.album_dialog_title_download_desc_txt);
        String body = activity.getString(R.string.album_dialog_body_download_desc_txt,
                AmazonDriveConstants.getAmazonPrimePhotosString(activity));
        // The checkbox change is reported only through checkedChangeListener.
        String checkboxText = activity.getString(R.string.album_msg_checkbox_dont_show_again);
        String positive = activity.getString(R.string.gui_ok_txt);
        String negative = activity.getString(R.string.gui_cancel_txt);
        AlertDialogFragment fragment = new AlertDialogFragment.Builder()
                .setTitle(title)
                .setMessage(body)
                .setCheckboxText(checkboxText)
                .setPositiveButtonText(positive)
                .setNegativeButtonText(negative)
                .setPositiveClickListener(positiveListener)
                .setNegativeClickListener(negativeListener)
                .setCancelListener(onCancelListener)
                .setCheckedChangeListener(checkedChangeListener).create();
        // Shown with state loss allowed under "alert_dialog", without removing an existing dialog
        // under that tag.
        showAllowingStateLoss(activity, fragment, "alert_dialog");
        return fragment;
    }

    /**
     * Shows the country check error dialog.
     *
     * @param activity The current activity
     * @param positiveListener the positive button listener to be noticed when user clicks OK button
     * @param cancelListener The cancel listener.
     * @param locationServiceMessageId The message id for location service message.
     */
    public static AlertDialogFragment showDownloadLocationError(Activity activity, DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnCancelListener cancelListener,
                                         int locationServiceMessageId) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        // The message comes from the caller's resource id, so the same title covers different
        // location errors.
        builder.setTitle(activity.getString(R.string.album_dialog_title_country_check_error_txt))
                .setMessage(activity.getString(locationServiceMessageId))
                .setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setPositiveClickListener(positiveListener)
                .setCancelListener(cancelListener);
        return showAlertDialog(activity, builder);
    }

    /**
     * Shows the dialog telling that the location service is off.
     * @param activity The current activity
     * @param positiveListener the positive button listener to be noticed when user clicks OK button
     * @param negativeListener the negative button listener to be noticed when user clicks Cancel button
     * @param cancelListener The cancel listener.
     */
    public static AlertDialogFragment showDownloadLocationInvalid(Activity activity,
                                           DialogInterface.OnClickListener positiveListener,
                                           DialogInterface.OnClickListener negativeListener,
                                           DialogInterface.OnCancelListener cancelListener) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setTitle(activity.getString(R.string.album_dialog_title_location_service_off_txt))
                .setMessage(activity.getString(R.string.album_dialog_body_location_service_off_txt))
                .setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setNegativeButtonText(activity.getString(R.string.gui_cancel_txt))
                .setPositiveClickListener(positiveListener)
                .setNegativeClickListener(negativeListener)
                .setCancelListener(cancelListener);
        return showAlertDialog(activity, builder);
    }

    /**
     * Show dialog when the current country is not supported.
     * @param activity the activity upon from where to show the dialog
     * @param positiveListener listener for positive button click
     */
    public static AlertDialogFragment showDownloadLocationNotSupported(Activity activity,
                                                DialogInterface.OnClickListener positiveListener) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        // Only one button is set, so the positive listener or a cancel is the only way to close
        // it.
        builder.setTitle(activity.getString(R.string.album_dialog_title_not_supported_country_txt))
                .setMessage(activity.getString(R.string.album_dialog_body_not_supported_country_txt))
                .setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setPositiveClickListener(positiveListener);
        return showAlertDialog(activity, builder);
    }

    /**
     * Dialog that's shown when download cannot connect with the server.
     *
     * @param activity the activity upon from where download can be executed
     * @param positiveListener listener for positive button click
     * @param cancelListener The cancel listener.
     */
    public static AlertDialogFragment showDownloadNotConnectServerDialog(Activity activity,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        final FragmentManager fm = activity.getFragmentManager();
        final FragmentTransaction ft = removeOldAndAddNewFragmentToBackStack(fm, "alert_dialog");
        AlertDialogFragment fragment = new AlertDialogFragment.Builder()
                .setTitle(activity.getString(R.string.album_dialog_title_download_error_txt))
                .setMessage(activity.getString(R.string.album_dialog_body_error_could_not_connect_server_txt))
                .setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setPositiveClickListener(positiveListener).setCancelListener(cancelListener).create();
        // show() commits with commit(), so this must run before the activity saves its state.
        fragment.show(ft, "alert_dialog");
        return fragment;
    }

    /**
     * Show dialog for enabling mobile network, with a "Don't show again" checkbox.
     *
     * @param activity The host activity.
     * @param positiveListener The positive click listener.
     * @param negativeListener The negative click listener.
     * @param onCancelListener The cancel listener.
     * @param checkedChangeListener Listen whether the user check "Don't show again" checkbox.
     * @return Dialog Fragment.
     */
    public static AlertDialogFragment showEnableMobileNetworkDialog(Activity activity,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnCancelListener onCancelListener,
            CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        final FragmentManager fm = activity.getFragmentManager();
        // Uses its own tag, so this dialog does not replace, and is not replaced by, dialogs under
        // "alert_dialog".
        final FragmentTransaction ft = removeOldAndAddNewFragmentToBackStack(fm, ENABLE_MOBILE_NETWORK);
        final AlertDialogFragment fragment = new AlertDialogFragment.Builder()
                .setMessage(activity.getString(R.string.album_dialog_body_backup_items_data_warning_txt))
                .setCheckboxText(activity.getString(R.string.album_msg_checkbox_dont_show_again))
                .setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setNegativeButtonText(activity.getString(R.string.gui_cancel_txt))
                .setPositiveClickListener(positiveListener).setNegativeClickListener(negativeListener)
                .setCancelListener(onCancelListener).setCheckedChangeListener(checkedChangeListener).create();
        // The dialog has no title; only the data warning and the checkbox are shown.
        fragment.show(ft, ENABLE_MOBILE_NETWORK);
        return fragment;
    }

    /**
     * Show dialog when Google Play Services are disabled.
     *
     * @param activity The current activity.
     * @param positiveListener The positive button listener to be noticed when user clicks OK button
     * @param negativeListener The negative button listener to be noticed when user clicks Cancel button
     * @param cancelListener The cancel listener.
     * @return Dialog with instructions on how to enable Google Play Services
     */
    public static AlertDialogFragment showEnablePlayServiceDialog(Activity activity,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnCancelListener cancelListener) {
        final FragmentManager fm = activity.getFragmentManager();
        final FragmentTransaction ft = removeOldAndAddNewFragmentToBackStack(fm,
                "alert_dialog");
        AlertDialogFragment fragment = new AlertDialogFragment.Builder()
                .setTitle(activity.getString(R.string.google_play_services_dialog_title_enable_txt))
                .setMessage(activity.getString(R.string.album_google_play_services_dialog_body_enable_txt))
                .setPositiveButtonText(activity.getString(R.string.google_play_services_dialog_button_enable_txt))
                .setNegativeButtonText(activity.getString(R.string.gui_cancel_txt))
                .setPositiveClickListener(positiveListener).setNegativeClickListener(negativeListener)
                .setCancelListener(cancelListener).create();
        fragment.show(ft, "alert_dialog");
        return fragment;
    }

    /**
     * Show general download AlertDialog with error message.
     * @param activity The host activity.
     * @param positiveListener The listener.
     * @param cancelListener The cancel listener.
     * @return Dialog Fragment.
     */
    public static AlertDialogFragment showGeneralDownloadErrorDialog(Activity activity,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        final FragmentManager fm = activity.getFragmentManager();
        final FragmentTransaction ft = removeOldAndAddNewFragmentToBackStack(fm, "alert_dialog");
        final AlertDialogFragment fragment = new AlertDialogFragment.Builder()
                .setTitle(activity.getString(R.string.album_dialog_title_download_error_txt))
                .setMessage(activity.getString(R.string.album_dialog_body_download_error_common_txt))
                .setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setPositiveClickListener(positiveListener).setCancelListener(cancelListener).create();
        // Shown with state loss allowed; nothing is shown if the activity is destroyed.
        showAllowingStateLoss(activity, fragment, "alert_dialog");
        return fragment;
    }

    /**
     * Show the sign in error dialog for an invalid token.
     *
     * @param activity the activity upon from which to show dialog
     * @param positiveButtonClickListener the positive button click listener
     */
    public static void showInvalidTokenErrorDialog(Activity activity,
                                       DialogInterface.OnClickListener positiveButtonClickListener) {
        // The same path as showLoginErrorDialog with a fixed message, so it shares the login-error
        // tag.
        showLoginErrorDialog(activity, R.string.album_dialog_body_signin_error_txt, positiveButtonClickListener);
    }

    /**
     * Show AlertDialog of "Sign in error".
     * @param activity The host activity.
     * @param msgResId The body of Dialog.
     * @param listener The click listener.
     */
    public static void showLoginErrorDialog(Activity activity, int msgResId, DialogInterface.OnClickListener listener) {
        String title = activity.getString(R.string.album_dialog_title_signin_error_txt);
        String message = activity.getString(msgResId);
        AlertDialogFragment accountLoginDialogFragment = new AlertDialogFragment.Builder()
                .setTitle(title).setMessage(message).setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setPositiveClickListener(listener).create();
        final FragmentManager fm = activity.getFragmentManager();
        // The login-error tag is shared with the account-error and no-browser dialogs, and
        // whichever is shown last replaces the others.
        final FragmentTransaction ft = removeOldAndAddNewFragmentToBackStack(fm, TAG_AMAZON_LOGIN_ERROR_DIALOG);
        accountLoginDialogFragment.show(ft, TAG_AMAZON_LOGIN_ERROR_DIALOG);
    }

    /**
     * Show dialog when Google Play Service is not installed on the device.
     *
     * @param activity The current activity.
     * @param positiveListener The positive button listener to be noticed when user clicks OK button
     * @param negativeListener The negative button listener to be noticed when user clicks Cancel button
     * @param cancelListener The cancel listener.
     * @return Dialog with instructions on how to install Google Play Services
     */
    public static AlertDialogFragment showMissingGooglePlayServiceDialog(Activity activity,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnCancelListener cancelListener) {
        final FragmentManager fm = activity.getFragmentManager();
        final FragmentTransaction ft = removeOldAndAddNewFragmentToBackStack(fm,
                "alert_dialog");
        AlertDialogFragment fragment = new AlertDialogFragment.Builder()
                .setTitle(activity.getString(R.string.google_play_services_dialog_title_missing_txt))
                .setMessage(activity.getString(R.string.album_google_play_services_dialog_body_get_txt))
                .setPositiveButtonText(activity.getString(R.string.google_play_services_dialog_button_missing_txt))
                .setNegativeButtonText(activity.getString(R.string.gui_cancel_txt))
                .setPositiveClickListener(positiveListener).setNegativeClickListener(negativeListener)
                .setCancelListener(cancelListener).create();
        fragment.show(ft, "alert_dialog");
        return fragment;
    }

    /**
     * Show AlertDialog of "Network Required".
     * @param activity The host activity.
     * @param positiveListener The positive listener.
     * @param cancelListener The cancel listener.
     * @param wifiOnlyEnabled Whether wifi only is enabled.
     * @param isAirplaneModeOn Whether airplane mode is on.
     * @return The AlertDialogFragment.
     */
    public static AlertDialogFragment showNetworkRequired(Activity activity,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener,
            boolean wifiOnlyEnabled, boolean isAirplaneModeOn) {
        final String message;
        // Airplane mode is checked first and wins over wifi-only. The generic no-network text is
        // used only when neither flag is set.
        if (isAirplaneModeOn) {
            message = activity.getString(R.string.album_dialog_body_airplane_mode_try_again_error_txt);
        } else if (wifiOnlyEnabled) {
            // The wifi-only setting's title is formatted into the message so it names the setting
            // the user has to change.
            message = activity.getString(R.string.album_dialog_body_no_wifi_connection_txt,
                    activity.getString(R.string.album_settings_list_title_backup_wifi_only_txt));
        } else {
            message = activity.getString(R.string.album_dialog_body_error_no_network_txt);
        }
        AlertDialogFragment fragment = new AlertDialogFragment.Builder()
                .setTitle(activity.getString(R.string.album_dialog_title_network_required_txt))
                .setMessage(message).setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setPositiveClickListener(positiveListener).setCancelListener(cancelListener).create();
        // Shown with state loss allowed; nothing is shown if the activity is destroyed.
        showAllowingStateLoss(activity, fragment, "alert_dialog");
        return fragment;
    }

    /**
     * Show AlertDialog when no browser app can be found.
     * @param activity The host activity.
     * @param listener The positive click listener.
     */
    public static void showNoBrowserDialog(Activity activity, DialogInterface.OnClickListener listener) {
        FragmentManager fm = activity.getFragmentManager();
        // If any dialog already holds the login-error tag, including a login or account error,
        // this returns without showing anything, so it never replaces one of those dialogs.
        final AlertDialogFragment oldDialog = (AlertDialogFragment)fm.findFragmentByTag(TAG_AMAZON_LOGIN_ERROR_DIALOG);
        if (null != oldDialog) {
            return;
        }
        String title = activity.getString(R.string.album_dialog_title_no_browser_app_error_txt);
        String message = activity.getString(R.string.album_dialog_body_no_browser_app_error_txt);
        AlertDialogFragment dialog = new AlertDialogFragment.Builder()
                .setTitle(title).setMessage(message).setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setPositiveClickListener(listener).create();
        // Because of the check above, nothing is removed here; the transaction only adds the
        // dialog and records it on the back stack.
        final FragmentTransaction ft = removeOldAndAddNewFragmentToBackStack(fm, TAG_AMAZON_LOGIN_ERROR_DIALOG);
        dialog.show(ft, TAG_AMAZON_LOGIN_ERROR_DIALOG);
    }

    /**
     * Show AlertDialog when there's no content for selected folder.
     * @param activity The host activity.
     * @param positiveListener The positive click listener.
     * @param cancelListener The cancel listener.
     * @return Dialog Fragment.
     */
    public static AlertDialogFragment showNoContentDownload(Activity activity,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        // No title is set; the dialog has only the message and an OK button.
        AlertDialogFragment fragment = new AlertDialogFragment.Builder()
                .setMessage(activity.getString(R.string.album_dialog_body_no_content_found_txt))
                .setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setPositiveClickListener(positiveListener).setCancelListener(cancelListener).create();
        showAllowingStateLoss(activity, fragment, "alert_dialog");
        return fragment;
    }

    /**
     * Show dialog when there's not enough storage for single or multiple files download.
     * @param activity the activity upon from where to show dialog
     * @param positiveListener The positive button listener to be notify when user clicks OK button.
     * @param cancelListener The cancel listener.
     * @param freeSpace the needed space in bytes, a negative value skips the size text
     * @param linkText The link text, or null for none.
     */
    public static AlertDialogFragment showNoEnoughStorage(Activity activity,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener, long freeSpace,
            String linkText) {
        final FragmentManager fm = activity.getFragmentManager();
        final FragmentTransaction ft = removeOldAndAddNewFragmentToBackStack(fm,
                "alert_dialog");
        String freeSpaceText = "";
        // A negative freeSpace skips the size text entirely, and the message is then only the
        // free-up-storage string.
        if (freeSpace >= 0) {
            final float MB = 1048576.0f; // 1024 * 1024
            final float GB = 1073741824.0f; // 1024 * 1024 * 1024
            // Same 1 GiB threshold as in showDownloadConfirmDialog. For example, 2147483648 bytes
            // is shown as 2.0 GB.
            if (freeSpace >= 1073741824L) {
                freeSpaceText = activity.getString(R.string.album_dialog_body_enough_space_storage_gb_txt, freeSpace / GB);
            } else {
                float mbSize = freeSpace / MB;
                // Zero bytes divides to exactly 0, which is raised to 0.1 so the dialog never asks
                // for 0 MB.
                if (0 == mbSize) {
                    mbSize = 0.1f;
                }
                // Small positive sizes are also raised to 0.1. For example, 1000 bytes is about
                // 0.00095 MB and is shown as 0.1. Together with the check above, the MB text is
                // never below 0.1.
                mbSize = Math.max(mbSize, 0.1f);
                freeSpaceText = activity.getString(R.string.album_dialog_body_enough_space_storage_mb_txt, mbSize);
            }
        }
        // The size text is placed directly in front of the free-up text with no separator. Any
        // spacing has to come from the string resources.
        final String update = "" + freeSpaceText + activity.getString(R.string.album_dialog_body_free_up_storage_txt);
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setMessage(update).setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setPositiveClickListener(positiveListener).setCancelListener(cancelListener);
        // The link line is only added when linkText is non-null. The help text is formatted with
        // it as its argument.
        if (null != linkText) {
            final String help = activity.getString(R.string.album_dialog_body_download_desc_link_txt, linkText);
            builder.setLinkText(help);
        }
        AlertDialogFragment fragment = builder.create();
        showAllowingStateLoss(activity, fragment, "alert_dialog");
        return fragment;
    }

    /**
     * Show dialog asking the user to check the country.
     *
     * @param activity The activity upon from where to show the dialog
     * @param positiveListener listener for Check in country button
     * @param negativeListener listener for cancel button
     */
    public static AlertDialogFragment showNotSupportCountry(Activity activity,
                                             DialogInterface.OnClickListener positiveListener,
                                             DialogInterface.OnClickListener negativeListener) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setTitle(activity.getString(R.string.album_dialog_title_not_supported_country_txt))
                .setMessage(activity.getString(R.string.album_dialog_body_check_country_txt,
                                               AmazonDriveConstants.getAmazonPrimePhotosString(activity)))
                .setPositiveButtonText(activity.getString(R.string.album_dialog_check_country_button_txt))
                .setNegativeButtonText(activity.getString(R.string.gui_cancel_txt))
                .setPositiveClickListener(positiveListener)
                .setNegativeClickListener(negativeListener);
        return showAlertDialog(activity, builder);
    }

    /**
     * Show AlertDialog when permission denied.
     *
     * @param activity The host activity.
     * @param positiveListener The positive click listener.
     * @param negativeListener The cancel click listener.
     * @param cancelListener The cancel listener.
     * @return The AlertDialogFragment.
     */
    public static AlertDialogFragment showPermissionDenied(Activity activity,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnCancelListener cancelListener) {
        final FragmentManager fm = activity.getFragmentManager();
        removeOldAndAddNewFragmentToBackStack(fm, "alert_dialog");
        AlertDialogFragment fragment = new AlertDialogFragment.Builder()
                .setTitle(activity.getString(R.string.album_dialog_title_permission_denied_txt))
                .setMessage(activity.getString(R.string.album_dialog_body_storage_permission_grant_stroage_txt))
                .setPositiveButtonText(activity.getString(R.string.permission_dialog_button_go_to_app_info_txt))
                .setNegativeButtonText(activity.getString(R.string.gui_cancel_txt))
                .setPositiveClickListener(positiveListener).setNegativeClickListener(negativeListener)
                .setCancelListener(cancelListener).create();
        // Added with state loss allowed, without removing an existing fragment under
        // "alert_dialog".
        showAllowingStateLoss(activity, fragment, "alert_dialog");
        return fragment;
    }

    /**
     * Shows an AlertDialog with Title, Message, and one button - positive and attach the listener for it.
     *
     * @param activity The activity upon from where to show the dialog
     * @param title of the AlertDialog
     * @param message of the AlertDialog
     * @param positiveButtonClickListener The positive click listener
     */
    public static AlertDialogFragment showPositiveDialog(Activity activity, String title, String message,
                                         DialogInterface.OnClickListener positiveButtonClickListener) {
        final FragmentManager fm = activity.getFragmentManager();
        final FragmentTransaction ft = removeOldAndAddNewFragmentToBackStack(fm,
                                                                             "alert_dialog");
        AlertDialogFragment accountLoginDialogFragment = new AlertDialogFragment.Builder()
                .setTitle(title)
                .setMessage(message)
                .setPositiveButtonText(activity.getString(R.string.gui_ok_txt))
                .setPositiveClickListener(positiveButtonClickListener)
                .create();
        // show() commits with commit(), so this must run before the activity saves its state.
        accountLoginDialogFragment.show(ft, "alert_dialog");
        return accountLoginDialogFragment;
    }

    /**
     * Every progress dialog uses the "progress_dialog" tag and is added with state loss allowed.
     * An earlier progress dialog is not removed first.
     */
    private static ProgressDialogFragment showProgress(Activity activity, ProgressDialogFragment.Builder builder) {
        final ProgressDialogFragment dialog = builder.create();
        showAllowingStateLoss(activity, dialog, "progress_dialog");
        return dialog;
    }

    /**
     * Show progress overlay.
     * @param activity The host activity.
     * @return Dialog Fragment.
     */
    public static ProgressOverlayFragment showProgressOverlay(Activity activity) {
        final FragmentManager fm = activity.getFragmentManager();
        ProgressOverlayFragment progressOverlay = (ProgressOverlayFragment)fm
                .findFragmentByTag("progress_overlay");
        // An existing overlay is returned as it is instead of stacking a second one, so repeated
        // calls show only one overlay.
        if (null == progressOverlay) {
            final FragmentTransaction ft = removeOldAndAddNewFragmentToBackStack(fm, "progress_overlay");
            progressOverlay = ProgressOverlayFragment.newInstance();
            // Not cancelable, so Back and outside touches do not dismiss the overlay; it stays
            // until it is dismissed in code.
            progressOverlay.setCancelable(false);
            progressOverlay.show(ft, "progress_overlay");
        }
        return progressOverlay;
    }

    /**
     * Show Sign Out dialog.
     * @param activity The host activity.
     * @param fragment The Dialog fragment.
     */
    public static void showSignOutDialog(Activity activity, AlertDialogFragment fragment) {
        // Shows a dialog built elsewhere, such as by showSignOutWarningDialog or
        // createSignOutErrorDialog, and replaces any dialog under "alert_dialog".
        final FragmentManager fm = activity.getFragmentManager();
        final FragmentTransaction ft = removeOldAndAddNewFragmentToBackStack(fm, "alert_dialog");
        fragment.show(ft, "alert_dialog");
    }

    /**
     * Show the sign out progress dialog.
     * @param activity the activity upon from which to show dialog
     * @return the show method return
     */
    public static ProgressDialogFragment showSignOutProgressDialog(Activity activity) {
        final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder();
        builder.setMessage(activity.getString(R.string.album_dialog_progress_signout_txt))
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return showProgress(activity, builder);
    }

    /**
     * Create the sign out warning dialog.
     * @param activity the activity upon from which to show dialog
     * @param positiveButtonClickListener the positive button click listener
     * @param negativeButtonClickListener the negative button click listener
     * @param cancelListener the cancel listener
     */
    public static AlertDialogFragment showSignOutWarningDialog(Activity activity,
                                               DialogInterface.OnClickListener positiveButtonClickListener,
                                               DialogInterface.OnClickListener negativeButtonClickListener,
                                               DialogInterface.OnCancelListener cancelListener) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder()
                .setMessage(activity.getString(R.string.album_dialog_body_signout_warning_txt))
                .setPositiveButtonText(activity.getString(R.string.gui_sign_out_txt))
                .setNegativeButtonText(activity.getString(R.string.gui_cancel_txt))
                .setPositiveClickListener(positiveButtonClickListener)
                .setNegativeClickListener(negativeButtonClickListener)
                .setCancelListener(cancelListener);
        // Despite the name, this only builds the dialog; it is not added to the fragment manager
        // here.
        return builder.create();
    }

    /**
     * Show the progress dialog with "Searching downloadable content".
     *
     * @param activity The host activity.
     * @param cancelListener the cancel listener to be noticed when the cancel button is pressed
     */
    public static ProgressDialogFragment showSyncContentProgress(Activity activity,
                                                     DialogInterface.OnCancelListener cancelListener) {
        // Not cancelable by Back or outside touch. A cancel button is shown instead, and
        // cancelListener is passed to the dialog.
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment.Builder()
                .setMessage(activity.getString(R.string.album_dialog_progress_searching_content_txt))
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setCancelButtonMessage(activity.getString(R.string.gui_cancel_txt))
                .setProgressStyle(ProgressDialog.STYLE_SPINNER)
                .setCancelListener(cancelListener)
                .setEnableShowAfterActivityRestored(false)
                .create();
        // Added directly under "progress_dialog" with state loss allowed; nothing is shown if the
        // activity is destroyed.
        showAllowingStateLoss(activity, progressDialogFragment, "progress_dialog");
        return progressDialogFragment;
    }

    /**
     * Show dialog when Google Play Services should be updated.
     *
     * @param activity The current activity.
     * @param positiveListener The positive button listener to be noticed when user clicks OK button
     * @param negativeListener The negative button listener to be noticed when user clicks Cancel button
     * @param cancelListener The cancel listener.
     * @return Dialog with instructions on how to update Google Play Services
     */
    public static AlertDialogFragment showUpdatePlayServiceDialog(Activity activity,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnCancelListener cancelListener) {
        final FragmentManager fm = activity.getFragmentManager();
        final FragmentTransaction ft = removeOldAndAddNewFragmentToBackStack(fm,
                "alert_dialog");
        final String title = activity.getString(R.string.google_play_services_dialog_title_update_txt);
        final String body = activity
                .getString(R.string.album_google_play_services_dialog_body_update_txt);
        final String positive = activity
                .getString(R.string.album_google_play_services_dialog_button_update_txt);
        final String negative = activity.getString(R.string.gui_cancel_txt);
        // Buttons are stacked vertically only on non-tablet devices running API level 21 or 22.
        // All other devices get the default button layout.
        boolean multilineButton = !DeviceType.isTablet(activity.getWindowManager())
                && (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22);
        AlertDialogFragment fragment = new AlertDialogFragment.Builder().setTitle(title)
                .setMessage(body).setPositiveButtonText(positive).setNegativeButtonText(negative)
                .setPositiveClickListener(positiveListener).setNegativeClickListener(negativeListener)
                .setCancelListener(cancelListener).setVerticalButton(multilineButton).create();
        fragment.show(ft, "alert_dialog");
        return fragment;
    }
}
