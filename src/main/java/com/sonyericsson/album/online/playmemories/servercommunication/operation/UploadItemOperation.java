/*
 * Uploads one local media item to PlayMemories in two requests and then records it in the local
 * database. compose looks up the item and computes a hash, then saves that hash. It then sends
 * either the original stream or a downscaled temporary copy, depending on the downscale flag and
 * the size threshold from getImageContentThreshold. A metadata post comes first, and the media
 * bytes are then sent to the target named in that post's parsed response. The progress listener is
 * read when the media transaction is built, so setProgressListener must be called before compose.
 * The finally block closes the stream and deletes any temporary file on every exit path.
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
import com.sonyericsson.album.online.playmemories.provider.syncer.AccountUser;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.DeletedItemsPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.ItemPersister;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestException;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.ResponseProgressListener;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.PostItemReader;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.IOUtils;
import com.sonyericsson.album.util.MediaStoreUtil;
import com.sonyericsson.album.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Uploads local media file to PlayMemories server.
 */
public class UploadItemOperation extends Operation {

    /**
     * Fallback threshold in bytes (1 MB = 1048576), used when the account has no positive content
     * threshold.
     */
    private static final long DEFAULT_IMAGE_CONTENT_THRESHOLD = 1048576; // 1 MB

    private final Uri mContentUri;

    /**
     * Stays null unless setProgressListener is called before compose.
     */
    private ResponseProgressListener mListener;

    private final boolean mDownscale;

    /**
     * Create an operation to upload a local item.
     * @param context Context
     * @param contentUri Local uri
     * @param downscale If true, the image will be downscaled.
     */
    public UploadItemOperation(Context context, Uri contentUri, boolean downscale) {
        super(context);
        mContentUri = contentUri;
        mDownscale = downscale;
    }

