package com.prirevik.album;

import android.graphics.Bitmap;

/**
 * Every callback carries the requestIdentifier given to AsyncBitmapLoader, so one listener can
 * serve several requests; resultType separates fallback results from final ones.
 */
public interface BitmapRequestListener {

    /**
     * Called whenever bitmap data is available.
     */
    void onRequestResult(
            Bitmap bitmap,
            int width,
            int height,
            Source source,
            BitmapRequestResultType resultType,
            Object requestIdentifier);

    /**
     * Called whenever source info is available.
     */
    void onRequestResult(
            SourceInfo info,
            Source source,
            BitmapRequestResultType resultType,
            Object requestIdentifier);

    /**
     * Called when a request has been cancelled.
     */
    void onRequestCancelled(Source source, Object requestIdentifier);

    /**
     * Called when a request has completed.
     */
    void onRequestCompleted(Source source, Object requestIdentifier);

    /**
     * Called when a request has failed.
     */
    void onRequestFailed(Throwable t, Source source, Object requestIdentifier);

}
