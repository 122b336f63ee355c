package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import android.content.Context;
import android.util.Pair;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.mediaprovider.SomcFileTypes;
import com.sonyericsson.album.albumcommon.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.AccountUser;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestUriBuilder;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.PostItemResponse;
import com.sonyericsson.album.util.SomcMediaType;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Read response from adding an item to the server.
 * This will constitute getting the url to upload the image with.
 */
public final class PostItemReader {

    private final Deserializable mDeserializer;
    private final Context mContext;
    /**
     * The local MediaStore item being uploaded. Its file URI, size, rotation, mime type and media
     * type feed the returned Item.
     */
    private final AlbumItem mMsItem;
    private final String mHash;
    private final int mHeight;
    private final int mWidth;
    private final String mMimeType;
    private final long mFileSize;
    private final String mFileName;
    private final long mDateTaken;
    private final boolean mIsOriginal;
    /**
     * Boxed, so a missing rating can be passed on as null.
     */
    private final Integer mRating;

    /**
     * Constructor for {@link PostItemReader}.
     *
     * @param context     Application Context
     * @param msItem      Media Store item
     * @param dateTaken   Date the image argument was taken.
     * @param hash        Hash of argument image.
     * @param height      Height of argument image.
     * @param width       Width of argument image.
     * @param mimeType    Mimetype of argument image.
     * @param fileSize    Filesize of argument image.
     * @param fileName    Filename if argument image.
     * @param rating      Rating of the argument image in PlayMemories-Online format.
     * @param isOriginal  Is the argument image original or edited.
     */
    public PostItemReader(Context context,
            final AlbumItem msItem, final Long dateTaken, final String hash, final int height, final int width,
            final String mimeType, final long fileSize, final String fileName, final Integer rating,
            final boolean isOriginal) {
        mContext = context;
        mMsItem = msItem;
        mDateTaken = dateTaken;
        mHash = hash;
        mHeight = height;
        mWidth = width;
        mMimeType = mimeType;
        mFileSize = fileSize;
        mFileName = fileName;
        mRating = rating;
        mDeserializer = new JsonDeserializer();
        mIsOriginal = isOriginal;
    }

    /**
     * Read json data from a {@link java.io.InputStream} and convert that into a Pair of String and {@link Item}.
     *
     * @param reader Reader used to read the json data.
     * @return A Pair containing the url to post the image to, and the Item to post.
     * @throws IOException is thrown if an IO malfunction occurs.
     */
    public Pair<String, Item> read(InputStreamReader reader) throws IOException {
        PostItemResponse response = mDeserializer.fromJson(reader, PostItemResponse.class);
        // The account user is read from the provider on every call, so an Item is only built once
        // that user is stored locally.
        AccountUser accountUser = QueryFacade.getAccountUser(mContext.getContentResolver());
        // These widths match the ones ItemReader uses, so URIs built here equal those produced by
        // a later sync.
        final int widthForThumb = 200;
        final int widthForScreenThumb = 1024;
        String onlineId = response.getItemId();
        // Stays null when no user or no user database id is stored. The upload URL is still
        // returned in the pair.
        Item resultItem = null;
        if (accountUser.getUser() != null && accountUser.getUser().getDbId() != null) {
            String sourceUri = RequestUriBuilder.buildItemsSourceUri(mContext, onlineId);
            resultItem = new Item().setData(sourceUri)
                    .setScreenThumbData(
                            RequestUriBuilder.buildItemsPictureUri(mContext, onlineId, String.valueOf(widthForScreenThumb)))
                    .setThumbData(
                            RequestUriBuilder.buildItemsPictureUri(mContext, onlineId, String.valueOf(widthForThumb)))
                    .setOnlineId(onlineId).setHeight(mHeight).setMimeType(mMimeType).setWidth(mWidth)
                    .setFileSize(mFileSize).setFileName(mFileName).setDateTaken(mDateTaken)
                    .setUserId(accountUser.getUser().getDbId()).setRating(mRating).setIsOriginal(mIsOriginal)
                    .setFileType(getFileType());

            // The hash and MediaStore fields are attached only when file hashes are available.
            // Otherwise the item is not marked as existing locally.
            if (SomcMediaStoreWrapper.isFileHashAvailable()) {
                resultItem.setExistsLocally(true)
                        .setHashCode(mHash)
                        .setMsContentUrl(mMsItem.getFileUri())
                        .setMsDateUpdated(mMsItem.getDateModified())
                        .setMsHeight(mMsItem.getHeight())
                        .setMsMimeType(mMsItem.getMimeType())
                        .setMsRotation(mMsItem.getRotation())
                        .setMsWidth(mMsItem.getWidth());
            }
        }
        // The first element is the upload URL given by the server, and the second may be null.
        return new Pair<>(response.getUploadUrl(), resultItem);
    }

    /**
     * Get the file type of the item; sound photos get their own type, everything else 0.
     *
     * @return file type of the item.
     */
    private int getFileType() {
        // Only sound photos get a non-zero type. Every other media type, including an unknown one,
        // maps to 0.
        int fileType = 0;
        if (SomcMediaType.SOUND_PHOTO.equals(mMsItem.getSomcMediaType())) {
            fileType = SomcFileTypes.SOUND_PHOTO;
        }
        return fileType;
    }

}
