package com.prirevik.album;

import android.graphics.Bitmap;

import com.prirevik.MutableBoolean;

import java.io.Closeable;
import java.io.IOException;

/**
 * Provides functionality for putting, removing and retrieving media data to a cache.
 * The cache deals with the following <em>types of data</em>:
 *
 * <ul>
 * <li>Bitmap data</li>
 * <li>Source info items</li>
 * </ul>
 *
 * A Bitmap is associated with a source and a set of {@link BitmapLoaderOptions}.
 * 
 * A cache is closed by calling {@link #close()}. See also {@link CacheController}.
 */
public interface Cache extends Closeable {

    /**
     * Puts a bitmap in the cache.
     * @throws IllegalStateException if the cache is closed
     */
    void put(Source source, BitmapLoaderOptions loaderOptions, Bitmap bitmap, SourceInfo sourceInfo) throws IOException, IllegalStateException;

    /**
     * Empties the cache, resulting in the deletion all bitmaps and source items.
     * This does not close the cache.
     */
    void clear() throws IOException, IllegalStateException;

    /**
     * Gets a bitmap from the cache.
     * @return the Bitmap or null of it was not in the cache
     * @throws IllegalStateException if the cache is closed
     */
    Bitmap getBitmap(Source source, BitmapLoaderOptions loaderOptions, SourceInfo sourceInfo, MutableBoolean isCancelled) throws IOException, IllegalStateException;

    /**
     * Retrieve the SourceInfo for a source.
     * @return true if the source was found, false otherwise
     * @throws IllegalStateException if the cache is closed
     */
    boolean getSourceInfo(Source source, SourceInfo info) throws IOException, IllegalStateException;

    /**
     * Removes a bitmap associated with a source and set of loader options
     * from the cache.
     * @throws IllegalStateException if the cache is closed
     */
    void remove(Source source, BitmapLoaderOptions loaderOptions) throws IOException, IllegalStateException;

    /**
     * Removes all data - source info and bitmap data, associated with the
     * specified source.
     * @throws IllegalStateException if the cache is closed
     */
    void remove(Source source) throws IOException, IllegalStateException;

    /**
     * Checks whether a bitmap associated with a source is present in the cache.
     * @return true if the data was found, false otherwise
     * @throws IllegalStateException if the cache is closed
     */
    boolean contains(Source source, BitmapLoaderOptions loaderOptions) throws IOException, IllegalStateException;

    /**
     * Checks whether any data is associated with the specified source.
     * @throws IllegalStateException if the cache is closed
     */
    boolean contains(Source source) throws IOException, IllegalStateException;
    
    /**
     * Closes the cache and frees the resources associated with it.
     */
    @Override
    void close();
    
    /**
     * Checks if the cache is closed.
     */
    boolean isClosed();

    /**
     * Sets the expiry time of source data.
     * @throws IllegalStateException if the cache is closed
     */
    void setExpiryTime(Source source, long expiryTime) throws IOException, IllegalStateException;

}
