package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;

import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpPostResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.ResponseProgressListener;

import java.io.InputStream;

/**
 * A transaction for posting media to an item on the server.
 */
public class PostItemMediaTransaction extends ServerTransaction {

    private final String mUploadUrl;

    /**
     * Creates a transaction.
     * @param context the context.
     * @param uploadUrl the url to upload to.
     * @param inputStream inputStream for the media.
     * @param mediaType media type
     * @param fileSize media size
     * @param listener progress listener
     */
    public PostItemMediaTransaction(Context context, String uploadUrl, InputStream inputStream,
            String mediaType, long fileSize, ResponseProgressListener listener) {
        // The media stream, its size and its type go to the POST creator, which sends them as the
        // request body.
        super(context, new HttpPostResponseCreator(context, HttpStackFactory.newStack(context), inputStream, fileSize,
                mediaType, listener));
        mUploadUrl = uploadUrl;
    }

    @Override
    public String buildUrl() {
        // The upload URL is used exactly as given, not built from the server's items endpoint.
        return mUploadUrl;
    }

    @Override
    public boolean hasRequiredServerParams() {
        // The upload URL is complete, so no further server parameters are required.
        return true;
    }
}
