/*
 * Shows a dialog for the download status passed in the intent extra "downloader_status". For
 * prepare, started and paused states it shows a progress dialog and registers a listener with the
 * AlbumDownloader singleton, so later callbacks change the same dialog on the UI thread into
 * progress, paused, completed, canceled or error views. For completed, canceled and error states
 * it shows a one-button result dialog and registers no listener. The view fields are filled by
 * setupViews and must exist before any update runs, and the button fields are set only when a
 * dialog is shown. Dismissing any dialog finishes the activity, and onDestroy unregisters the
 * listener.
 */
package com.sonyericsson.album.online.downloader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sonyericsson.album.AlbumActivity;
import com.sonyericsson.album.MainActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.util.IntentHelper;

public class DownloadStatusDialogActivity extends AlbumActivity {

    /**
     * Marks "no description text"; createProgressDialog skips setting the description when it gets
     * this value.
     */
    private static final int INVALID_RES_ID = -1;

    /**
     * Set to true in onUserLeaveHint and read in onResume before being reset to false.
     */
    private boolean mInBackground;

    /**
     * These views belong to the layout most recently inflated by setupViews, and they are null
     * before that call. Listener callbacks write to them directly.
     */
    private TextView mStatusText;

    private TextView mDescriptionText;

    private ProgressBar mProgressBar;

    private TextView mCountView;

    private TextView mPercentView;

    /**
     * Keeps the exact instance that was registered, so onDestroy can remove it.
     */
    private AlbumDownloader.AlbumDownloadListener mDownloadListener;

    /**
     * The dialog currently on screen. Each show method replaces it, and the onShow handlers read
     * their buttons from it.
     */
    private AlertDialog mDialog;

    /**
     * Set only inside onShow handlers, so they stay null until a dialog is shown; the update
     * methods therefore check them for null.
     */
    private Button mPositiveButton;

    private Button mNegativeButton;

