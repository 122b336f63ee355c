package com.prirevik.album;

import com.prirevik.album.medialoaders.CAPSBitmapDecoder;
import com.prirevik.album.medialoaders.CachedBitmapLoader;
import com.prirevik.album.medialoaders.DecoderChain;
import com.prirevik.album.medialoaders.ImageIODecoder;
import com.prirevik.album.medialoaders.ThumbnailDecoder;
import com.prirevik.album.medialoaders.async.ThreadedBitmapLoader;

/**
 * Factory for instantiating non-caching bitmap loaders.
 *
 */
public class MediaLoaderFactory {
    
    static final int DEFAULT_THREAD_COUNT = 4;
    /**
     * As a Java thread priority, 1 equals Thread.MIN_PRIORITY.
     */
    static final int DEFAULT_PRIORITY = 1;

    /**
     * Returns a BitmapLoader with the default decoder chain and no cache.
     */
    public static BitmapLoader createLoader() {
        DecoderChain chain = createLoaderChain();
        // The null cache argument is what makes this loader non-caching.
        return new CachedBitmapLoader(chain, null);
    }

    /**
     * Creates an AsyncBitmapLoader with a thread count of {@value #DEFAULT_THREAD_COUNT}.
     */
    public static AsyncBitmapLoader createAsyncLoader() {
        return createAsyncLoader(DEFAULT_PRIORITY, DEFAULT_THREAD_COUNT);
    }

    /**
     * Creates a loader with the specified number of threads for performing
     * the loading.
     */
    public static AsyncBitmapLoader createAsyncLoader(int threadPriority, int threadCount) {
        // ThreadedBitmapLoader takes the count before the priority, the reverse of this method's
        // parameters.
        return new ThreadedBitmapLoader(threadCount, threadPriority);
    }

    private static DecoderChain createLoaderChain() {
        DecoderChain chain = new DecoderChain();
        chain.addDecoder(new CAPSBitmapDecoder());
        chain.addDecoder(new ImageIODecoder());
        chain.addDecoder(new ThumbnailDecoder());
        return chain;
    }

}
