/*
 * Starts adding selected album items to an online collection in two stages. addToCollection hands
 * the items to AddToCollectionPreparations together with a private listener. That listener shows a
 * loading dialog, checks the size to upload against the remaining quota, and then either shows a
 * quota alert or starts the collection picker with the caller's request code. onActivityResult
 * reads the picker's extras. If any content uris still need uploading, it hands the request to
 * AddToCollectionService; otherwise it runs a create or add operation on a background executor and
 * reports the outcome in a toast on the UI thread.
 */
package com.sonyericsson.album.online.playmemories.collections;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.dialogs.DialogHelper;
import com.sonyericsson.album.dialogs.ProgressDialogFragment;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.online.playmemories.PlayMemoriesUtils;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.AddToCollectionOperation;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.CreateCollectionOperation;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.Operation;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.InternalServiceLauncher;
import com.sonyericsson.album.util.MultiThreadedExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Common add to collection methods in one place.
 */
public final class AddToCollectionHelper {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private AddToCollectionHelper() {
    }

    /**
     * Adds items represented by the list to a existing or new collection.
     *
     * @param activity The activity context.
     * @param callBack Callback when add to collection is ready.
     * @param selectedItems List containing items to add to the collection.
     * @param requestCode A request code to be handled in the parent activity.
     */
    public static void addToCollection(Activity activity, Runnable callBack,
            List<AlbumItem> selectedItems, int requestCode) {
        // The listener keeps the activity, callback and request code so that the picker can be
        // started with requestCode when the preparations report back on the UI thread.
        AddToCollectionPreparationListenerImp listener = new AddToCollectionPreparationListenerImp(activity, callBack,
                requestCode);
        // Returns at once; the preparations run on MultiThreadedExecutor and report only through
        // the listener.
        AddToCollectionPreparations.prepareAddToCollection(activity, listener, selectedItems);
    }

    /**
     * Handles data returned from the CollectionPickerActivity.
     *
     * @param activity The activity context.
     * @param data The data returned from the CollectionPickerActivity.
     */
    public static void onActivityResult(final Activity activity, Intent data) {
        // The result must carry the content-uri list, because uris.size() is called on it without
        // a null check.
        final ArrayList<Uri> uris = data.getParcelableArrayListExtra(
                AddToCollectionConstants.EXTRA_CONTENT_URIS_TO_UPLOAD);
        final ArrayList<String> ids = data.getStringArrayListExtra(
                AddToCollectionConstants.EXTRA_ONLINE_IDS_TO_ADD);
        final String collectionId = data.getStringExtra(
                AddToCollectionConstants.EXTRA_COLLECTION_ID);
        final String collectionName = data.getStringExtra(
                AddToCollectionConstants.EXTRA_COLLECTION_NAME);
        final String collectionDescription = data.getStringExtra(
                AddToCollectionConstants.EXTRA_COLLECTION_DESCRIPTION);
        final boolean createNewCollection = data.getBooleanExtra(
                AddToCollectionConstants.EXTRA_CREATE_NEW_COLLECTION, false);
        // A request with anything to upload goes, extras unchanged, to the service, which shows
        // notifications and offers a retry; only requests that merely add online ids are handled
        // here.
        if (uris.size() > 0) {
            Intent intent = new Intent(AddToCollectionConstants.ACTION_ADD_TO_COLLECTION);
            intent.putExtras(data.getExtras());
            InternalServiceLauncher.startService(activity, intent, AddToCollectionService.class);
            Toast.makeText(activity, R.string.uploading_toast_text, Toast.LENGTH_LONG).show();
        } else {
            // Listener, share data and notification arguments are null here, so this path reports
            // only through the final toast.
            final Operation operation;
            if (createNewCollection) {
                operation = new CreateCollectionOperation(activity.getApplicationContext(),
                        collectionName, collectionDescription, ids, uris, null, null, null, null);
            } else {
                operation = new AddToCollectionOperation(activity.getApplicationContext(), collectionId, ids, uris,
                        null, null, null);
            }
            // compose() talks to the server and must stay off the UI thread; the captured activity
            // is checked for isFinishing before the toast is posted.
            MultiThreadedExecutor.INSTANCE.execute(new Runnable() {
                @Override
                public void run() {
                    Result result = operation.compose();
                    // Only an existing collection, and only after success, gets its local modified
                    // date set to now.
                    if (!createNewCollection && result.isOk()) {
                        PlayMemoriesUtils.setCollectionDateModified(activity.getContentResolver(), collectionId,
                                new Date().getTime());
                    }
                    showUploadFinishedToast(activity, result, collectionName);
                }
            });
        }
    }

