package com.sonyericsson.album.online.playmemories.autoupload.common;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.UploadItemOperation;
import com.sonyericsson.album.provider.Result;

/**
 * Helper class to handle the uploading.
 */
public class UploadHelper {

    /**
     * Run an upload operation.
     *
     * @param context application context.
     * @param uri the content uri to upload.
     * @param downscale true if the uploaded image should be downscaled.
     * @return true if the upload is successful.
     */
    public boolean uploadImage(final Context context, final Uri uri,
            final boolean downscale) {
        // Runs on the calling thread. The upload counts as successful only when the returned
        // Result is ok, and only then is the local Uri logged.
        UploadItemOperation uploadItemComposer = new UploadItemOperation(context, uri, downscale);
        Result result = uploadItemComposer.compose();
        if (result.isOk()) {
            Logger.d("File uploaded, local Uri: " + result.getUri());
        }
        return result.isOk();
    }
}
