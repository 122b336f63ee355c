package com.prirevik.album.cache;

import android.graphics.Bitmap;

import com.prirevik.MutableBoolean;
import com.prirevik.album.BitmapLoaderOptions;
import com.prirevik.album.Cache;
import com.prirevik.album.Source;
import com.prirevik.album.SourceInfo;
import com.prirevik.jni.JniPeer;
import com.prirevik.utils.FileTools;
import com.prirevik.utils.Logging;

import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * File based cache implemenation. A given cache directory only supports one cache instance.
 * 
 */
public class PersistentCache extends JniPeer implements Cache {
    private static final String logTag = PersistentCache.class.getSimpleName();
    /**
     * Atomic so that close runs its teardown only once, even if called from several threads.
     */
    private AtomicBoolean closed = new AtomicBoolean();
    private final String name;
    private final int maxSize;
    private PersistentCacheFactory factory;

    static {
        nativeClassInit();
    }

    public static class PersistentCacheFactory implements CacheFactory {
        /**
         * Static, so the map is shared by every factory instance. It holds at most one open cache
         * per cleaned directory path.
         */
        private static final Map<String, PersistentCache> cacheMap = new HashMap<String, PersistentCache>();
        private final String rootDir;

        public PersistentCacheFactory(final String rootDir) {
            this.rootDir = rootDir;
        }

        @Override
        public PersistentCache open(final String cacheDir, final int maxSize) throws IOException {
            final StringBuilder name = new StringBuilder(rootDir).append("/").append(cacheDir);
            final String cleanName = FileTools.cleanUpSeparators(name);

            // Lookup and creation happen under one lock so that concurrent opens of the same
            // directory return the same instance.
            synchronized (cacheMap) {
                PersistentCache cache = null;

                // When a cache already exists, the maxSize given to this call is ignored.
                if (cacheMap.containsKey(cleanName)) {
                    cache = cacheMap.get(cleanName);
                    // a registered cache is never closed, closing unregisters it
                    assert !cache.isClosed();
                }
                if (cache == null) {
                    try {
                        // The cleaned path is both the map key and the cache's name, so unregister
                        // in close removes the right entry.
                        cache = new PersistentCache(cleanName, maxSize, this);
                    } catch (IOException e) {
                        IOException e2 = new IOException("Failed creating cache at " + cleanName
                                + ": " + e.getMessage());
                        // The original stack trace is copied so the failure point stays visible in
                        // the rethrown exception.
                        e2.setStackTrace(e.getStackTrace());
                        throw e2;
                    }
                    // The cache is registered only after construction succeeds, so a failed open
                    // leaves no entry.
                    cacheMap.put(cleanName, cache);
                }
                return cache;
            }
        }

        void unregister(final String name) {
            synchronized (cacheMap) {
                assert cacheMap.containsKey(name);
                cacheMap.remove(name);
            }
        }
    }

    /**
     * Create new cache at specified directory
     * ({@link PersistentCacheFactory#open(String, int)}).
     * 
     * @param name Full pathname of the directory used as storage
     * @param maxSize The maximum allowed size of the cache
     * @param factory Factory used to create this cache.
     * @throws IOException If the cache cannot be created
     */
    public PersistentCache(String name, int maxSize, PersistentCacheFactory factory)
            throws IOException {
        this.name = name;
        this.maxSize = maxSize;
        this.factory = factory;

        closed.set(false);

        // Unreadable on-disk data is reported as StreamCorruptedException. The directory is moved
        // aside and creation is retried once. A second failure propagates to the caller as an
        // IOException.
        try {
            nativeCreate(name, maxSize);
        } catch (StreamCorruptedException e) {
            Logging.i(logTag, "Cache data can not be read and will be recreated");
            deleteCorruptCache(name);
            nativeCreate(name, maxSize);
        }
    }

    /**
     * Synchronized so that calls into the native instance are serialized per cache.
     */
    @Override
    public synchronized Bitmap getBitmap(final Source source, final BitmapLoaderOptions options,
            SourceInfo sourceInfo, MutableBoolean isFallbackOut) throws IOException,
            IllegalStateException {

        // Color mode is passed by enum ordinal, so reordering the ColorMode constants changes what
        // is looked up and stored.
        return nativeGetBitmap(source.getIdentifier(), options.getIdentifier(), options.getWidth(),
                options.getHeight(), options.getColorMode().ordinal(), options.getUseFallback(),
                sourceInfo, isFallbackOut);
    }

    @Override
    public synchronized void put(final Source source, final BitmapLoaderOptions options,
            final Bitmap bitmap, final SourceInfo sourceInfo) throws IOException,
            IllegalStateException {

        final BitmapLoaderOptions.BoxFit boxFit = options.getBoxFit();
        // The source's dimensions, rotation and expiry are stored with the bitmap so that
        // getSourceInfo can return them later.
        nativePut(source.getIdentifier(), options.getIdentifier(), options.getWidth(),
                options.getHeight(), options.getRotation(), options.getColorMode().ordinal(),
                boxFit.getStretch(), boxFit.getCrop(), boxFit.getScaleSmallImages(), bitmap,
                sourceInfo.getWidth(), sourceInfo.getHeight(), sourceInfo.getRotation(),
                sourceInfo.getExpiryTime());
    }

