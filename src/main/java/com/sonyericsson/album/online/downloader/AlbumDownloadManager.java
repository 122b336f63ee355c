/*
 * Drives the flow as a chain of callbacks: start or onNetworkConnected leads into checkContent,
 * whose background size count continues into a storage check, then into onStorageState and a
 * dialog whose buttons end the activity. Two flags guard this chain. mChecking lets the count run
 * at most once per manager. mDestroyed is set by onDestroy and makes the size result and the
 * storage result return without touching the activity. The owning activity must call onDestroy
 * when it goes away, so that a pending size task is cancelled.
 */
package com.sonyericsson.album.online.downloader;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.format.Formatter;

import com.sonyericsson.album.R;
import com.sonyericsson.album.util.AsyncTaskWrapper;

import java.io.File;

/**
 * Runs the steps of the downloader screen before a download of all online content starts: it asks
 * for a network connection, counts the content and its size, checks where it fits, asks the user
 * to confirm and then hands the download to {@link AlbumDownloader}. The activity ends with
 * RESULT_OK once the download is started, otherwise with RESULT_CANCELED.
 */
public class AlbumDownloadManager {

    /**
     * Lets onNetworkConnected find the network dialog in order to remove it.
     */
    private static final String NETWORK_DIALOG_TAG = "network_request_dialog";

    /**
     * Shared by the confirmation and message dialogs; each run shows exactly one of them.
     */
    private static final String DOWNLOAD_DIALOG_TAG = "download_dialog";

    private final Activity mActivity;

    private final Context mAppContext;

    /**
     * Set only while the count runs, so that onDestroy can cancel it; cleared when it finishes or
     * is cancelled.
     */
    private AsyncTaskWrapper<Void, Void, DownloadSizeCalculator.DownloadSizeInfo> mSizeTask;

    private boolean mDestroyed;

    /**
     * Set by the first checkContent and never reset, so repeated network callbacks cannot start a
     * second count.
     */
    private boolean mChecking;

    /**
     * @param activity the downloader activity
     */
    public AlbumDownloadManager(Activity activity) {
        mActivity = activity;
        mAppContext = activity.getApplicationContext();
    }

    /**
     * Starts the steps: without a network the network dialog is shown first and the steps go on
     * from {@link #onNetworkConnected()}.
     */
    public void start() {
        // When show returns false, no dialog was shown and the count starts at once.
        if (!NetworkRequestNotificationDialog.show(mActivity, NETWORK_DIALOG_TAG)) {
            checkContent();
        }
    }

    /**
     * The network came up while the network dialog was shown: the dialog goes and the steps go on.
     */
    public void onNetworkConnected() {
        Fragment dialog = mActivity.getFragmentManager().findFragmentByTag(NETWORK_DIALOG_TAG);
        if (dialog != null) {
            // The removal can come after the activity saved its state, where a plain commit would
            // throw.
            mActivity.getFragmentManager().beginTransaction().remove(dialog)
                    .commitAllowingStateLoss();
        }
        // Runs even when no dialog was found; mChecking stops a second count.
        checkContent();
    }

    /**
     * The activity is gone: pending steps are dropped.
     */
    public void onDestroy() {
        mDestroyed = true;
        if (mSizeTask != null) {
            // If onPostExecute still runs afterwards, the mDestroyed check there drops the result.
            mSizeTask.cancel(true);
            mSizeTask = null;
        }
    }

