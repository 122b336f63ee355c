package com.prirevik.album;

import android.content.Context;
import android.os.Environment;

import com.prirevik.album.cache.PersistentCache;
import com.prirevik.album.cache.PersistentCacheController;
import com.prirevik.album.medialoaders.CAPSBitmapDecoder;
import com.prirevik.album.medialoaders.CachedBitmapLoader;
import com.prirevik.album.medialoaders.DecoderChain;
import com.prirevik.album.medialoaders.ImageIODecoder;
import com.prirevik.album.medialoaders.ThumbnailDecoder;
import com.prirevik.album.medialoaders.async.ThreadedBitmapLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Creates cached bitmap loaders.
 *
 */
public class CachedMediaLoaderFactory {

    /**
     * 100,000,000 bytes, the 100MB in the constructor comment; used only by the constructor that
     * picks the external cache directory.
     */
    private static final int CACHE_SIZE_BYTES = 100000000;
    private static final String CACHE_DIR_NAME = "prirevik_cache";
    private static final int DEFAULT_THREAD_COUNT = 5;
    private static final int DEFAULT_PRIORITY = MediaLoaderFactory.DEFAULT_PRIORITY;

    private PersistentCacheController mCache;

    /**
     * Creates a media loader factory with the {@link PersistentCache}  set to the specified
     * directory and size.
     */
    public CachedMediaLoaderFactory( String path, int sizeInBytes ) throws IOException {
        openCache( path, sizeInBytes );
    }

    /**
     * Creates a media loader factory with the {@link PersistentCache} set to the external
     * cache directory and the default size, which is 100MB.
     * @param timeoutMillis timeout when waiting for the external storage media to be mounted.
     * @throws InterruptedException if the thread was interrupted during waiting for
     *         the external storage media to be mounted
     */
    public CachedMediaLoaderFactory( Context context, long timeoutMillis ) throws InterruptedException, IOException {
        // Polls every millisecond, and the loop runs at least once even when timeoutMillis is zero
        // or negative. getExternalCacheDir returns null while storage is unavailable, so the loop
        // retries.
        long startTime = System.currentTimeMillis();
        // Wait until the external storage is mounted and its cache directory is available
        do {
            if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) ) {
                File f = context.getExternalCacheDir();
                if(f != null) {
                    openCache(f.getAbsolutePath() + File.separator + CACHE_DIR_NAME, CACHE_SIZE_BYTES);
                    return;
                }
            }
            Thread.sleep( 1 );
        } while( System.currentTimeMillis() - startTime < timeoutMillis );
        // Reached only when the timeout elapses without a mounted medium and a cache directory.
        throw new FileNotFoundException( "Could not open external cache directory" );
    }

    /**
     * Creates a <em>cached</em> BitmapLoader.
     *
     * @return a cached BitmapLoader backed by a cache set up when creating this factory
     */
    public BitmapLoader createCachedLoader() {
        DecoderChain cl = createMediaLoaderChain();
        // Each call builds a new decoder chain, but every loader from this factory shares the same
        // cache controller.
        return new CachedBitmapLoader(cl, mCache);
    }

    public AsyncBitmapLoader createAsyncCachedLoader() {
        // Four primary threads from MediaLoaderFactory and five fallback threads from this class,
        // all at the same priority.
        return createAsyncCachedLoader(DEFAULT_PRIORITY, MediaLoaderFactory.DEFAULT_THREAD_COUNT,
                DEFAULT_PRIORITY, DEFAULT_THREAD_COUNT);
    }

    public AsyncBitmapLoader createAsyncCachedLoader(
            int priority, int threadCount, int priorityFallback, int threadCountFallback) {
        return new ThreadedBitmapLoader(threadCount, priority,
                threadCountFallback, priorityFallback, mCache);
    }

    public CacheController getCacheController() {
        return mCache;
    }

    private void openCache( String path, int sizeInBytes ) throws IOException {
        try {
            PersistentCache.PersistentCacheFactory pcf = new PersistentCache.PersistentCacheFactory( path );
            mCache = new PersistentCacheController( pcf, sizeInBytes );
        } catch (java.lang.IllegalArgumentException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException( "Could not open cache", t );
        }
    }

    /**
     * Same decoders in the same order as MediaLoaderFactory.createLoaderChain; keep the two in
     * step when either changes.
     */
    private DecoderChain createMediaLoaderChain() {
        DecoderChain cl = new DecoderChain();
        cl.addDecoder(new CAPSBitmapDecoder());
        cl.addDecoder(new ImageIODecoder());
        cl.addDecoder(new ThumbnailDecoder());
        return cl;
    }

}