    @Override
    public synchronized void setExpiryTime(final Source source, final long expiryTime)
            throws IOException, IllegalStateException {

        nativeSetExpiryTime(source.getIdentifier(), expiryTime);
    }

    @Override
    public synchronized void remove(Source source, BitmapLoaderOptions options) throws IOException,
            IllegalStateException {
        nativeRemove(source.getIdentifier(), options.getIdentifier(), options.getWidth(),
                options.getHeight());
    }

    @Override
    public synchronized void remove(Source source) throws IOException, IllegalStateException {
        nativeRemoveFromAllTypes(source.getIdentifier());
    }

    @Override
    public synchronized boolean contains(Source source, BitmapLoaderOptions options) throws IOException,
            IllegalStateException {
        return nativeContains(source.getIdentifier(), options.getIdentifier(), options.getWidth(),
                options.getHeight());
    }

    @Override
    public synchronized boolean contains(Source source) throws IOException, IllegalStateException {
        return nativeContainsInAnyType(source.getIdentifier());
    }

    /**
     * It is up to the user to check that the sourceInfo is not out of date with the file on disk.
     * {@link File#lastModified()} can be used for this.
     * 
     * @param source the {@link Source} used as identifier
     * @param sourceInfo Is changed to the values stored in the cache, it isn't changed when there
     *            is no informationavailable for the provided {@link Source}
     * @return true when a metadata entry exists, false otherwise
     * @throws IOException
     */
    @Override
    public synchronized boolean getSourceInfo(Source source, SourceInfo sourceInfo) throws IOException,
            IllegalStateException {
        return nativeGetSourceInfo(source.getIdentifier(), sourceInfo);
    }

    @Override
    public synchronized void clear() throws IOException, IllegalStateException {
        nativeClear();
    }

    @Override
    public synchronized void close() {
        // Only the first call unregisters and releases native resources. After that, the factory
        // can open the same directory again as a new instance.
        if (closed.compareAndSet(false, true)) {
            factory.unregister(name);
            factory = null;
            nativeClose();
        }
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }

    @Override
    public String toString() {
        return new StringBuilder(name).append(" (").append(maxSize).append(")").toString();
    }

    private void deleteCorruptCache(final String name) {
        // The directory is renamed first so that nativeCreate can reuse the original path at once.
        // The old contents are deleted on a separate thread. The new name is the absolute path
        // with the current millisecond time appended.
        final File dir = new File(name);
        // Move the directory aside and delete it in the background.
        final File deletedFile = new File(dir.getAbsolutePath() + System.currentTimeMillis());
        dir.renameTo(deletedFile);

        new Thread(new Runnable() {
            public void run() {
                FileTools.deleteDir(deletedFile, true);
            }
        }).start();
    }

    private static native void nativeClassInit();

    /**
     * Open a directory for use as storage.
     * 
     * @param name A path
     * @param size The maximum requested size of the cache
     */
    private native void nativeCreate(String name, int size) throws IOException;

    private native void nativePut(long source, long filter, int width, int height, int rotation,
            int colorMode, boolean stretch, boolean crop, boolean scaleSmallImages, Bitmap bitmap,
            int sourceWidth, int sourceHeight, int sourceRotation, long expiryTime)
            throws IOException, IllegalStateException;

    /**
     * 
     * @param source
     * @param filter
     * @param width
     * @param height
     * @param colorMode
     * @param useFallback
     * @param sourceInfoOut
     * @param isFallbackOut
     * @return
     * @throws IOException
     */
    private native Bitmap nativeGetBitmap(final long source, final long filter, final int width,
            final int height, final int colorMode, final boolean useFallback,
            SourceInfo sourceInfoOut, MutableBoolean isFallbackOut) throws IOException,
            IllegalStateException;

    /**
     * 
     * @param source
     * @param expiryTime
     * @throws IOException
     */
    private native void nativeSetExpiryTime(long source, long expiryTime) throws IOException,
            IllegalStateException;

    private native void nativeRemove(long sourceId, long optionsId, int width, int height)
            throws IOException, IllegalStateException;

    /**
     * Remove source from all filter types and dimensions
     */
    private native void nativeRemoveFromAllTypes(long source) throws IOException,
            IllegalStateException;

    private native boolean nativeContains(long sourceId, long optionsId, int width, int height)
            throws IOException, IllegalStateException;

    private native boolean nativeContainsInAnyType(long sourceId) throws IOException,
            IllegalStateException;

    /**
     * Remove all items from the cache.
     */
    private native void nativeClear() throws IOException, IllegalStateException;

    /**
     * Releases all resources used by the cache. The cache cannot be used after calling close.
     */
    private native void nativeClose();

    /**
     * 
     * @param sourceId
     * @param sinfoOut
     * @return
     */
    private native boolean nativeGetSourceInfo(long sourceId, SourceInfo sinfoOut);
}
