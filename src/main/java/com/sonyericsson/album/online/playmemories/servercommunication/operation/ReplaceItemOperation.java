/*
 * Replaces an existing PlayMemories item with the current content of a local image, in two HTTP
 * steps. compose finds the synced Item through the album item's stored file hash, computes a fresh
 * Hash from the content and hands it to PlayMemoriesUtils.persistHash, then sends a
 * PostReplaceItemTransaction aimed at the old item's online id. On HTTP 200, PostItemReader turns
 * the reply into an upload id and a new Item, and the opened content stream is uploaded through
 * PostItemMediaTransaction. A second HTTP 200 marks the Result ok and stores the new Item with
 * ItemPersister; every other path returns the failed Result.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.albumcommon.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.online.playmemories.Hash;
import com.sonyericsson.album.online.playmemories.PlayMemoriesDateUtil;
import com.sonyericsson.album.online.playmemories.PlayMemoriesUtils;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.ItemPersister;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.ResponseProgressListener;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.PostItemReader;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.IOUtils;
import com.sonyericsson.album.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Operation for uploading image data to replace an existing PlayMemories item.
 * Uses a {@link PostReplaceItemTransaction} followed by a {@link PostItemMediaTransaction}.
 */
public class ReplaceItemOperation extends Operation {

    private final Uri mContentUri;
    private final AlbumItem mAlbumItem;

    /**
     * Progress listener for the media upload; it stays null unless setProgressListener runs before
     * compose.
     */
    private ResponseProgressListener mListener;

    /**
     * Constructor for this {@link Operation} for common data between the transactions.
     *
     * @param context Application Context.
     * @param item The {@link AlbumItem} that represents the image to be uploaded.
     */
    public ReplaceItemOperation(Context context, AlbumItem item) {
        super(context);
        // compose reads the content URI and every file property from this item, so a null item is
        // rejected up front.
        if (item == null) {
            throw new IllegalArgumentException("Item can't be null!");
        }
        mContentUri = item.getContentUri();
        mAlbumItem = item;
    }

    @Override
    public Result compose() {
        Result result = Result.newFailed();
        ContentResolver resolver = mContext.getContentResolver();
        // The content URI's last path segment must be a numeric id, for example a URI ending in
        // /42 gives a media URI with 42 appended; any other segment makes Long.parseLong throw.
        Uri mediaUri = ContentUris.withAppendedId(SomcMediaStoreHelper.getContentUri(),
                Long.parseLong(mContentUri.getLastPathSegment()));

        // With no synced item matching the stored hash there is nothing to replace, so the method
        // returns before hashing the content or opening the stream.
        Item item = QueryFacade.getItemFromHash(resolver, mAlbumItem.getFileHash());
        if (item == null) {
            return result;
        }

        Pair<Long, String> recordedDate = PlayMemoriesDateUtil.getRecordedDate(mAlbumItem.getFileUri(), mAlbumItem.getDateTaken());
        Hash hash = PlayMemoriesUtils.createHash(resolver, mContentUri, mAlbumItem.getFileSize());
        PlayMemoriesUtils.persistHash(resolver, hash.getHash(), mAlbumItem.getFileHash(), mediaUri);

        InputStream inputStream = null;
        try {
            // The stream is opened here and closed in the finally block on every exit, including
            // the early returns inside this try.
            inputStream = resolver.openInputStream(mContentUri);

            int width = mAlbumItem.getWidth();
            int height = mAlbumItem.getHeight();
            String mimeType = mAlbumItem.getMimeType();
            long fileSize = mAlbumItem.getFileSize();
            String fileName = Utils.getFileNameFromPath(mAlbumItem.getFileUri(), true);
            // A rating is passed to the reader only when the platform exposes user ratings;
            // otherwise null is passed.
            Integer rating = (SomcMediaStoreWrapper.isUserRatingAvailable()) ? mAlbumItem.getRating() : null;

            PostReplaceItemTransaction postReplaceItemTransaction =
                    new PostReplaceItemTransaction(mContext, fileName, fileSize, hash, mimeType, item.getOnlineId());
            Response response;
            try {
                response = postReplaceItemTransaction.transact();
            } catch (RequestException exception) {
                Logger.e("Failed to create a new Item on PlayMemories server", exception);
                return result;
            }
            // Any status other than 200 falls to default and leaves the Result failed.
            switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK:
                PostItemReader postItemReader = new PostItemReader(mContext, mAlbumItem
                        , recordedDate.first, hash.getHash(), height, width, mimeType, fileSize, fileName, rating, true);
                // first is the upload id that the media upload needs; second is the Item to
                // persist and can be null.
                Pair<String, Item> itemReads = postItemReader.read(response.getReader());

                PostItemMediaTransaction mediaTransaction = new PostItemMediaTransaction(mContext, itemReads.first,
                        inputStream, mimeType, fileSize, mListener);
                Response postItemMediaResponse;
                try {
                    postItemMediaResponse = mediaTransaction.transact();
                } catch (RequestException exception) {
                    Logger.e("Failed to upload item to PlayMemories server", exception);
                    return result;
                }

                switch (postItemMediaResponse.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    // Ok is set once the upload succeeds; a failed persist does not undo it and
                    // only leaves the count and URI unset.
                    result.setOk(true);
                    if (itemReads.second != null) {
                        result.setId(itemReads.second.getOnlineId());
                        ItemPersister persister = new ItemPersister(resolver, itemReads.second);
                        Result insertResult = persister.update();
                        if (insertResult.isOk()) {
                            result.setCount(insertResult.getCount());
                            result.setUri(insertResult.getUri());
                        }
                    } else {
                        Logger.d("Could not persist uploaded item because there is no account user!");
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        } catch (FileNotFoundException exception) {
            Logger.e("File for upload not found: " + exception.toString());
        } catch (IOException exception) {
            Logger.e("Unable to parse JSON: " + exception.toString());
        } finally {
            IOUtils.closeSilently(inputStream);
        }
        return result;
    }

    /**
     * Must be set before compose runs, since the listener is read when the media transaction is
     * built.
     */
    public void setProgressListener(ResponseProgressListener listener) {
        mListener = listener;
    }
}