    private void checkContent() {
        if (mChecking || mDestroyed) {
            return;
        }
        mChecking = true;
        mSizeTask = new AsyncTaskWrapper<Void, Void, DownloadSizeCalculator.DownloadSizeInfo>() {
            @Override
            protected DownloadSizeCalculator.DownloadSizeInfo doInBackground(Void... params) {
                return new PmoDownloadSizeCalculator(mAppContext).calculate();
            }

            @Override
            protected void onPostExecute(final DownloadSizeCalculator.DownloadSizeInfo info) {
                // Cleared first so that onDestroy no longer tries to cancel a finished task.
                mSizeTask = null;
                if (mDestroyed) {
                    return;
                }
                // With nothing to download, the message dialog ends the activity with
                // RESULT_CANCELED.
                if (info.getCount() == 0) {
                    showMessage(mActivity.getString(
                            R.string.album_dialog_body_no_content_to_download_txt));
                    return;
                }
                new StorageStateChecker().checkStorageFreeSpaceForDownload(mAppContext, info,
                        new StorageStateChecker.DownloadableStorageCheckListener() {
                            @Override
                            public void onStorageChecked(StorageStateChecker.StorageState state) {
                                onStorageState(state, info);
                            }
                        });
            }
        };
        // The thread pool executor lets the count run alongside other AsyncTasks instead of
        // waiting behind them on the serial default.
        mSizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onStorageState(StorageStateChecker.StorageState state,
            DownloadSizeCalculator.DownloadSizeInfo info) {
        // The storage check can report after the activity is gone.
        if (mDestroyed) {
            return;
        }
        final File destination;
        // Internal storage uses the internal download directory and the SD card uses the transfer
        // directory. Any other state means neither has room, so a storage-full message ends the
        // flow. destination is final so that the OK listener can capture it.
        switch (state) {
            case DOWNLOADABLE_IN_INTERNAL_STORAGE:
                destination = DownloaderStorageUtil.getInternalDownloadDirectory(mAppContext);
                break;
            case DOWNLOADABLE_IN_SD_CARD:
                destination = DownloaderStorageUtil.getSdCardTransferDirectory(mAppContext);
                break;
            default:
                showMessage(mActivity.getString(R.string.album_dialog_body_storage_full_txt));
                return;
        }
        // The plural form is chosen by the item count and filled with the count and the total size
        // as formatted by Formatter.formatFileSize.
        String message = mActivity.getResources().getQuantityString(
                R.plurals.album_dialog_body_download_confirm_txt, info.getCount(),
                info.getCount(), Formatter.formatFileSize(mAppContext, info.getTotalSize()));
        DownloadFragmentDialog dialog = new DownloadFragmentDialog.Builder()
                .setTitle(mActivity.getString(R.string.album_dialog_title_pmo_content_download_txt))
                .setMessage(message)
                .setPositiveButton(mActivity.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                startDownload(destination);
                            }
                        })
                .setNegativeButton(mActivity.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                finish(Activity.RESULT_CANCELED);
                            }
                        })
                .setCancelListener(new DownloadFragmentDialog.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        finish(Activity.RESULT_CANCELED);
                    }
                })
                .build();
        dialog.show(mActivity.getFragmentManager(), DOWNLOAD_DIALOG_TAG);
    }

    private void startDownload(File destination) {
        // The download starts before the activity finishes with RESULT_OK.
        AlbumDownloader.getInstance().startDownloadAllPmoContents(mAppContext,
                destination.getAbsolutePath());
        finish(Activity.RESULT_OK);
    }

    private void showMessage(String message) {
        DownloadFragmentDialog dialog = new DownloadFragmentDialog.Builder()
                .setTitle(mActivity.getString(R.string.album_dialog_title_pmo_content_download_txt))
                .setMessage(message)
                .setPositiveButton(mActivity.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // In a message dialog, both OK and cancel end the activity with
                                // RESULT_CANCELED.
                                finish(Activity.RESULT_CANCELED);
                            }
                        })
                .setCancelListener(new DownloadFragmentDialog.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        finish(Activity.RESULT_CANCELED);
                    }
                })
                .build();
        dialog.show(mActivity.getFragmentManager(), DOWNLOAD_DIALOG_TAG);
    }

    private void finish(int resultCode) {
        // The result is set before finish so that the caller receives it.
        mActivity.setResult(resultCode);
        mActivity.finish();
    }
}
