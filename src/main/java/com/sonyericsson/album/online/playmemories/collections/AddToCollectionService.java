/*
 * An IntentService that uploads items to a new or existing collection, handling one intent at a
 * time on its worker thread. onHandleIntent builds the notification data and a create or add
 * operation with this service as its listener, keeps the intent as mRetryIntent, and runs
 * compose() blocking. As the operation reports back, the callbacks rewrite mRetryIntent: each
 * successful upload moves its uri from the upload list to the online-id list, and a created
 * collection turns the request into an add to that id. A retry therefore resends only the work
 * that remains. Notification work runs on a single-thread executor in submission order, and the
 * final outcome is posted through a main-thread handler.
 */
package com.sonyericsson.album.online.playmemories.collections;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.decoder.BitmapOptionsManager;
import com.sonyericsson.album.online.notification.ShareImageData;
import com.sonyericsson.album.online.notification.ShareNotification;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.AddToCollectionOperation;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.AddToCollectionOperationListener;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.CreateCollectionOperation;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.CreateCollectionOperationListener;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.Operation;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.tracker.AlbumGaHelper;
import com.sonyericsson.album.tracker.Usage;
import com.sonyericsson.album.util.IntentHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * IntentService handling the uploads to a new/existing collection.
 */
public class AddToCollectionService extends IntentService implements AddToCollectionOperationListener, CreateCollectionOperationListener {

    /**
     * This is the same object as the handled intent, so edits made here reach the PendingIntent
     * that the failure notification later builds from it.
     */
    private Intent mRetryIntent;
    /**
     * The maximum of the progress bar; 1920 applies only until onCreate replaces it with the
     * screen's longer side.
     */
    private int mProgressResolution = 1920;
    private Handler mMainHandler;
    /**
     * A single thread applies notification updates in the order they are submitted.
     */
    private final ExecutorService mNotificationExecutor = Executors.newSingleThreadExecutor();