    /**
     * The isFinishing check runs on the calling background thread before posting. The message
     * starts as the failure text; on success a count of 1 picks the singular wording, and any
     * other count, e.g. 3, is formatted into the plural text together with the collection name.
     */
    private static void showUploadFinishedToast(final Activity activity, final Result result, final String collectionName) {
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = activity.getString(
                            R.string.album_toast_playmemories_add_to_album_failed_txt);
                    if (result.isOk()) {
                        if (result.getCount() == 1) {
                            message = activity.getString(
                                    R.string.album_toast_single_item_added_to_album_txt, collectionName);
                        } else {
                            message = activity.getString(
                                    R.string.album_toast_items_added_to_album_txt, result.getCount(), collectionName);
                        }
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Gets exactly one finished or failed call per preparation and then clears the activity and
     * callback so they are not held after that.
     */
    private static class AddToCollectionPreparationListenerImp implements AddToCollectionPreparationsListener {

        private Activity mActivity;
        private Runnable mRunnable;
        /**
         * Stays null unless onPreparationsStarted ran, which happens only when a quota re-sync was
         * needed, so dismissals check for null first.
         */
        private ProgressDialogFragment mProgressDialogFragment;
        private final int mRequestCode;

        AddToCollectionPreparationListenerImp(Activity activity,
                Runnable runnable, int requestCode) {
            this.mActivity = activity;
            this.mRunnable = runnable;
            this.mRequestCode = requestCode;
        }

        @Override
        public void onPreparationsStarted() {
            mProgressDialogFragment = ProgressDialogFragment
                    .newInstance(R.string.album_online_button_loading_txt, null, false, false, 0);

            // Called on the UI thread because the preparations post onPreparationsStarted through
            // runOnUiThread.
            mProgressDialogFragment.show(mActivity.getFragmentManager(), "progress_dialog");
        }

        @Override
        public void onPreparationsFinished(long totalMediaSize, long remainingSpace,
                String commonCollectionId, ArrayList<Uri> filesToUpload, ArrayList<String> remoteUris) {
            // When the activity is finishing nothing is shown, but the references below are still
            // cleared.
            if (!mActivity.isFinishing()) {
                if (mProgressDialogFragment != null) {
                    mProgressDialogFragment.dismiss();
                }
                // Equal values pass: 50 MB to upload with 50 MB left proceeds. The caller only
                // calls this with a quota of zero or more.
                boolean uploadOK = totalMediaSize <= remainingSpace;
                if (uploadOK) {
                    // The callback runs only when the quota check passes, and before the picker
                    // starts.
                    if (mRunnable != null) {
                        mRunnable.run();
                    }
                    // The picker opens only when at least one item is to be uploaded or added; an
                    // empty selection just runs the callback.
                    if (filesToUpload.size() > 0 || remoteUris.size() > 0) {
                        mActivity.startActivityForResult(
                                IntentHelper.createCollectionPickerIntent(mActivity, filesToUpload, remoteUris, commonCollectionId),
                                mRequestCode);
                    }
                } else {
                    // Converts bytes to MiB as doubles, e.g. 5,242,880 becomes 5.0; the last
                    // argument tells the dialog whether a callback was supplied.
                    DialogHelper.showQuotaAlertDialog(mActivity, totalMediaSize / (1024d * 1024d),
                            remainingSpace / (1024d * 1024d),
                            mRunnable != null);
                }
            }

            mActivity = null;
            mRunnable = null;
        }

        @Override
        public void onPreparationsFailed() {
            // Reached when the quota read back as negative. The toast is shown without an
            // isFinishing check.
            if (mProgressDialogFragment != null) {
                mProgressDialogFragment.dismiss();
            }
            Toast.makeText(mActivity, R.string.album_online_no_connection_playmemories_toast_txt,
                    Toast.LENGTH_LONG).show();
            mActivity = null;
            mRunnable = null;
        }

    }
}