    @Override
    public Result compose() {
        // Starts as failed and is set ok only after the media upload returns HTTP 200; every early
        // return hands back this failed result.
        Result localResult = Result.newFailed();

        ContentResolver resolver = mContext.getContentResolver();
        // The media store URI reuses the numeric last path segment of the content URI; a
        // non-numeric segment makes Long.parseLong throw NumberFormatException, which nothing here
        // catches.
        Uri mediaItemUri = ContentUris.withAppendedId(
                SomcMediaStoreHelper.getContentUri(), Long.parseLong(mContentUri.getLastPathSegment()));
        AlbumItem item = MediaStoreUtil.getAlbumItemFromUri(mContentUri, resolver);

        if (item != null) {
            // first is the date handed to the response reader, and second is the date sent with
            // the metadata post.
            Pair<Long, String> dateResult = PlayMemoriesDateUtil.getRecordedDate(item.getFileUri(), item.getDateTaken());
            // The hash is computed and saved against mediaItemUri before any network call, so it
            // is stored even when the upload later fails.
            Hash hash = PlayMemoriesUtils.createHash(resolver, mContentUri, item.getFileSize());
            // Persist the hash before uploading.
            PlayMemoriesUtils.persistHash(resolver, hash.getHash(), item.getFileHash(), mediaItemUri);

            int imageHeight;
            int imageWidth;
            String imageName;
            String imageType;
            long imageSize;

            InputStream itemData = null;
            // Temporary file holding the resized image, if any.
            File sResizedFile = null;
            try {
                // Example with the default threshold: downscale true with a 3 MB file gives a
                // resize, but an 800 KB file, or downscale false, sends the original.
                boolean isResized = mDownscale && item.getFileSize() > getImageContentThreshold(resolver);

                if (isResized) {
                    // Re-sized image.
                    ImageResizer.ResizeData resizedData = ImageResizer.resizeImageFile(item.getFileUri(), item.getSomcMediaType());
                    sResizedFile = resizedData.mFile;
                    ImageResizer.ImageData imageData = resizedData.mImageData;
                    // When resizing yields no file, the method returns failure; finally still runs
                    // but has no temporary file to delete.
                    if (sResizedFile == null) {
                        Logger.e("Error when upload, could not resize image + " + mContentUri);
                        return localResult;
                    }

                    itemData = new FileInputStream(sResizedFile);
                    imageHeight = imageData.mHeight;
                    imageWidth = imageData.mWidth;
                    imageType = imageData.mMimeType;
                    // Size and dimensions describe the resized copy, not the original item.
                    imageSize = sResizedFile.length();
                    // The extension is taken from the resized image's MIME type instead of the
                    // original name, because the base name is read without its extension.
                    imageName = Utils.getFileNameFromPath(item.getFileUri(), false) + "."
                            + Utils.getFileExtensionFromMimeType(imageType);
                } else {
                    // Original image.
                    itemData = resolver.openInputStream(mContentUri);
                    imageHeight = item.getHeight();
                    imageWidth = item.getWidth();
                    imageType = item.getMimeType();
                    imageSize = item.getFileSize();
                    // The original name is kept with its extension.
                    imageName = Utils.getFileNameFromPath(item.getFileUri(), true);
                }

                // Rating stays null when the media store offers no user rating, and both
                // transactions receive that null.
                Integer rating = null;
                if (SomcMediaStoreWrapper.isUserRatingAvailable()) {
                    rating = item.getRating();
                }

                // Step 1: Send meta data of item to create a new entity on PlayMemories server.
                PostItemTransaction postTransaction = new PostItemTransaction(
                        mContext, imageName, imageSize, hash, !isResized, imageType, rating,
                        dateResult.second);
                Response postResponse;
                try {
                    // Only metadata goes in this request; !isResized is true only when the
                    // unmodified content is sent.
                    postResponse = postTransaction.transact();
                } catch (RequestException e) {
                    Logger.e("Failed to create a new Item on PlayMemories server", e);
                    return localResult;
                }

                // A non-200 status leaves the result failed with nothing logged, and the stream is
                // never read.
                if (postResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    // Parse Response.
                    PostItemReader reader = new PostItemReader(mContext, item, dateResult.first,
                            hash.getHash(), imageHeight, imageWidth, imageType, imageSize, imageName,
                            rating, !isResized);
                    // readResult.first names the upload target for the media transaction;
                    // readResult.second is the Item to persist and may be null.
                    Pair<String, Item> readResult = reader.read(postResponse.getReader());

                    // Step 2: Upload the media to PlayMemories server.
                    PostItemMediaTransaction putTransaction = new PostItemMediaTransaction(
                            mContext, readResult.first, itemData, imageType, imageSize,
                            mListener);
                    Response response;
                    try {
                        // This transaction consumes itemData and reports progress to mListener.
                        response = putTransaction.transact();
                    } catch (RequestException e) {
                        Logger.e("Failed to upload item to PlayMemories server", e);
                        return localResult;
                    }
                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        // Success is set as soon as the media upload returns 200, even if the
                        // local insert below fails or no item was parsed.
                        localResult.setOk(true);

                        // The item has been successfully uploaded to the server
                        // so now persist it in the database.
                        Item uploadedItem = readResult.second;
                        if (uploadedItem != null) {
                            localResult.setId(uploadedItem.getOnlineId());

                            // Rotation is copied from the local media item before insertion.
                            uploadedItem.setOrientation(item.getRotation());
                            ItemPersister persister = new ItemPersister(resolver, uploadedItem);
                            Result persisterResult = persister.insert();
                            // Count and URI are copied only when the insert succeeds; otherwise
                            // the result is ok but has no URI.
                            if (persisterResult.isOk()) {
                                localResult.setCount(persisterResult.getCount());
                                localResult.setUri(persisterResult.getUri());
                            }

                            ArrayList<Item> uploadedItems = new ArrayList<Item>();
                            uploadedItems.add(uploadedItem);
                            DeletedItemsPersister deletePersister =
                                    new DeletedItemsPersister(resolver, uploadedItems);
                            // DeletedItemsPersister.delete runs with a one-element list holding
                            // just the uploaded item.
                            deletePersister.delete();
                        } else {
                            Logger.d("Could not persist uploaded item because there is no account user!");
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // Raised when the original or resized file cannot be opened; it is caught before
                // the broader IOException, and the result stays failed.
                Logger.e("File for upload not found: " + e.toString());
            } catch (IOException e) {
                // Any other IOException from the try block ends here with the result still failed.
                Logger.e("Unable to resize file: " + e.toString());
            } finally {
                // Runs on every exit from the try, including the early returns.
                IOUtils.closeSilently(itemData);
                if (sResizedFile != null && !sResizedFile.delete()) {
                    Logger.e("Failed to delete temporary file.");
                }
            }
        }
        return localResult;
    }

    /**
     * Set a progress listener, {@link ResponseProgressListener}, for the media upload.
     *
     * @param listener Response progress listener.
     */
    public void setProgressListener(ResponseProgressListener listener) {
        mListener = listener;
    }

    private static long getImageContentThreshold(ContentResolver resolver) {
        // Example: a threshold of null or 0 gives 1048576, and 500000 gives 500000.
        AccountUser query = QueryFacade.getAccountUser(resolver);
        if (query.getContentThreshold() == null || query.getContentThreshold() <= 0L) {
            return DEFAULT_IMAGE_CONTENT_THRESHOLD;
        }
        return query.getContentThreshold();
    }

}
