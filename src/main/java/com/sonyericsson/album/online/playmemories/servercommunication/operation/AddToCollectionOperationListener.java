package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.net.Uri;

import com.sonyericsson.album.online.notification.ShareImageData;
import com.sonyericsson.album.online.notification.ShareNotification;

/**
 * Listener for {@link AddToCollectionOperation}.
 */
public interface AddToCollectionOperationListener {

    /**
     * Called during the upload of items to update UI if necessary. For example, progress bar.
     * @param currentContentUri contentUri for the item being uploaded.
     * @param onlineId PlayMemoriesOnline ID for this item.
     * @param current 0 based index of the item in the list of items being uploaded.
     * @param total The total number of items to be uploaded.
     * @param progressData information about the progress.
     * @param maxData information about how much should be uploaded.
     * @param imageData that should be updated after an image is uploaded (or an error occurred).
     * @param shareNotification that should be updated to the user indicating the progress.
     * @param finished indicates that the image is upload succeeded or some error happened.
     */
    public void onUploadProgress(Uri currentContentUri, String onlineId, int current, int total,
            long progressData, long maxData, ShareImageData imageData,
            ShareNotification shareNotification, boolean finished);
}
