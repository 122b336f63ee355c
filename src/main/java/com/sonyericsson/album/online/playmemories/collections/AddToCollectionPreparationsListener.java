package com.sonyericsson.album.online.playmemories.collections;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Listener for the add to collection preparations.
 */
public interface AddToCollectionPreparationsListener {

    /**
     * Called when time consuming preparations start.
     */
    void onPreparationsStarted();

    /**
     * Called when the preparations are done.
     *
     * @param totalMediaSize Size of the items that must be uploaded.
     * @param remainingSpace Remaining online quota.
     * @param commonCollectionId Collection shared by all items, or null.
     * @param filesToUpload Content uris of items to upload.
     * @param remoteUris Online ids of items already online.
     */
    void onPreparationsFinished(long totalMediaSize, long remainingSpace, String commonCollectionId,
            ArrayList<Uri> filesToUpload, ArrayList<String> remoteUris);

    /**
     * Called when the remaining quota couldn't be fetched.
     */
    void onPreparationsFailed();

}
