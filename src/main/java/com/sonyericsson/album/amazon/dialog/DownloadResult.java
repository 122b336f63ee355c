/*
 * Carries the counts and the remaining-size figure for a download, and maps each kind of outcome
 * to an AlertDialog. A DownloadResult is built with one DownloadDialogType, and each constant
 * implements BuilderInterface. NotificationDialogFragment later calls build on that builder with
 * the activity and this same result. Only DOWNLOAD_FAILED and STORAGE_FULL read the numbers. A few
 * types add a button that acts outside the dialog: one sends a cancel action to
 * AmazonDownloadService, another launches an app-info intent for this package.
 */
package com.sonyericsson.album.amazon.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.download.AmazonDownloadService;
import com.sonyericsson.album.common.util.IntentFactory;

/**
 * Data holder for download dialogs.
 */
public class DownloadResult extends Result {

    /**
     * Number of finished items. DOWNLOAD_FAILED adds its completed paragraph only when this is
     * above zero.
     */
    protected final long mCompletedCount;

    /**
     * Number of failed items. It drives the second paragraph of the DOWNLOAD_FAILED message when
     * above zero.
     */
    protected final long mFailedCount;

    protected final long mTotalCount;

    /**
     * Bytes still needed, read only by STORAGE_FULL. The four-argument constructor leaves it at 0,
     * and STORAGE_FULL shows that as 0.1 MB.
     */
    protected final long mRemainFileSize;

    /**
     * Constructs a result holder for download dialogs.
     * @param type the type of the dialog
     * @param completedCount the number of items completed
     * @param failedCount the number of failed items
     * @param totalCount the number of total selected items
     */
    public DownloadResult(DownloadDialogType type,
                        long completedCount,
                        long failedCount,
                        long totalCount) {
        super(type);
        this.mCompletedCount = completedCount;
        this.mFailedCount = failedCount;
        this.mTotalCount = totalCount;
        // This constructor knows no size, so a STORAGE_FULL dialog built from it reports the 0.1
        // MB floor.
        this.mRemainFileSize = 0;
    }

    /**
     * Constructs a result holder for download dialogs.
     * @param type the type of the dialog
     * @param completedCount the number of items completed
     * @param failedCount the number of failed items
     * @param totalCount the number of total selected items
     * @param remainFileSize the size of remained file.
     */
    public DownloadResult(DownloadDialogType type,
                        long completedCount,
                        long failedCount,
                        long totalCount,
                        long remainFileSize) {
        super(type);
        this.mCompletedCount = completedCount;
        this.mFailedCount = failedCount;
        this.mTotalCount = totalCount;
        // Use this constructor when the dialog type is STORAGE_FULL, so that the free-space
        // sentence has a real byte count to show.
        this.mRemainFileSize = remainFileSize;
    }

    /**
     * The dialogs that can be shown about download.
     */
    public enum DownloadDialogType implements BuilderInterface<DownloadResult> {

        /**
         * Indicates that we have completed the download partly (or entirely) without significant errors.
         */
        DOWNLOAD_FAILED {
            @NonNull
            @Override
            public AlertDialog build(final Activity activity, DownloadResult result) {
                // The message is built first because it may combine two plural strings, which a
                // single setMessage resource id cannot express.
                String message = getMessage(activity, result);

                // OK has no listener, so it only dismisses the dialog.
                return new AlertDialog.Builder(activity)
                        .setTitle(R.string.album_dialog_title_download_completed_txt)
                        .setMessage(message)
                        .setPositiveButton(R.string.gui_ok_txt, null)
                        .create();
            }

            // Joins up to two plural sentences. With 3 completed and 2 failed it yields the
            // completed text, a blank line, then the failed text. With 0 completed and 2 failed it
            // yields only the failed text, with no leading blank line. With both counts at zero
            // the message is empty.
            private String getMessage(Context context, DownloadResult result) {
                StringBuilder message = new StringBuilder();
                // Records whether a first paragraph exists, so the separator goes only between two
                // paragraphs.
                boolean hasCompleted = false;

                if (result.mCompletedCount > 0) {
                    String completedText = getQuantityString(context,
                            R.plurals.album_dialog_body_download_completed_txt,
                            result.mCompletedCount);

                    message.append(completedText);
                    hasCompleted = true;
                }

                // Negative counts are treated like zero here and in the completed check above.
                if (result.mFailedCount > 0) {
                    if (hasCompleted) {
                        message.append("\n\n");
                    }

                    String failedText = getQuantityString(context,
                            R.plurals.album_dialog_body_download_failed_txt,
                            result.mFailedCount);

                    message.append(failedText);
                }
                return message.toString();
            }
        },

