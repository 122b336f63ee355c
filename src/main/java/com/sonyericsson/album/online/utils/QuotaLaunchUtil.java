/*
 * Checks the user's online storage quota before uploading selected album items, then opens the
 * upload screen. upload hands a QueryQuota task a listener that keeps the activity, action mode
 * and selection until the quota answer arrives. The listener shows a progress dialog while the
 * quota is fetched. On success it adds up the non-video items and compares their size with the
 * remaining quota. It then either launches the upload through startUploadActivity or shows a quota
 * alert; on failure it shows a no-connection toast.
 */
package com.sonyericsson.album.online.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.dialogs.DialogHelper;
import com.sonyericsson.album.dialogs.ProgressDialogFragment;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.online.provider.QueryQuota;
import com.sonyericsson.album.online.provider.QuotaListener;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.MediaType;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class that provide launching the Upload activity.
 */
public class QuotaLaunchUtil {

    /**
     * Divisor that turns the summed file sizes, counted in bytes, into megabytes.
     */
    private static final int ONE_MEGABYTE_IN_BYTES = 1024 * 1024;

    /**
     * Divisor applied to the reported remaining quota so that it can be compared in the same
     * megabyte scale.
     */
    private static final int ONE_MEGABYTE_IN_KILO_BYTES = 1024;

    private QuotaLaunchUtil() {
    }

    /**
     * Upload media items that were selected.
     * This will check if user quota is not exceeded and than proceed with the uploading.
     *
     * @param activity a context.
     * @param actionMode the current action mode or null.
     * @param selectedList List of items that need to be uploaded.
     */
    public static void upload(Activity activity, ActionMode actionMode,
            List<AlbumItem> selectedList) {

        // Nothing is measured here; all size checks and the launch happen later in the listener
        // callbacks.
        QueryQuota.launchQuotaTask(activity,
                new QuotaListenerImp(activity, actionMode, selectedList));

    }

    /**
     * Start activity to upload photos.
     * Uploads of non-local files are started for a result through the album fragment.
     *
     * @param activity activity to launch the intent.
     * @param uriList List of file Uris to upload.
     * @param isUploadingLocalFiles True if uploading local files.
     * @param albumId Id of the album to add files to.
     */
    private static void startUploadActivity(Activity activity,
            ArrayList<Uri> uriList, boolean isUploadingLocalFiles, String albumId) {
        Intent uploadIntent = null;
        if (uriList.size() == 1) {
            uploadIntent = IntentHelper.createUploadSingle(activity, isUploadingLocalFiles,
                    uriList.get(0), "image/*", albumId);
        } else {
            uploadIntent = IntentHelper.createUploadMultipleIntent(activity,
                    isUploadingLocalFiles, uriList, "image/*", albumId);
        }
        // Local files start the upload directly. Other files are started for a result, request
        // code 1003, from the fragment tagged "album", so that fragment's onActivityResult
        // receives the result.
        if (isUploadingLocalFiles) {
            activity.startActivity(uploadIntent);
        } else {
            Fragment albumFragment = activity.getFragmentManager().findFragmentByTag(
                    "album");
            // If no fragment with that tag exists, nothing is launched and no message is shown.
            if (albumFragment != null) {
                albumFragment.startActivityForResult(uploadIntent,
                        1003);
            }
        }
    }

    private static class QuotaListenerImp implements QuotaListener {

        private final Activity mActivity;

        private final ActionMode mActionMode;

        private final List<AlbumItem> mSelectedList;

        /**
         * Created in onGetQuotaStarted; stays null if that callback never ran, hence the null
         * checks before dismissing.
         */
        private ProgressDialogFragment mProgressDialogFragment;

        QuotaListenerImp(Activity activity, ActionMode actionMode, List<AlbumItem> selectedList) {
            mActivity = activity;
            mActionMode = actionMode;
            mSelectedList = selectedList;
        }

        @Override
        public void onGetQuotaStarted() {
            mProgressDialogFragment = ProgressDialogFragment.newInstance(
                    R.string.album_online_button_loading_txt, null, false);
            mProgressDialogFragment.show(mActivity.getFragmentManager(), "progress_dialog");
        }

        @Override
        public void onGetQuotaFinished(long remaining) {

            // When the activity is finishing, the whole result is ignored, including dismissing
            // the progress dialog.
            if (!mActivity.isFinishing()) {

                if (mProgressDialogFragment != null) {
                    mProgressDialogFragment.dismiss();
                }
                long selectedSize = 0;
                int totalImages = mSelectedList.size();
                ArrayList<Uri> filesToUpload = new ArrayList<Uri>();
                AlbumItem firstUploadItem = null;

                for (AlbumItem item : mSelectedList) {
                    MediaType mediaType = item.getMediaType();
                    // Videos are left out of both the size total and the upload list. The first
                    // non-video item decides whether the upload is local and which online album it
                    // targets.
                    if (!mediaType.equals(MediaType.VIDEO)) {
                        selectedSize += item.getFileSize();
                        if (firstUploadItem == null) {
                            firstUploadItem = item;
                        }
                        filesToUpload.add(item.isLocal() ? item.getContentUri() : Uri.parse(item
                                .getHighResUri()));
                    }
                }
                double maxSize = (double)selectedSize / ONE_MEGABYTE_IN_BYTES;
                double remainingStorageSpace = (double)remaining / ONE_MEGABYTE_IN_KILO_BYTES;

                // Strictly less than, so a selection exactly equal to the remaining quota shows
                // the alert. For example, 5,242,880 bytes gives 5.0, and a remaining value of
                // 10240 gives 10.0, so 5.0 < 10.0 proceeds to upload.
                if (maxSize < remainingStorageSpace) {
                    if (mActionMode != null) {
                        mActionMode.finish();
                    }
                    int selectableImages = filesToUpload.size();
                    // A count mismatch can only come from skipped videos, so the user is told they
                    // were not included.
                    if (totalImages != selectableImages) {
                        Toast.makeText(mActivity,
                                R.string.album_toast_videos_not_included_txt,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    // If every selected item was a video, the action mode is still finished but no
                    // upload is started.
                    if (selectableImages > 0) {
                        //need to be checked if all items have the same isLocal value
                        AlbumItem firstItem = firstUploadItem;
                        String albumOnlineId = null;
                        if (firstItem.hasOnlineMetadata()) {
                            albumOnlineId = firstItem.getOnlineMetadata()
                                    .getAlbumOnlineId();
                        }
                        startUploadActivity(mActivity, filesToUpload, firstItem.isLocal(),
                                albumOnlineId);
                    }
                } else {
                    DialogHelper.showQuotaAlertDialog(mActivity, maxSize,
                            remainingStorageSpace, mActionMode != null);
                }
            }

        }

        @Override
        public void onGetQuotaFailed() {
            if (mProgressDialogFragment != null) {
                mProgressDialogFragment.dismiss();
            }
            Toast.makeText(mActivity,
                    R.string.album_online_no_connection_playmemories_toast_txt, Toast.LENGTH_LONG)
                    .show();
        }
    }

}
