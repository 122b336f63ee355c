package com.sonyericsson.album.video.bitmapmanager;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * IAsyncLoader for async loading.
 */
public interface IAsyncLoader {

    /**
     * The Error.
     */
    enum Error {
        /** NONE. */
        None,
        /** TemporarilyResourceUnavailable.*/
        TemporarilyResourceUnavailable,
        /** InvalidArgument. */
        InvalidArgument,
        /** PicnicError. */
        PicnicError
    }

    /**
     * Interface definition for a callback to be invoked after load.
     */
    interface Callback {

        /**
         * Called after loaded.
         *
         * @param requestTag Tag for the request specified at loadBitmap
         * @param bitmap result.
         */
        void onLoaded(Object requestTag, Bitmap bitmap);
    }

    /**
     * Load a Bitmap asynchronously.
     *
     * @param fileUri the URI.
     * @param mimeType the type of MIME.
     * @param option the option for loading.
     * @param requestId the id of request.
     * @param callback an interface definition for a callback to be invoked after load.
     * @param requestTag the tag of request.
     * @return request result.
     */
    Error loadBitmap(Uri fileUri, String mimeType,
            BitmapLoadOption option, long requestId, Callback callback,
                    Object requestTag);

    /**
     * Get remover for the bitmap cache.
     *
     * @return the remover.
     */
    ICacheRemovable getCacheRemovable();
}
