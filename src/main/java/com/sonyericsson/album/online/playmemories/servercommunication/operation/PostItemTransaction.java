package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.Hash;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestUriBuilder;
import com.sonyericsson.album.rating.RatingHelper;

/**
 * Transacts a POST request to the server to create new item/image. The server uses the
 * content of this transaction when creating the image part of the item. The response
 * holds an upload_id that the clients can then use in the PostItemMediaTransaction
 * to upload the actual image content.
 * <p/>
 * All parameters are supplied/sent to the server as URL query parameters.
 *
 * @see PostItemMediaTransaction
 */
public final class PostItemTransaction extends ServerTransaction {

    /**
     * These keys are sent as URL query parameter names, so the server depends on their exact
     * spelling.
     */
    static final String FILE_NAME = "file_name";
    static final String FILE_SIZE = "file_size";
    static final String MIME_TYPE = "mime_type";
    static final String IS_ORIGINAL = "is_original";
    static final String HASH = "hash";
    static final String HASH_LIBRARY_VERSION = "hash_library_version";
    static final String HASH_TYPE = "hash_type";
    static final String HASH_VERSION = "hash_version";
    static final String RATING = "rating";
    static final String RECORDED_DATE = "recorded_date";

    private final String mFileName;
    private final long mFileSize;
    private final Hash mHash;
    private final boolean mIsOriginal;
    private final String mMimeType;
    private final Integer mRating;
    private final String mRecordedDate;

    /**
     * Creates a new transaction to post item meta data to the server.
     * If no valid {@link com.sonyericsson.album.online.playmemories.Hash} is given,
     * the file must be an original (full resolution).
     * @param context Application context.
     * @param fileName Name of the file to upload (without the file path).
     * @param fileSize Size of the file in bytes.
     * @param hash Hash of the file to upload.
     * @param isOriginal Declares if the uploaded file is an original (full resolution).
     * @param mimeType Mime-type of the uploaded file.
     * @param rating Rating of the file.
     * @param recordedDate Recorded date of the file.
     */
    public PostItemTransaction(Context context, String fileName, long fileSize
            , Hash hash, boolean isOriginal, String mimeType, Integer rating, String recordedDate) {
        // Every request from this transaction is a POST, built on a fresh HTTP stack for each
        // instance.
        super(context, new HttpResponseCreator(context, HttpStackFactory.newStack(context), HttpMethod.POST));
        mFileName = fileName;
        mFileSize = fileSize;
        mHash = hash;
        mIsOriginal = isOriginal;
        mMimeType = mimeType;
        mRating = rating;
        mRecordedDate = recordedDate;
    }

    /**
     * Query parameters follow the order of the appendParameter calls. Optional values are skipped
     * when null, not sent empty.
     */
    @Override
    public String buildUrl() {
        RequestUriBuilder builder = new RequestUriBuilder(mContext).items();
        builder.appendParameter(FILE_NAME, mFileName);
        builder.appendParameter(FILE_SIZE, String.valueOf(mFileSize));
        builder.appendParameter(MIME_TYPE, mMimeType);
        builder.appendParameter(IS_ORIGINAL, String.valueOf(mIsOriginal));
        // All four hash parameters are sent together whenever a Hash object is given.
        if (mHash != null) {
            builder.appendParameter(HASH, mHash.getHash());
            builder.appendParameter(HASH_LIBRARY_VERSION, mHash.getHashLibraryVersion());
            builder.appendParameter(HASH_TYPE, mHash.getHashType());
            builder.appendParameter(HASH_VERSION, mHash.getHashAlgorithmVersion());
        }
        // The rating is stored on the MediaStore scale and converted to the PlayMemories scale
        // before it is sent.
        if (mRating != null) {
            builder.appendParameter(RATING, String.valueOf(RatingHelper.mediaStoreToPlayMemoriesRating(mRating)));
        }
        if (mRecordedDate != null) {
            builder.appendParameter(RECORDED_DATE, mRecordedDate);
        }
        return builder.build();
    }

    /**
     * A file without a hash (null or empty) is accepted only if it is an original. A file with a
     * hash also needs all three hash library fields.
     */
    @Override
    public boolean hasRequiredServerParams() {
        boolean requiredParams;
        if (!hasValidMetadataParams()) {
            requiredParams = false;
        } else {
            boolean hasHash = mHash != null && !TextUtils.isEmpty(mHash.getHash());
            if (hasHash) {
                requiredParams = hasHashLibraryParams();
            } else {
                requiredParams = mIsOriginal;
            }
        }
        return requiredParams;
    }

    private boolean hasHashLibraryParams() {
        return !TextUtils.isEmpty(mHash.getHashLibraryVersion())
                && !TextUtils.isEmpty(mHash.getHashType())
                && !TextUtils.isEmpty(mHash.getHashAlgorithmVersion());
    }

    private boolean hasValidMetadataParams() {
        return mFileName != null
                && mFileSize > 0
                && mMimeType != null
                && !mMimeType.equals("image/*");
    }
}
