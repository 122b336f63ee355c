package com.prirevik.album;

/**
 * A bitmap loader that performs requests asynchronously, meaning
 * that requests are queued for processing.
 */
public interface AsyncBitmapLoader {

    /**
     * Results arrive through the listener tagged with identifier, and passing that same object to
     * cancelRequest cancels this request.
     */
    void requestBitmap(
            Source source,
            BitmapLoaderOptions options,
            BitmapRequestListener listener,
            Object identifier);

    void requestSourceInfo(
            Source source,
            BitmapRequestListener listener,
            Object identifier);

    void cancelRequest(Object requestIdentifier);
    
    void cancelAll();
    
    void requestShutdown();
    
    void shutdown() throws InterruptedException;

}
