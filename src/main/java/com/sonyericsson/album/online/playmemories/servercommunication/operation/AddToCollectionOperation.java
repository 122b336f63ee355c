package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.notification.ShareImageData;
import com.sonyericsson.album.online.notification.ShareNotification;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.CollectionItemPersister;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.ResponseProgressListener;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.PostItemsToCollectionReader;
import com.sonyericsson.album.provider.Result;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds items to a collection. The added items should contain a valid PlayMemory Online id.
 */
public class AddToCollectionOperation extends Operation {

    private final AddToCollectionOperationListener mListener;
    private boolean mIsCancelled;
    private final Collection mCollection;
    /**
     * These lists stay null when the constructor gets null. addItems and uploadLocalItems treat
     * null as nothing to do.
     */
    private List<String> mOnlineIds;
    private List<Uri> mContentUris;
    private final ShareImageData mShareImageData;
    private final ShareNotification mShareNotification;

    /**
     * Creates an {@link AddToCollectionOperation}.
     * @param context Application context.
     * @param onlineCollectionId Online id of the collection to add items to.
     * @param onlineIds Online ids of the items to be added.
     * @param localItems Items on the device to attempt to upload to online and then
     *            add.
     * @param listener Listener to be invoked when the upload of an items has completed.
     * @param shareImageData data to be notified to the user.
     * @param shareNotification notification to update the user about the status.
     */
    public AddToCollectionOperation(Context context, String onlineCollectionId,
            List<String> onlineIds, List<Uri> localItems, AddToCollectionOperationListener listener,
            ShareImageData shareImageData, ShareNotification shareNotification) {
        super(context);
        mCollection = new Collection().setOnlineId(onlineCollectionId);
        if (onlineIds != null) {
            // The lists are copied, so later changes to the caller's lists do not affect this
            // operation.
            mOnlineIds = new ArrayList<String>(onlineIds);
        }
        if (localItems != null) {
            mContentUris = new ArrayList<Uri>(localItems);
        }
        mListener = listener;
        mShareImageData = shareImageData;
        mShareNotification = shareNotification;
    }

    /**
     * Creates an {@link AddToCollectionOperation}.
     * @param context Application context.
     * @param onlineCollectionId Online id of the collection to add items to.
     * @param localItems Items on the device to attempt to upload to online and then
     *            add.
     * @param listener Listener to be invoked when the upload of an items has completed.
     * @param shareImageData data to be notified to the user.
     * @param shareNotification notification to update the user about the status.
     */
    public AddToCollectionOperation(Context context, String onlineCollectionId,
            List<Uri> localItems, AddToCollectionOperationListener listener,
            ShareImageData shareImageData, ShareNotification shareNotification) {
        this(context, onlineCollectionId, null, localItems, listener, shareImageData,
                shareNotification);
    }

    @Override
    public Result compose() {
        // There are three steps: add the ids that are already online, upload the local items while
        // collecting their new ids, then add those new ids.
        Result result = addItems(mOnlineIds);
        List<String> onlineIds = new ArrayList<String>();
        // Only uploads that succeed add an id to this list, so failed items are never posted to
        // the collection.
        result.append(uploadLocalItems(onlineIds));

        // The count from the first add and the uploads is put back after the second add, so the
        // second add never changes the reported count.
        int previousCount = result.getCount();
        result.append(addItems(onlineIds));
        result.setCount(previousCount);

        return result;
    }

    @Override
    public boolean isCancelled() {
        return mIsCancelled;
    }

    @Override
    public void cancel() {
        // Cancelling only stops the upload loop before its next item. An upload already running
        // finishes, and both add steps still run.
        mIsCancelled = true;
    }