    /**
     * Constructor needed by system.
     */
    public AddToCollectionService() {
        super("AddToCollectionService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, so it is bound to the main thread's looper.
        mMainHandler = new Handler();
        // The failure notification's retry can start this service in a fresh process: the
        // uploads' media store queries need the media store columns probed first, and the
        // notification thumbnails the screen's image sizes.
        SomcMediaStoreWrapper.init(getApplicationContext());
        BitmapOptionsManager.init(getApplicationContext());
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Using the longer side makes the value the same in either orientation, e.g. 2340 for a
        // 1080x2340 screen.
        mProgressResolution = Math.max(dm.heightPixels, dm.widthPixels);
    }

    @Override
    public void onUploadProgress(Uri uri, String onlineId, int totalSentItems,
            int totalItems, long sentItemSize, long totalItemSize,
            ShareImageData shareImageData,
            ShareNotification shareNotifcation, boolean uploadOK) {
        // Only successful uploads move their uri, so failed ones stay queued for a retry. With
        // uploads [u1, u2] and ids [x], u1 succeeding as y leaves [u2] and [x, y]. Both lists must
        // be present in the intent.
        if (uploadOK) {
            ArrayList<Uri> filesToUpload = mRetryIntent.getParcelableArrayListExtra(
                    AddToCollectionConstants.EXTRA_CONTENT_URIS_TO_UPLOAD);
            ArrayList<String> remoteUris = mRetryIntent.getStringArrayListExtra(
                    AddToCollectionConstants.EXTRA_ONLINE_IDS_TO_ADD);
            filesToUpload.remove(uri);
            remoteUris.add(onlineId);
            mRetryIntent.putParcelableArrayListExtra(AddToCollectionConstants.EXTRA_CONTENT_URIS_TO_UPLOAD,
                    filesToUpload);
            mRetryIntent.putStringArrayListExtra(AddToCollectionConstants.EXTRA_ONLINE_IDS_TO_ADD, remoteUris);
        }
        // The progress notification is updated for every report, successful or not.
        showUploadProgressNotification(totalSentItems, totalItems, sentItemSize, totalItemSize, shareImageData,
                shareNotifcation, uri);

    }

    @Override
    public void onCollectionCreated(String collectionId) {
        // After creation, a retry must add to this collection rather than create a second one.
        mRetryIntent.putExtra(AddToCollectionConstants.EXTRA_COLLECTION_ID, collectionId);
        mRetryIntent.putExtra(AddToCollectionConstants.EXTRA_CREATE_NEW_COLLECTION, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tasks already queued still run after shutdown; no new ones are accepted.
        mNotificationExecutor.shutdown();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Any other action is only logged.
        if (AddToCollectionConstants.ACTION_ADD_TO_COLLECTION.equals(action)) {
            List<Uri> filesToUpload = intent.getParcelableArrayListExtra(
                    AddToCollectionConstants.EXTRA_CONTENT_URIS_TO_UPLOAD);
            List<String> remoteUris = intent.getStringArrayListExtra(
                    AddToCollectionConstants.EXTRA_ONLINE_IDS_TO_ADD);
            String collectionId = intent.getStringExtra(AddToCollectionConstants.EXTRA_COLLECTION_ID);
            String collectionName = intent.getStringExtra(AddToCollectionConstants.EXTRA_COLLECTION_NAME);
            String collectionDescription = intent.getStringExtra(
                    AddToCollectionConstants.EXTRA_COLLECTION_DESCRIPTION);
            boolean createNewCollection = intent.getBooleanExtra(
                    AddToCollectionConstants.EXTRA_CREATE_NEW_COLLECTION, false);

            // The uris are joined with commas; showUploadProgressNotification later reads the
            // entries by index through getUris.
            String uriString = TextUtils.join(",", filesToUpload);
            final ShareImageData shareImageData = new ShareImageData(this,
                    ShareNotification.getNewInstanceId(), null, null, null, null,
                    collectionId, null, uriString.toString(), null, null);
            final ShareNotification shareNotification = new ShareNotification(this);
            // The file sizes are loaded before the operation starts because the progress fraction
            // divides by their total.
            shareImageData.setupFileSizes(this);
            final Operation operation;
            if (createNewCollection) {
                operation = new CreateCollectionOperation(getApplicationContext(), collectionName, collectionDescription,
                        remoteUris, filesToUpload, this, this, shareImageData, shareNotification);
            } else {
                operation = new AddToCollectionOperation(getApplicationContext(), collectionId,
                        remoteUris, filesToUpload, this, shareImageData, shareNotification);
            }
            // Set before compose so that callbacks during the operation edit this intent.
            mRetryIntent = intent;
            // A retry may come with an empty upload list when only additions remain. The first
            // item's uri supplies the notification image.
            if (!filesToUpload.isEmpty()) {
                showUploadStartedNotification(filesToUpload.get(0), filesToUpload.size(),
                        shareImageData, shareNotification);
            }
            // Blocks the worker thread; the next queued intent waits until this one finishes.
            final Result result = operation.compose();
            final Intent retryIntent = intent;
            // The outcome goes through the main thread and is then queued on the notification
            // executor, behind the progress updates queued during compose.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (result.isOk()) {
                        showSuccessNotification(shareImageData, shareNotification);
                        // Records the count from the result as manual-upload usage.
                        AlbumGaHelper.trackEvent(Usage.MANUAL_UPLOAD,
                                "com.sonyericsson.album.online.playmemories.provider.playmemoriesprovider",
                                result.getCount());
                    } else {
                        showFailureNotification(shareImageData, shareNotification, retryIntent);
                    }
                }
            });
        } else {
            Logger.e("Service was started with unknown action:" + intent.getAction());
        }
    }

    /**
     * The title is plural when more than one item is uploaded, and the progress text is formatted
     * with 1 and the total count.
     */
    private void showUploadStartedNotification(final Uri uri, final int itemsToUpload, final ShareImageData shareImageData,
            final ShareNotification shareNotification) {
        mNotificationExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String title;
                if (itemsToUpload > 1) {
                    title = getResources().getString(
                            R.string.upload_progress_notification_title_many_items);
                } else {
                    title = getResources().getString(
                            R.string.upload_progress_notification_title_item);
                }
                shareImageData.setNotificationImage(uri.toString());
                shareImageData.setNotificationTitle(title);
                shareImageData.setProgress(shareImageData.getContext().getResources()
                        .getString(R.string.upload_progress_notification_progress, 1, itemsToUpload));
                shareNotification.showUploadStartedNotification(shareImageData, itemsToUpload);
            }
        });
    }

    private void showUploadProgressNotification(final int totalSentItems, final int totalItems,
            final long sentItemSize, final long totalItemSize, final ShareImageData shareImageData,
            final ShareNotification shareNotification, final Uri currentUri) {
        mNotificationExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Bytes done are the file sizes of the first totalSentItems uris plus the bytes
                // sent of the current item, scaled to the resolution. With a 10 MB total, 4 MB
                // already sent, 1 MB of the current item and a resolution of 2000, progress is 0.5
                // × 2000 = 1000.
                long[] itemIds = new long[totalSentItems];
                String[] ids = shareImageData.getUris();
                long size = 0;
                for (int i = 0; i < itemIds.length; i++) {
                    itemIds[i] = ContentUris.parseId(Uri.parse(ids[i]));
                }
                for (long id : itemIds) {
                    size += shareImageData.getFileSizeForId(id);
                }
                size += sentItemSize;
                int progress = (int) ((double) size / shareImageData.getTotalFileSize()
                        * mProgressResolution);
                int maxProgress = mProgressResolution;
                // When the upload moves to another item, the image switches to it and the cached
                // bitmap is cleared so that it is loaded again.
                if (!shareImageData.getNotificationImage().equals(currentUri.toString())) {
                    shareImageData.setNotificationImage(currentUri.toString());
                    shareImageData.setNotificationBitmap(null);
                }
                // The counter shows the item in progress, so it is totalSentItems + 1.
                shareImageData.setProgress(getResources()
                        .getString(R.string.upload_progress_notification_progress,
                                totalSentItems + 1, totalItems));
                shareNotification.showProgressNotification(shareImageData, progress, maxProgress);
            }
        });
    }

    private void showFailureNotification(final ShareImageData shareImageData,
            final ShareNotification shareNotification, final Intent retryIntent) {
        mNotificationExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The PendingIntent is keyed by the notification's instance id, and
                // FLAG_UPDATE_CURRENT stores the retry intent's current extras, including the
                // edits made during upload.
                PendingIntent p = PendingIntent.getService(AddToCollectionService.this, shareImageData.getInstanceId(),
                        retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                shareImageData.setNotificationTitle(
                        getResources().getString(R.string.upload_failed_notification_title));
                shareImageData.setNotificationMessage(
                        getResources().getString(R.string.upload_failed_notification_title));
                shareNotification.showFailureNotification(shareImageData, p);
            }
        });
    }

    private void showSuccessNotification(final ShareImageData shareImageData,
            final ShareNotification shareNotification) {
        mNotificationExecutor.execute(new Runnable() {
            @Override
            public void run() {
                shareImageData.setNotificationTitle(getResources().getString(
                        R.string.upload_succeeded_notification_title));
                // Tapping opens the item last shown in the notification. A retry that only added
                // items has none, and shows no success notification.
                String image = shareImageData.getNotificationImage();
                shareNotification.showSuccessNotification(shareImageData,
                        image == null ? null : IntentHelper.createViewIntent(Uri.parse(image)));
            }
        });
    }
}
