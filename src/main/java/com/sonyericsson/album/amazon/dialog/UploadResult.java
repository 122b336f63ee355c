/*
 * Carries upload statistics or a waiting count, and maps each upload outcome to an AlertDialog.
 * Each UploadDialogType constant implements BuilderInterface and is passed to the Result
 * constructor as the builder, as well as being kept in mType, so the type that picks the dialog is
 * also the type that builds it. Builders read the package-visible count fields directly.
 * UPLOAD_COMPLETED uses the four statistics, UPLOAD_WAITING uses only the waiting count, and the
 * other types ignore the counts.
 */
package com.sonyericsson.album.amazon.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.sonyericsson.album.amazon.AmazonDriveConstants;
import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.util.AmazonIntentHelper;
import com.sonyericsson.album.common.util.IntentFactory;

public class UploadResult extends Result {
    protected final long mCompletedCount;
    protected final long mLimitOverCount;
    protected final long mDrmCount;
    protected final long mRemovedCount;
    /**
     * Non-zero only when the object is built by the two-argument constructor; the statistics
     * constructor sets it to 0.
     */
    protected final long mWaitingCount;
    protected final UploadDialogType mType;

    /**
     * Creates a new result with a full set of statistics about a handled request.
     *
     * @param type the dialog type
     * @param completedCount count of uploaded files.
     * @param drmCount count of drm files.
     * @param limitOverCount count of files over the file size limitation.
     * @param removedCount count of files shown in the upload confirmation message.
     */
    public UploadResult(UploadDialogType type, long completedCount, long drmCount,
            long limitOverCount, long removedCount) {
        // The type is passed up to Result as the builder and is also stored here for
        // getDialogType.
        super(type);
        mType = type;
        mCompletedCount = completedCount;
        mDrmCount = drmCount;
        mLimitOverCount = limitOverCount;
        mRemovedCount = removedCount;
        mWaitingCount = 0;
    }

    /**
     * Creates a new result holding only the count of items waiting to be uploaded.
     */
    public UploadResult(UploadDialogType type, long waitingCount) {
        super(type);
        mType = type;
        mCompletedCount = 0;
        mDrmCount = 0;
        mLimitOverCount = 0;
        mRemovedCount = 0;
        // The four statistics are zeroed, so UPLOAD_COMPLETED built from this constructor would
        // produce an empty message.
        mWaitingCount = waitingCount;
    }

    UploadDialogType getDialogType() {
        return mType;
    }

