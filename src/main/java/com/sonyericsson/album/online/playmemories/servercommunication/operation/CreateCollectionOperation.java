package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.notification.ShareImageData;
import com.sonyericsson.album.online.notification.ShareNotification;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.CollectionItemPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.CollectionPersister;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.PostNewCollectionReader;
import com.sonyericsson.album.provider.Result;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Operation to create a collection on the server. An optional list of items to be added to the
 * collection can be supplied.
 */
public class CreateCollectionOperation extends Operation {

    private final String mName;
    private final String mDescription;
    private final AddToCollectionOperationListener mAddToCollectionOperationListener;
    private final CreateCollectionOperationListener mCreateCollectionOperationListener;
    private final List<String> mOnlineIds;
    private final List<Uri> mContentUris;
    private volatile AddToCollectionOperation mAddToCollectionOperation;
    private volatile boolean mCancelled;
    private final ShareImageData mShareImageData;
    private final ShareNotification mShareNotification;

    /**
     * Creates a new {@link CreateCollectionOperation}. The {@code AddToCollectionOperationListener}
     * will be called when items are being added to the created collection. The
     * {@code CreateCollectionOperationListener} will be called when the collection has been created.
     * @param context Application context.
     * @param name The name of the new collection.
     * @param description A description of the new collection.
     * @param onlineIds Online ids of the items to add to the created collection. Can be null or
     *            empty.
     * @param contentUris Content uris of the items to add to the created collection. Can be null or
     *            empty.
     * @param listener Listener to be invoked while adding items to the created collection.
     * @param createCollectionOperationListener Listener to be invoked when the collection has been
     *            created.
     * @param shareImageData data to be notified to the user.
     * @param shareNotification notification to update the user about the status.
     */
    public CreateCollectionOperation(Context context, String name, String description,
            List<String> onlineIds, List<Uri> contentUris,
            AddToCollectionOperationListener listener,
            CreateCollectionOperationListener createCollectionOperationListener,
            ShareImageData shareImageData, ShareNotification shareNotification) {
        super(context);
        mName = name;
        mDescription = description;
        mAddToCollectionOperationListener = listener;
        mCreateCollectionOperationListener = createCollectionOperationListener;
        // A null list becomes an empty one, so the size checks and the loop below need no null
        // test.
        if (onlineIds != null) {
            mOnlineIds = new ArrayList<String>(onlineIds);
        } else {
            mOnlineIds = new ArrayList<String>();
        }
        // The uri list is kept as given. AddToCollectionOperation copies it when the add step
        // starts.
        mContentUris = contentUris;
        mShareImageData = shareImageData;
        mShareNotification = shareNotification;
    }

    @Override
    public Result compose() {
        // The result starts as failed. A transport failure returns it unchanged.
        Result result = Result.newFailed();

        // The online ids are sent with the create request itself, so items that are already online
        // are never added through AddToCollectionOperation.
        PostNewCollectionTransaction t = new PostNewCollectionTransaction(mContext, mName,
                mDescription, mOnlineIds);
        Response response;
        try {
            response = t.transact();
        } catch (RequestException e) {
            Logger.e("Got exception while creating collection on PlayMemories server", e);
            return result;
        }

        Collection newCollection = null;

        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK:
                result = Result.newOk();
                // The count is set to the number of online ids sent. When no ids were sent, the
                // count stays at the newOk default.
                if (mOnlineIds.size() > 0) {
                    result.setCount(mOnlineIds.size());
                }
                PostNewCollectionReader reader = new PostNewCollectionReader(
                        mContext.getContentResolver(), mName, mDescription,
                        1, new Date().getTime());
                try {
                    newCollection = reader.read(response.getReader());
                } catch (IOException e) {
                    Logger.e("Got IOException creating collection.", e);
                    // A parse failure returns before anything is written locally, and the create
                    // listener is not called.
                    return Result.newFailed();
                }

                Result persisterResult = (new CollectionPersister(mContext.getContentResolver(),
                        newCollection)).insert();

                // Local membership and the listener depend on the collection row being stored. The
                // result stays ok even if this insert fails.
                if (persisterResult.isOk()) {
                    CollectionItem collectionItem = new CollectionItem(newCollection);

                    int size = mOnlineIds.size();
                    for (int i = 0; i < size; i++) {
                        // Each online id is looked up locally to build the membership rows for the
                        // new collection.
                        collectionItem.addItem(QueryFacade.getItem(mContext.getContentResolver(),
                                mOnlineIds.get(i)));
                    }

                    (new CollectionItemPersister(mContext.getContentResolver(), collectionItem))
                            .insert();

                    // The listener fires after the local insert and before any upload, so the
                    // collection id is available while items are still pending.
                    if (mCreateCollectionOperationListener != null) {
                        mCreateCollectionOperationListener.onCollectionCreated(
                                newCollection.getOnlineId());
                    }
                }

                break;

            // For any other status the result stays failed and newCollection stays null, which
            // also skips the add step below.
            default:
                Logger.e("Unexpected status code: " +
                        response.getStatusCode());
        }

        // Next add items to the new collection
        if (!mCancelled && result.isOk() && mContentUris != null && mContentUris.size() > 0) {
            // The field is assigned before compose runs, so a cancel() arriving during the uploads
            // can reach it.
            mAddToCollectionOperation = new AddToCollectionOperation(
                    mContext, newCollection.getOnlineId(), mContentUris, mAddToCollectionOperationListener,
                    mShareImageData, mShareNotification);
            if (!mCancelled) {
                Result addToCollectionResult = mAddToCollectionOperation.compose();
                result.append(addToCollectionResult);
            }
        }

        return result;
    }

    @Override
    public boolean isCancelled() {
        // A cancel before the add step starts is remembered, and the add step is then skipped.
        return mCancelled
                || (mAddToCollectionOperation != null ? mAddToCollectionOperation.isCancelled()
                        : false);
    }

    @Override
    public void cancel() {
        mCancelled = true;
        if (mAddToCollectionOperation != null) {
            mAddToCollectionOperation.cancel();
        }
    }
}