        /**
         * Indicates that the download has been stopped because there is no data network connection.
         */
        NO_NETWORK {
            @Override
            @NonNull
            public AlertDialog build(final Activity activity, DownloadResult result) {
                // OK only dismisses. The stop button is the only one that acts on the download.
                return new AlertDialog.Builder(activity)
                        .setTitle(R.string.album_dialog_title_no_network_connection_txt)
                        .setMessage(R.string.album_dialog_body_no_network_stop_txt)
                        .setPositiveButton(R.string.gui_ok_txt, null)
                        .setNegativeButton(R.string.album_dialog_button_stop_txt,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // startService creates AmazonDownloadService if needed and
                                // delivers the cancel action to it. The activity is captured as
                                // final because the listener runs long after build returns.
                                activity.startService(new Intent(activity, AmazonDownloadService.class)
                                        .setAction("com.sonyericsson.album.amazon.download.CANCEL_DOWNLOAD"));
                            }
                        })
                        .create();
            }
        },

        /**
         * Indicates that the download has been stopped because there is no Wi-Fi connection but there should be.
         */
        NO_WIFI {
            @Override
            @NonNull
            public AlertDialog build(final Activity activity, DownloadResult result) {
                // Result.getString fills the body's format argument with the wifi-only setting
                // title, so that title text appears inside the message.
                String message = Result.getString(activity, R.string.album_dialog_body_no_wifi_connection_stop_txt,
                        activity.getString(R.string.album_settings_list_title_backup_wifi_only_txt));

                return new AlertDialog.Builder(activity)
                        .setTitle(R.string.album_dialog_title_no_network_connection_txt)
                        .setMessage(message)
                        .setPositiveButton(R.string.gui_ok_txt, null)
                        .setNegativeButton(R.string.album_dialog_button_stop_txt,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the same cancel request as the stop button of NO_NETWORK.
                                activity.startService(new Intent(activity, AmazonDownloadService.class)
                                        .setAction("com.sonyericsson.album.amazon.download.CANCEL_DOWNLOAD"));
                            }
                        })
                        .create();
            }
        },

        /**
         * Indicates that we have stopped because the storage is full.
         */
        STORAGE_FULL {
            @Override
            @NonNull
            public AlertDialog build(final Activity activity, DownloadResult result) {
                // Uses setView with a custom layout instead of setMessage, so all of the text
                // comes from getMessageView.
                return new AlertDialog.Builder(activity)
                        .setTitle(R.string.album_dialog_title_download_error_txt)
                        .setView(getMessageView(activity, result))
                        .setPositiveButton(R.string.gui_ok_txt, null)
                        .create();
            }

            private View getMessageView(Context context, DownloadResult result) {
                StringBuilder message = new StringBuilder();

                // 1 GiB
                if (result.mRemainFileSize > 1073741824L) {
                    // Sizes strictly above 1 GiB are shown in GB: 2147483648 bytes gives 2.0. A
                    // value of exactly 1073741824 is not greater, so it falls to the MB branch and
                    // shows as 1024.0.
                    double sizeOfGB = result.mRemainFileSize / 1073741824.0;
                    // The double is a format argument of the string resource, so the rounding
                    // shown depends on that resource's format specifier.
                    message.append(context.getString(R.string.album_dialog_body_enough_space_storage_gb_txt, sizeOfGB));
                } else {
                    // There are 1048576 bytes per MB. For example, 52428 bytes gives about 0.05,
                    // which the floor below raises to 0.1. Zero and negative sizes also show 0.1.
                    double sizeOfMB = result.mRemainFileSize / 1048576.0;
                    if (sizeOfMB < 0.1) {
                        sizeOfMB = 0.1;
                    }
                    message.append(context.getString(R.string.album_dialog_body_enough_space_storage_mb_txt, sizeOfMB));
                }

                // Appended straight after the size sentence with no separator, so any spacing
                // between the two must come from the resources.
                message.append(context.getString(R.string.album_dialog_body_free_up_storage_txt));

                // Inflated with a null parent because the dialog builder attaches it. The layout
                // must contain a TextView with id message, otherwise findViewById returns null and
                // setText throws.
                View view = View.inflate(context, R.layout.alertdialog_custom_view, null);
                TextView messageView = (TextView) view.findViewById(R.id.message);
                messageView.setText(message);

                return view;
            }
        },

        /**
         * Indicates that we cannot complete the download because of storage permission problems.
         */
        STORAGE_PERMISSION {
            @Override
            @NonNull
            public AlertDialog build(final Activity activity, DownloadResult result) {
                // The positive button does more than dismiss, while cancel only closes the dialog.
                return new AlertDialog.Builder(activity)
                        .setTitle(R.string.album_dialog_title_download_error_txt)
                        .setMessage(activity.getString(R.string.album_dialog_body_storage_permission_grant_stroage_txt))
                        .setPositiveButton(R.string.permission_dialog_button_go_to_app_info_txt,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Launches the intent that IntentFactory builds for this
                                        // package name. The dialog closes after the click as
                                        // usual.
                                        activity.startActivity(IntentFactory.createAppInfoViewIntent(
                                                activity.getPackageName()));
                                    }
                        })
                        .setNegativeButton(R.string.gui_cancel_txt, null)
                        .create();
            }
        },

        /**
         * Indicates that we cannot complete the download because the server has very much error like
         * SERVER_UNAVAILABLE.
         */
        DOWNLOAD_SERVER_ERROR {
            @Override
            @NonNull
            public AlertDialog build(final Activity activity, DownloadResult result) {
                // Same title and message as DOWNLOAD_SERVER_CONNECT_ERROR. Only the enum type
                // differs, and callers can still tell them apart by that type.
                return new AlertDialog.Builder(activity)
                        .setTitle(R.string.album_dialog_title_download_error_txt)
                        .setMessage(R.string.album_dialog_body_error_could_not_connect_server_txt)
                        .setPositiveButton(R.string.gui_ok_txt, null)
                        .create();
            }
        },

        /**
         * Indicates that we cannot complete the download because of server connect problems.
         */
        DOWNLOAD_SERVER_CONNECT_ERROR {
            @Override
            @NonNull
            public AlertDialog build(final Activity activity, DownloadResult result) {
                return new AlertDialog.Builder(activity)
                        .setTitle(R.string.album_dialog_title_download_error_txt)
                        .setMessage(R.string.album_dialog_body_error_could_not_connect_server_txt)
                        .setPositiveButton(R.string.gui_ok_txt, null)
                        .create();
            }
        },
        /**
         * Shows the storage-permission-denied body under the download error title, with only an OK
         * button.
         */
        AMAZON_ACCOUNT {
            @Override
            @NonNull
            public AlertDialog build(final Activity activity, DownloadResult result) {
                return new AlertDialog.Builder(activity)
                        .setTitle(R.string.album_dialog_title_download_error_txt)
                        .setMessage(R.string.album_dialog_body_storage_permission_denied_txt)
                        .setPositiveButton(R.string.gui_ok_txt, null)
                        .create();
            }
        },

        /**
         * Indicates that we cannot complete the download because of general reason problem.
         */
        DOWNLOAD_GENERAL_ERROR {
            @Override
            @NonNull
            public AlertDialog build(final Activity activity, DownloadResult result) {
                // Fallback dialog with the common download error body and a single OK.
                return new AlertDialog.Builder(activity)
                        .setTitle(R.string.album_dialog_title_download_error_txt)
                        .setMessage(R.string.album_dialog_body_download_error_common_txt)
                        .setPositiveButton(R.string.gui_ok_txt, null)
                        .create();
            }
        },

        /**
         * Indicates that we cannot complete the download because of account problem.
         */
        DOWNLOAD_ACCOUNT_ERROR {
            @Override
            @NonNull
            public AlertDialog build(final Activity activity, DownloadResult result) {
                // Multi-item account failure. The single-item case has its own type below with
                // different text.
                return new AlertDialog.Builder(activity)
                        .setTitle(R.string.album_dialog_title_download_error_txt)
                        .setMessage(R.string.album_dialog_body_download_account_error_txt)
                        .setPositiveButton(R.string.gui_ok_txt, null)
                        .create();
            }
        },

        /**
         * Indicates that we cannot complete the single download because of Amazon Account Error.
         */
        SINGLE_DOWNLOAD_ACCOUNT_ERROR {
            @Override
            @NonNull
            public AlertDialog build(final Activity activity, DownloadResult result) {
                // Reuses the upload account error body text for a single download.
                return new AlertDialog.Builder(activity)
                        .setTitle(R.string.album_dialog_title_download_error_txt)
                        .setMessage(R.string.album_dialog_body_upload_account_error_txt)
                        .setPositiveButton(R.string.gui_ok_txt, null)
                        .create();
            }
        },

        /**
         * Indicates that we cannot complete a single download because of server internal error.
         */
        SINGLE_DOWNLOAD_GENERAL_LATER_ERROR {
            @Override
            @NonNull
            public AlertDialog build(final Activity activity, DownloadResult result) {
                // Single-download counterpart with the check-again-later body text.
                return new AlertDialog.Builder(activity)
                        .setTitle(R.string.album_dialog_title_download_error_txt)
                        .setMessage(R.string.album_dialog_body_general_check_again_later_error_txt)
                        .setPositiveButton(R.string.gui_ok_txt, null)
                        .create();
            }
        },

        /**
         * Indicates that we cannot complete a single download because of general incorrect data sending error.
         */
        SINGLE_DOWNLOAD_GENERAL_ERROR {
            @Override
            @NonNull
            public AlertDialog build(final Activity activity, DownloadResult result) {
                // Uses the check-again body, not the later variant, which distinguishes it from
                // SINGLE_DOWNLOAD_GENERAL_LATER_ERROR.
                return new AlertDialog.Builder(activity)
                        .setTitle(R.string.album_dialog_title_download_error_txt)
                        .setMessage(R.string.album_dialog_body_general_check_again_error_txt)
                        .setPositiveButton(R.string.gui_ok_txt, null)
                        .create();
            }
        },

        /**
         * Indicates that we cannot complete a single download because of file doesn't exist on the server.
         */
        SINGLE_DOWNLOAD_FILE_NOT_EXIST_ERROR {
            @Override
            @NonNull
            public AlertDialog build(final Activity activity, DownloadResult result) {
                // Shown when the requested item is not on the server. Like the other
                // single-download types, it ignores the counts in the result.
                return new AlertDialog.Builder(activity)
                        .setTitle(R.string.album_dialog_title_download_error_txt)
                        .setMessage(R.string.album_dialog_body_error_item_no_exist_server_txt)
                        .setPositiveButton(R.string.gui_ok_txt, null)
                        .create();
            }
        },
    }
}