    /**
     * Each constant overrides build and returns a dialog that has not yet been shown. Buttons
     * given a null listener just dismiss the dialog when pressed.
     */
    public enum UploadDialogType implements BuilderInterface<UploadResult> {
        UPLOAD_COMPLETED() {

            // Writes one paragraph for each non-zero count, in the fixed order completed, DRM,
            // size limit, removed, and puts Result.LF only between the paragraphs present. For
            // example, completed 5, DRM 0, limit 2 and removed 0 gives the completed text for 5, a
            // blank line, then the size-limit text for 2. With all counts zero the message is
            // empty.
            private String getMessage(Context context, UploadResult result) {
                StringBuilder messageBuilder = new StringBuilder();
                // Becomes true once any paragraph has been written, so no separator ever comes
                // before the first one.
                boolean needsNewLine = false;

                if (result.mCompletedCount > 0) {
                    messageBuilder
                            .append(Result.getQuantityString(context,
                                    R.plurals.album_dialog_body_upload_completed_txt,
                                    result.mCompletedCount));
                    needsNewLine = true;

                }

                if (result.mDrmCount > 0) {
                    if (needsNewLine) {
                        messageBuilder.append(Result.LF);
                    }
                    messageBuilder.append(Result.getQuantityString(context,
                            R.plurals.album_dialog_body_upload_drm_content_failed_txt,
                            result.mDrmCount));
                    needsNewLine = true;
                }

                if (result.mLimitOverCount > 0) {
                    if (needsNewLine) {
                        messageBuilder.append(Result.LF);
                    }
                    messageBuilder
                            .append(Result.getQuantityString(context,
                                    R.plurals.album_dialog_body_upload_file_size_limitation_txt,
                                    result.mLimitOverCount));
                    needsNewLine = true;
                }

                // Removed is the last paragraph, so it doesn't set needsNewLine.
                if (result.mRemovedCount > 0) {
                    if (needsNewLine) {
                        messageBuilder.append(Result.LF);
                    }
                    messageBuilder
                            .append(Result.getQuantityString(context,
                                    R.plurals.album_dialog_body_confirmation_upload_txt,
                                    result.mRemovedCount));
                }

                return messageBuilder.toString();
            }

            // The title and the single OK button are fixed; only the message varies with the
            // counts.
            @NonNull
            @Override
            public AlertDialog build(final Activity activity, final UploadResult result) {
                String message = getMessage(activity, result);

                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.album_dialog_title_upload_completed_txt)
                                .setMessage(message)
                                .setPositiveButton(R.string.gui_ok_txt, null);

                return dialogBuilder.create();
            }
        },
        /**
         * Uses the title shared by the upload errors, a fixed account-error body and only an OK
         * button; the counts are not read.
         */
        UPLOAD_ACCOUNT_ERROR {
            @NonNull
            @Override
            public AlertDialog build(final Activity activity, final UploadResult result) {

                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.album_dialog_title_upload_error_txt)
                                .setMessage(R.string.album_dialog_body_download_account_error_txt)
                                .setPositiveButton(R.string.gui_ok_txt, null);
                return dialogBuilder.create();
            }
        },
        /**
         * Fixed text for a temporary server failure, with an OK button only.
         */
        UPLOAD_SERVER_ERROR {
            @NonNull
            @Override
            public AlertDialog build(final Activity activity, final UploadResult result) {

                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.album_dialog_title_upload_error_txt)
                                .setMessage(
                                        R.string.album_dialog_body_upload_server_temporarily_error_txt)
                                .setPositiveButton(R.string.gui_ok_txt, null);
                return dialogBuilder.create();
            }
        },
        /**
         * The positive button opens the Amazon storage page from the hosting activity, and Cancel
         * just dismisses. The listener captures the activity, so it must still be running when the
         * button is pressed.
         */
        SERVER_IS_FULL {
            @NonNull
            @Override
            public AlertDialog build(final Activity activity, final UploadResult result) {
                // The string returned by AmazonDriveConstants.getAmazonPrimePhotosString is
                // inserted at the resource's format specifier.
                String message = Result.getString(activity,
                        R.string.album_dialog_body_upload_space_error_txt,
                        AmazonDriveConstants.getAmazonPrimePhotosString(activity));

                AlertDialog.Builder builder
                        = new AlertDialog.Builder(activity)
                        .setTitle(R.string.album_dialog_title_upload_error_txt)
                        .setMessage(message)
                        .setPositiveButton(
                                R.string.update_dialog_button_update,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.startActivity(AmazonIntentHelper
                                                .launchAmazonStoragePage(activity, false));
                                    }
                                })
                        .setNegativeButton(R.string.gui_cancel_txt, null);
                return builder.create();
            }
        },
        /**
         * The positive button opens the system app-info screen for this package, where storage
         * permission can be changed. The result argument is unused.
         */
        UPLOAD_STORAGE_PERMISSION {
            @NonNull
            @Override
            public AlertDialog build(final Activity activity, UploadResult result) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                        .setTitle(R.string.album_dialog_title_upload_error_txt)
                        .setMessage(R.string.album_dialog_body_upload_storage_permission_denied_txt)
                        .setPositiveButton(R.string.permission_dialog_button_go_to_app_info_txt,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.startActivity(IntentFactory.createAppInfoViewIntent(
                                                activity.getPackageName()));
                                    }
                                })
                        .setNegativeButton(R.string.gui_cancel_txt, null);
                return dialogBuilder.create();
            }
        },
        /**
         * Fallback error dialog with fixed text and an OK button.
         */
        UPLOAD_GENERAL_ERROR {
            @NonNull
            @Override
            public AlertDialog build(final Activity activity, final UploadResult result) {

                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.album_dialog_title_upload_error_txt)
                                .setMessage(
                                        R.string.album_dialog_body_upload_could_not_upload_error_txt)
                                .setPositiveButton(R.string.gui_ok_txt, null);
                return dialogBuilder.create();
            }
        },
        /**
         * Uses its own no-network title instead of the shared upload-error title.
         */
        UPLOAD_NO_NETWORK {
            @NonNull
            @Override
            public AlertDialog build(final Activity activity, final UploadResult result) {

                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.album_dialog_title_no_network_connection_txt)
                                .setMessage(
                                        R.string.album_dialog_body_could_not_upload_no_network_txt)
                                .setPositiveButton(R.string.gui_ok_txt, null);
                return dialogBuilder.create();
            }
        },
        /**
         * Reads only mWaitingCount, which also picks the plural form. When the object was built by
         * the statistics constructor, it therefore shows the text for 0.
         */
        UPLOAD_WAITING {
            @NonNull
            @Override
            public AlertDialog build(final Activity activity, final UploadResult result) {
                String message = Result.getQuantityString(activity.getApplicationContext(),
                        R.plurals.album_dialog_body_items_remaining_txt, result.mWaitingCount);
                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.album_dialog_title_waiting_wifi_txt)
                                .setMessage(message)
                                .setPositiveButton(R.string.gui_ok_txt, null);
                return dialogBuilder.create();
            }
        };
    }
}