    /**
     * Add items to a collection.
     * @param onlineIds Online ids of the items to be added.
     * @return A result representing the outcome of this operation.
     */
    private Result addItems(List<String> onlineIds) {
        // Every nothing-to-do case returns this ok result with count 0: a null or empty list, or a
        // missing collection id. No request is sent in those cases.
        Result result = Result.newOk(0);
        if (onlineIds == null || onlineIds.isEmpty()) {
            return result;
        }

        if (mCollection.getOnlineId() == null) {
            return result;
        }

        PostItemsToCollectionTransaction t = new PostItemsToCollectionTransaction(mContext,
                mCollection.getOnlineId(), onlineIds);

        Response response;
        try {
            response = t.transact();
        } catch (RequestException e) {
            Logger.e("Failed to add items to collection: " + mCollection.getOnlineId(), e);
            return Result.newFailed();
        }

        // On 404 or any other status only a log entry is written, and the method returns the
        // initial ok result with count 0.
        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK:
                PostItemsToCollectionReader reader = new PostItemsToCollectionReader(mCollection);
                try {
                    CollectionItem parsedResponse = reader.read(response.getReader());
                    CollectionItemPersister persister = new CollectionItemPersister(
                            mContext.getContentResolver(), parsedResponse);
                    Result persisterResult = persister.insert();
                    result.append(persisterResult);
                } catch (IOException e) {
                    Logger.e("Got IOException adding items to collection", e);
                    // A parse failure replaces the whole result, so an earlier appended persister
                    // result is dropped.
                    result = Result.newFailed();
                }

                break;

            case HttpURLConnection.HTTP_NOT_FOUND:
                Logger.e(
                        "Could not find the collection: " + mCollection.getOnlineId() +
                        " on the server.");
                break;

            default:
                Logger.e("Unexpected status code: " +
                        response.getStatusCode());
        }

        return result;
    }

    /**
     * Upload items to the server.
     * @param onlineIds Online ids of successfully uploaded items are added to this list.
     * @return A result representing the outcome of the uploads.
     */
    private Result uploadLocalItems(List<String> onlineIds) {
        Result result = Result.newOk();

        if (mContentUris != null) {
            final int n = mContentUris.size();
            // The cancel flag is checked before each item. With 3 uris, indexes 0, 1 and 2 are
            // reported against a total of 3, unless a cancel stops the loop early.
            for (int i = 0; !mIsCancelled && i < n; i++) {

                final Uri contentUri = mContentUris.get(i);
                // These values are copied into finals so the anonymous listener below can capture
                // them.
                final int currentNumber = i;
                final int maxNumber = n;
                UploadItemOperation uploadItemOperation = new UploadItemOperation(mContext,
                        contentUri, false);

                // Set a progress listener
                uploadItemOperation.setProgressListener(new ResponseProgressListener() {

                    @Override
                    public void setProgress(long progress, long progressMax) {
                        if (mListener != null) {
                            // While an upload is running, the id is always null and finished is
                            // always false.
                            mListener.onUploadProgress(contentUri, null, currentNumber,
                                    maxNumber, progress, progressMax, mShareImageData,
                                    mShareNotification, false);
                        }
                    }
                });

                Result uploadItemResult = uploadItemOperation.compose();
                if (uploadItemResult.isOk()) {
                    String onlineId = uploadItemResult.getId();
                    onlineIds.add(onlineId);
                }
                // After each item a final report is sent with progress equal to max (the file
                // size), so the indicator fills. Finished carries the upload outcome. The
                // contentUri must end in a numeric id, and mShareImageData must be non-null
                // whenever a listener is set.
                if (mListener != null) {
                    long longId = ContentUris.parseId(contentUri);
                    long progressAndMax = mShareImageData.getFileSizeForId(longId);
                    mListener.onUploadProgress(contentUri, uploadItemResult.getId(), currentNumber,
                            n, progressAndMax, progressAndMax, mShareImageData, mShareNotification,
                            uploadItemResult.isOk());
                }
                result.append(uploadItemResult);
            }
        }

        // A late cancel marks the upload result cancelled even if every item had already been
        // processed.
        if (mIsCancelled) {
            result.cancel();
        }

        return result;
    }
}