    /**
     * Replaces the button's default handler. It only dismisses, and the dismiss listener then
     * finishes the activity.
     */
    private final OnClickListener mPositiveListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    };

    /**
     * Used after a result is shown: it dismisses the dialog and also hides the download
     * notification, using the dialog's context.
     */
    private final OnClickListener mFinishListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mDialog != null) {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                DownloaderNotificationHelper.hideNotification(mDialog.getContext());
            }
        }
    };

    /**
     * Every dialog built here registers this, so each dismissal, including the one in onDestroy,
     * finishes the activity.
     */
    private final DialogInterface.OnDismissListener mDismissListener =
            new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no status extra there is nothing to show, so the activity closes at once.
        DownloaderStatus info =
                (DownloaderStatus)getIntent().getSerializableExtra("downloader_status");
        if (info == null) {
            finish();
            return;
        }

        // The dialog is created before the listener is registered, so callbacks never find the
        // view fields null. Only non-terminal states listen for further changes.
        switch (info.getStatus()) {
        case PREPARE:
            showPrepareDialog();
            createAndAddDownloadListener();
            break;
        case STARTED:
            showProgressDialog(info.getCompletedCount(), info.getTotalCount());
            createAndAddDownloadListener();
            break;
        case PAUSED:
            showPausedDialog(info.getCompletedCount(), info.getTotalCount());
            createAndAddDownloadListener();
            break;
        case COMPLETED:
            showCompletedDialog();
            break;
        case CANCELED:
            showCancelledDialog();
            break;
        case ERROR:
            showErrorDialog(info.getErrorReason());
            break;
        // Any other status closes the activity without showing anything.
        default:
            finish();
            break;
        }
    }

    private void createAndAddDownloadListener() {
        // Each callback wraps its view changes in runOnUiThread, so the views are touched on the
        // UI thread whichever thread the downloader calls from.
        mDownloadListener = new AlbumDownloader.AlbumDownloadListener() {
            @Override
            public void onTransactionPrepare() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStatusText.setText(R.string.album_downloading_txt);
                        mDescriptionText.setVisibility(View.GONE);
                        mProgressBar.setIndeterminate(true);
                        // Zero total makes getPercentage return 0, so the bar, the count "0/0" and
                        // "0%" reset while the bar spins.
                        mProgressBar.setProgress(getPercentage(0, 0));
                        mCountView.setText(getDownloadCountText(0, 0));
                        mPercentView.setText(getDownloadPercentageText(0, 0));
                    }
                });
            }

            @Override
            public void onTransactionStart(long cafId, final int totalCount) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Switches to a determinate bar and shows zero progress; for example, a
                        // total of 12 shows "0/12" and "0%".
                        mProgressBar.setIndeterminate(false);
                        mCountView.setText(getDownloadCountText(0, totalCount));
                        mPercentView.setText(getDownloadPercentageText(0, totalCount));
                    }
                });
            }

            @Override
            public void onTransactionProgress(long cafId, final int completedCount,
                    final int totalCount) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Resets the status text and hides the description, which undoes the text
                        // a paused state set.
                        mStatusText.setText(R.string.album_downloading_txt);
                        mDescriptionText.setVisibility(View.GONE);
                        mProgressBar.setIndeterminate(false);
                        mProgressBar.setProgress(getPercentage(completedCount, totalCount));
                        mCountView.setText(getDownloadCountText(completedCount, totalCount));
                        mPercentView.setText(getDownloadPercentageText(completedCount, totalCount));
                    }
                });
            }

            @Override
            public void onTransactionPaused(long cafId, final int completedCount,
                    final int totalCount) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Paused state: the bar spins, a reconnect hint is shown, and the counts
                        // keep the last reported values.
                        mStatusText.setText(R.string.album_notification_download_paused_txt);
                        mDescriptionText.setVisibility(View.VISIBLE);
                        mDescriptionText.setText(R.string.album_dialog_body_reconnect_network_txt);
                        mProgressBar.setIndeterminate(true);
                        mCountView.setText(getDownloadCountText(completedCount, totalCount));
                        mPercentView.setText(getDownloadPercentageText(completedCount, totalCount));
                    }
                });
            }

            @Override
            public void onTransactionComplete(long cafId, final int totalCount,
                                              final String destinationPath) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Completion, cancel and error change the existing dialog in place instead
                        // of opening a new one.
                        updateDialogInfoToDownloadCompleted(destinationPath);
                    }
                });
            }

            @Override
            public void onTransactionCancel(long cafId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDialogInfoToDownloadCanceled();
                    }
                });
            }

            @Override
            public void onTransactionError(long cafId, final DownloaderStatus.ErrorReason info) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDialogInfoToDownloadError(info);
                    }
                });
            }
        };

        AlbumDownloader.getInstance().addDownloadListener(mDownloadListener);
    }

    /**
     * For example, 3 and 12 give "3/12".
     */
    private String getDownloadCountText(int completedCount, int totalCount) {
        return completedCount + "/" + totalCount;
    }

    private String getDownloadPercentageText(int completedCount, int totalCount) {
        String progStr = String.valueOf(getPercentage(completedCount, totalCount));
        return progStr + "%";
    }

    /**
     * Truncates instead of rounding: 2 of 3 gives 0.6666667 × 100 = 66.67, which becomes 66. A
     * total of zero or less returns 0, which also avoids dividing by zero.
     */
    private int getPercentage(int completedCount, int totalCount) {
        int progress = 0;
        if (totalCount > 0) {
            float percent = (float) completedCount / (float) totalCount;
            progress = (int) (percent * 100);
        }
        return progress;
    }

    /**
     * Each show method inflates a fresh layout first, because createProgressDialog writes into the
     * view fields.
     */
    private void showPrepareDialog() {
        View view = setupViews();
        ProgressDialogInfo dialogInfo = new ProgressDialogInfo(true, R.string.album_downloading_txt, false, INVALID_RES_ID);
        mDialog = createProgressDialog(view, dialogInfo, 0, 0);
        mDialog.show();
    }

    private void showProgressDialog(int completedCount, int totalCount) {
        View view = setupViews();
        ProgressDialogInfo dialogInfo = new ProgressDialogInfo(false, R.string.album_downloading_txt, false, INVALID_RES_ID);
        mDialog = createProgressDialog(view, dialogInfo, completedCount, totalCount);
        mDialog.show();
    }

    private void showPausedDialog(int completedCount, int totalCount) {
        View view = setupViews();
        // A paused dialog opens with a determinate bar at the saved counts, plus the reconnect
        // description.
        ProgressDialogInfo dialogInfo = new ProgressDialogInfo(false, R.string.album_notification_download_paused_txt, true, R.string.album_dialog_body_reconnect_network_txt);
        mDialog = createProgressDialog(view, dialogInfo, completedCount, totalCount);
        mDialog.show();
    }

    /**
     * Fills the views, then builds a dialog whose buttons have null listeners. The real handlers
     * are attached in onShow as view click listeners, which replace AlertDialog's automatic
     * dismiss; that is why Stop leaves the dialog open.
     */
    private AlertDialog createProgressDialog(View view, ProgressDialogInfo dialogInfo, int completedCount, int totalCount) {
        boolean isIndeterminate = dialogInfo.isIndeterminate();
        int statusTextResId = dialogInfo.getStatusTextResId();
        int descriptionVisibility = dialogInfo.isDescriptionVisible() ? View.VISIBLE : View.GONE;
        int descriptionTextResId = dialogInfo.getDescriptionTextResId();
        mStatusText.setText(statusTextResId);
        mProgressBar.setIndeterminate(isIndeterminate);
        mDescriptionText.setVisibility(descriptionVisibility);
        // Without a description id, the layout's own description text is left as it is.
        if(descriptionTextResId != INVALID_RES_ID) {
            mDescriptionText.setText(descriptionTextResId);
        }
        mProgressBar.setProgress(getPercentage(completedCount, totalCount));
        mCountView.setText(getDownloadCountText(completedCount, totalCount));
        mPercentView.setText(getDownloadPercentageText(completedCount, totalCount));

        AlertDialog dialog =
                new AlertDialog.Builder(this).setTitle(R.string.album_dialog_title_pmo_content_download_txt)
                        .setView(view).setPositiveButton(R.string.album_dialog_button_hide_txt, null)
                        .setNegativeButton(R.string.album_dialog_button_stop_txt, null)
                        .setOnDismissListener(mDismissListener).create();

        // Buttons exist only once the dialog is shown. This handler reads mDialog rather than its
        // argument, so callers must assign the dialog to mDialog before calling show(), as the
        // show methods do.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mPositiveButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                mPositiveButton.setOnClickListener(mPositiveListener);

                mNegativeButton = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                mNegativeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stop only asks the downloader to cancel. The dialog changes to the
                        // canceled view when onTransactionCancel arrives.
                        AlbumDownloader.getInstance().cancel(DownloadStatusDialogActivity.this);
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Used when the activity opens on an already completed download: it shows the result text with
     * a single OK button that closes and hides the notification, without opening a folder.
     */
    private void showCompletedDialog() {
        View view = setupViews();
        setupResultViews(R.string.album_toast_completed_download_txt);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.album_dialog_title_pmo_content_download_txt).setView(view)
                .setPositiveButton(R.string.gui_ok_txt, null)
                .setOnDismissListener(mDismissListener);
        showOneButtonDialog(builder);
    }

    /**
     * Attaches mFinishListener to the positive button in onShow, for the same reason as
     * createProgressDialog: the button exists only after show.
     */
    private void showOneButtonDialog(AlertDialog.Builder builder) {
        mDialog = builder.create();
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                mPositiveButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                mPositiveButton.setOnClickListener(mFinishListener);
            }
        });
        mDialog.show();
    }

    /**
     * Turns the live progress dialog into a result: the positive button becomes OK and Stop is
     * hidden.
     */
    private void updateDialogInfoToDownloadCompleted(final String destinationPath) {
        setupResultViews(R.string.album_toast_completed_download_txt);

        if (mPositiveButton != null) {
            mPositiveButton.setText(R.string.gui_ok_txt);
            mPositiveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // kill all activity, hide notification
                    if (mDialog != null) {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        DownloaderNotificationHelper.hideNotification(mDialog.getContext());

                        // The folder is chosen by the bucket values computed from destinationPath,
                        // and the "force_display_folder_name" extra carries the name to show.
                        Intent intent = IntentHelper.createLaunchFolderIntent(
                                DownloaderStorageUtil.computeBucketValues(destinationPath));

                        // The folder view starts in a new task that is cleared first, so no
                        // earlier screens of that task stay behind it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("force_display_folder_name",
                                DownloaderStorageUtil.getDisplayDirectoryName(DownloadStatusDialogActivity.this));
                        startActivity(intent);
                    }
                }
            });
        }

        if (mNegativeButton != null) {
            mNegativeButton.setVisibility(View.GONE);
        }
    }

    private void showCancelledDialog() {
        View view = setupViews();
        setupResultViews(R.string.album_download_canceled_txt);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.album_dialog_title_pmo_content_download_txt).setView(view)
                .setPositiveButton(R.string.gui_ok_txt, null)
                .setOnDismissListener(mDismissListener);
        showOneButtonDialog(builder);
    }

    /**
     * Same in-place change as for completion, but OK only closes the dialog and hides the
     * notification.
     */
    private void updateDialogInfoToDownloadCanceled() {
        setupResultViews(R.string.album_download_canceled_txt);

        if (mPositiveButton != null) {
            mPositiveButton.setText(R.string.gui_ok_txt);
            mPositiveButton.setOnClickListener(mFinishListener);
        }

        if (mNegativeButton != null) {
            mNegativeButton.setVisibility(View.GONE);
        }
    }

    private void showErrorDialog(DownloaderStatus.ErrorReason errorReason) {
        View view = setupViews();
        setupResultViews(getErrorReasonStringsResId(errorReason));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.album_dialog_title_download_error_txt).setView(view)
                .setPositiveButton(R.string.gui_ok_txt, null)
                .setOnDismissListener(mDismissListener);
        showOneButtonDialog(builder);
    }

    /**
     * The title is changed only while the dialog is showing, and the body shows the error text.
     */
    private void updateDialogInfoToDownloadError(DownloaderStatus.ErrorReason errorReason) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.setTitle(R.string.album_dialog_title_download_error_txt);
        }

        setupResultViews(getErrorReasonStringsResId(errorReason));

        if (mPositiveButton != null) {
            mPositiveButton.setText(R.string.gui_ok_txt);
            mPositiveButton.setOnClickListener(mFinishListener);
        }

        if (mNegativeButton != null) {
            mNegativeButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null reason, or any reason not listed below, maps to the generic unexpected-error text.
     */
    private int getErrorReasonStringsResId(DownloaderStatus.ErrorReason errorReason) {
        int ret = R.string.album_dialog_body_unexpected_download_error_txt;

        if (errorReason != null) {
            switch (errorReason) {
            case STORAGE_FULL:
                ret = R.string.album_dialog_body_storage_full_txt;
                break;
            case SD_CARD_UNAVAILABLE:
                ret = R.string.album_dialog_body_no_sdcard_txt;
                break;
            case NETWORK_ERROR:
                ret = R.string.album_dialog_body_network_required_download_error_txt;
                break;
            case PMO_SIGN_OUT:
                ret = R.string.album_banner_playmemories_service_unauthorized;
                break;
            case PMO_SERVER_UNAVAILABLE:
                ret = R.string.album_dialog_body_server_error_txt;
                break;
            default:
                // return default values already set
                break;
            }
        }
        return ret;
    }

    @Override
    protected void setTheme(IThemeManager.AppTheme appTheme) {
        if(IThemeManager.AppTheme.LIGHT.equals(appTheme)) {
            setTheme(R.style.Theme_Album_AppCompat_Light_Dialog);
        } else {
            setTheme(R.style.Theme_Album_AppCompat_Dark_Dialog);
        }
    }

    @Override
    protected void adjustLayout() {
    }

    /**
     * Unregisters the listener so the downloader stops calling into this activity, and dismisses
     * the dialog so its window does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mDownloadListener != null) {
            AlbumDownloader.getInstance().removeDownloadListener(mDownloadListener);
        }

        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Inflates with no parent and points every view field at the new layout; views from an earlier
     * inflation are no longer updated.
     */
    private View setupViews() {
        View view = getLayoutInflater().inflate(R.layout.pmo_download_progress_dialog, null);

        mStatusText = (TextView)view.findViewById(R.id.status_txt);
        mDescriptionText = (TextView)view.findViewById(R.id.description_txt);
        mProgressBar = (ProgressBar)view.findViewById(R.id.download_progress);
        mCountView = (TextView)view.findViewById(R.id.download_count);
        mPercentView = (TextView)view.findViewById(R.id.download_percent);

        return view;
    }

    /**
     * Leaves only the status line showing the result text and hides the progress elements;
     * setupViews must have run first.
     */
    private void setupResultViews(int resultStringResId) {
        mStatusText.setText(resultStringResId);
        mDescriptionText.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mCountView.setVisibility(View.GONE);
        mPercentView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        // If the user left with Home, or the activity was relaunched from recent tasks, it closes
        // and opens MainActivity in a fresh task instead of showing the dialog again. For example,
        // pressing Home during a download and returning leads to MainActivity.
        super.onResume();
        if (shouldShowMainActivity(getIntent())) {
            finish();
            startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
        // Reset only after the check, so the background flag affects just the first resume after
        // leaving.
        mInBackground = false;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        mInBackground = true;
    }

    private boolean shouldShowMainActivity(Intent intent) {
        return mInBackground || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    /**
     * Immutable settings for one progress dialog: whether the bar spins, the status text id,
     * whether the description is visible, and the description text id or INVALID_RES_ID.
     */
    private static class ProgressDialogInfo {
        private final boolean mIsIndeterminate;
        private final int mStatusTextResId;
        private final boolean mDescriptionVisibility;
        private final int mDescriptionTextResId;

        ProgressDialogInfo(boolean isIndeterminate, int statusResId, boolean descriptionVisibility, int descriptionResId) {
            mIsIndeterminate = isIndeterminate;
            mStatusTextResId = statusResId;
            mDescriptionVisibility = descriptionVisibility;
            mDescriptionTextResId = descriptionResId;
        }

        boolean isIndeterminate() {
            return mIsIndeterminate;
        }

        int getStatusTextResId() {
            return mStatusTextResId;
        }

        boolean isDescriptionVisible() {
            return mDescriptionVisibility;
        }

        int getDescriptionTextResId() {
            return mDescriptionTextResId;
        }
    }
}
