package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.Hash;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestUriBuilder;

/**
 * Transacts a POST request to the server to replace an existing {@link com.sonyericsson.album.online.playmemories.provider.syncer.Item}
 * with a new item.
 * The response holds an upload_id that the clients can then use in the PostItemMediaTransaction Object
 * to upload the actual image content.
 * All parameters are supplied/sent to the server as URL query parameters.
 *
 * @see PostItemMediaTransaction
 */
public final class PostReplaceItemTransaction extends ServerTransaction {

    /**
     * These are the same query parameter names that PostItemTransaction uses for a new item.
     */
    static final String FILE_NAME = "file_name";
    static final String FILE_SIZE = "file_size";
    static final String MIME_TYPE = "mime_type";
    static final String IS_ORIGINAL = "is_original";
    static final String HASH = "hash";
    static final String HASH_LIBRARY_VERSION = "hash_library_version";
    static final String HASH_TYPE = "hash_type";
    static final String HASH_VERSION = "hash_version";

    private final String mFileName;
    private final long mFileSize;
    private final Hash mHash;
    private final String mMimeType;
    private final String mItemOnlineId;

    /**
     * Creates a new transaction to post item meta data to the server.
     *
     * @param context Application context.
     * @param fileName Name of the file to upload (without the file path).
     * @param fileSize Size of the file in bytes.
     * @param hash Hash of the file to upload.
     * @param mimeType Mime-type of the uploaded file.
     * @param itemOnlineId Online id of the item to replace.
     */
    public PostReplaceItemTransaction(Context context, String fileName, long fileSize, Hash hash,
            String mimeType, String itemOnlineId) {
        super(context, new HttpResponseCreator(context, HttpStackFactory.newStack(context), HttpMethod.POST));
        mFileName = fileName;
        mFileSize = fileSize;
        mHash = hash;
        mMimeType = mimeType;
        mItemOnlineId = itemOnlineId;
    }

    /**
     * The online id of the item being replaced goes in the path, not in a query parameter.
     */
    @Override
    public String buildUrl() {
        RequestUriBuilder builder = new RequestUriBuilder(mContext).items().appendPath(mItemOnlineId);
        builder.appendParameter(FILE_NAME, mFileName);
        builder.appendParameter(FILE_SIZE, String.valueOf(mFileSize));
        builder.appendParameter(MIME_TYPE, mMimeType);
        // A replacement is always declared an original.
        builder.appendParameter(IS_ORIGINAL, String.valueOf(true));
        // mHash is used without a null check. transact only reaches buildUrl after
        // hasValidHashParams has confirmed mHash is non-null.
        builder.appendParameter(HASH, mHash.getHash());
        builder.appendParameter(HASH_LIBRARY_VERSION, mHash.getHashLibraryVersion());
        builder.appendParameter(HASH_TYPE, mHash.getHashType());
        builder.appendParameter(HASH_VERSION, mHash.getHashAlgorithmVersion());
        return builder.build();
    }

    /**
     * Unlike PostItemTransaction, a complete hash is required in every case, with no fallback for
     * originals.
     */
    @Override
    public boolean hasRequiredServerParams() {
        return hasValidMetadataParams() && hasValidHashParams();
    }

    private boolean hasValidHashParams() {
        return mHash != null
                && !TextUtils.isEmpty(mHash.getHash())
                && !TextUtils.isEmpty(mHash.getHashLibraryVersion())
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
