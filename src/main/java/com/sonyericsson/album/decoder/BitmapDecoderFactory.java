package com.sonyericsson.album.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;

import com.prirevik.album.AsyncBitmapLoader;
import com.prirevik.album.BitmapRequestListener;
import com.prirevik.album.Cache;
import com.prirevik.album.CacheController;
import com.prirevik.album.CachedMediaLoaderFactory;
import com.prirevik.album.Domain;
import com.prirevik.album.Source;
import com.sonyericsson.album.drm.DrmFileSource;
import com.sonyericsson.album.util.StorageException;

import java.io.IOException;

/**
 * Factory class for creating {@link BitmapDecoder} instances.
 * BitmapDecoders are used to decode bitmaps. Most methods in this
 * class is also used to initialize internal resources for all instances.
 */
public class BitmapDecoderFactory {

    /**
     * The same priority is used for both the loader threads and the cache threads created in
     * createDecoder.
     */
    private static final int THREAD_PRIORITY = 4;
    private static final int LOADER_THREAD_COUNT = 1;
    private static final int CACHE_THREAD_COUNT = 1;

    /**
     * Shared by every decoder this factory creates. It is created lazily by init and set back to
     * null by closeCaches, after which the next init builds a new one.
     */
    private static CachedMediaLoaderFactory sLoaderFactory;

    /**
     * Creates a {@link BitmapDecoder} with the specified configurations
     * and listener. This BitmapDecoder will in turn hold
     * the cache directories specified in the configurations and will also
     * hold on to storage. If more than one configuration is specified,
     * a {@link MultiBitmapDecoder} is created.
     *
     * @param context A context.
     * @param listener The listener that will get the decoded bitmap.
     * @param configs CacheConfigurations specifying which domains to use.
     * @return The created BitmapDecoder.
     * @throws StorageException Thrown if there was an exception occured while initializing.
     */
    public static BitmapDecoder createDecoder(Context context, BitmapRequestListener listener,
            CacheConfig... configs) throws StorageException {
        BitmapDecoder decoder;
        // A single config returns its decoder unwrapped. Zero configs take the else branch and
        // yield an empty MultiBitmapDecoder, which throws IllegalArgumentException on every
        // request because it has no fallback.
        if (configs.length == 1) {
            decoder = createDecoder(context, configs[0], listener);
        } else {
            MultiBitmapDecoder multiDecoder = new MultiBitmapDecoder();
            BitmapDecoder d;
            for (int i = 0; i < configs.length; i++) {
                d = createDecoder(context, configs[i], listener);
                multiDecoder.addDecoder(d);
                // If several configs are LOCAL, the last one becomes the fallback. Paths no
                // decoder claims are sent to it.
                if (configs[i].getType() == CacheConfig.CacheType.LOCAL) {
                    multiDecoder.setFallbackDecoder(d);
                }
            }
            decoder = multiDecoder;
        }
        return decoder;
    }

    /**
     * Creates a {@link BitmapDecoder} with the specified configuration
     * and listener. This BitmapDecoder will in turn hold
     * the cache directories specified in the configuration and will also
     * hold on to storage.
     *
     * @param context A context.
     * @param config CacheConfigurations specifying which domains to use.
     * @param listener The listener that will get the decoded bitmap.
     * @return The created BitmapDecoder.
     * @throws StorageException Thrown if there was an exception occured while initializing.
     */
    private static BitmapDecoder createDecoder(Context context, CacheConfig config,
            BitmapRequestListener listener) throws StorageException {
        BitmapDecoder decoder;

        // The created decoders keep this context, so the application context is used rather than
        // the caller's.
        Context c = context.getApplicationContext();

        CachedMediaLoaderFactory loaderFactory;
        try {
            // init is called on every create; it does nothing once sLoaderFactory exists.
            synchronized (BitmapDecoderFactory.class) {
                init(c);
                loaderFactory = sLoaderFactory;
            }
        } catch (IOException e) {
            throw new StorageException("IOException occured while initializing loader factory.", e);
        }

        AsyncBitmapLoader loader;
        final int nbrOfDomains = config.getNbrOfDomains();
        Domain[] domains = new Domain[nbrOfDomains];
        try {
            // Each decoder gets its own loader and threads, while domains come from the one shared
            // cache controller.
            loader = loaderFactory.createAsyncCachedLoader(
                    LOADER_THREAD_COUNT, THREAD_PRIORITY,
                    CACHE_THREAD_COUNT, THREAD_PRIORITY);

            for (int i = 0; i < nbrOfDomains; ++i) {
                // Domains are stored in config index order, so the indices returned by the
                // DomainSelector address this array directly.
                domains[i] = loaderFactory.getCacheController()
                        .getDomain(config.getName(i), config.getDiskSize(i));
            }
        } catch (IOException e) {
            throw new StorageException("Exception occured while creating loaders.", e);
        }

        // ONLINE and ONLINE_MISC build the same decoder type and differ only in their domains and
        // selector. URI_STREAM does not use the domains.
        switch (config.getType()) {
            case LOCAL:
                decoder = new LocalBitmapDecoder(
                        loader, listener, domains, config.getDomainSelector());
                break;
            case ONLINE:
            case ONLINE_MISC:
                decoder = new OnlineBitmapDecoder(
                        c, loader, listener, domains, config.getDomainSelector());
                break;
            case URI_STREAM:
                decoder = new InputStreamBitmapDecoder(
                        loader, listener, c);
                break;
            default:
                throw new IllegalArgumentException("Unknown cache config.");
        }
        return decoder;
    }

    /**
     * Clears all files from all cache domains.
     *
     * @param c A context.
     */
    public static void clearPersistentCache(Context c) {
        try {
            // A failed init is only logged. If sLoaderFactory is still null, the next call throws
            // NullPointerException, which the catch below logs. This method therefore never throws
            // an Exception.
            init(c);
        } catch (IOException e) {
            Log.w("Album", "Exception occured while initializing loader factory.", e);
        }

        try {
            sLoaderFactory.getCacheController().clearAllDomains();
        } catch (Exception e) {
            Log.w("Album", "Exception occured while clearing cache.", e);
        }
    }

    /**
     * Initializes internal resources used by the instances of this factory.
     *
     * @param context A context
     * @throws IOException If the cache has sustained an IO error during construction
     * and has potentially discarded some of its contents.
     */
    private static synchronized void init(Context context) throws IOException {
        if (sLoaderFactory == null) {
            sLoaderFactory =
                    new CachedMediaLoaderFactory(CacheConfig.CACHE_BASE_PATH, 209715200);
            // Runs only together with the factory creation, so options are set up once per factory
            // lifetime.
            BitmapOptionsManager.init(context);
        }
    }

    /**
     * Removes the item from the cache
     *
     * @param isDrm True if DRM, otherwise false.
     * @param path The path to the resource
     * @param identity The identity of the item
     * @param c A context
     * @return True if the item was removed, false if could not be removed
     */
    public static boolean removeItemFromCache(boolean isDrm, String path, long identity, Context c) {
        boolean removed = false;
        // Remove DRM cache from Local/Shared cache.
        if (isDrm) {
            Source rm = new DrmFileSource(path, identity);
            CacheController cacheController = null;
            try {
                // Builds its own factory instead of using sLoaderFactory, so it does not depend on
                // init having run.
                cacheController =
                        new CachedMediaLoaderFactory(CacheConfig.CACHE_BASE_PATH, 209715200)
                                .getCacheController();
                Cache localCache = cacheController.getCache();
                if (localCache.contains(rm)) {
                    localCache.remove(rm);
                    removed = true;
                    // Media store observers are notified only when an entry was removed and a
                    // context was given.
                    if (c != null) {
                        c.getContentResolver().notifyChange(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
                    }
                }
            } catch (IOException e) {
                Log.e("Album", "Something went wrong in cache controller.", e);
            } finally {
                if (cacheController != null) {
                    cacheController.close();
                }
            }
        }
        return removed;
    }

    /**
     * Closes all Caches
     */
    public static synchronized void closeCaches() {
        if (sLoaderFactory != null) {
            sLoaderFactory.getCacheController().close();
            sLoaderFactory = null;
        }
    }

    /**
     * Checks whether the orientation has changed.
     *
     * @param bitmap to check orientation from
     * @param width to check orientation from
     * @param height to check orientation from
     * @return true if bitmap orientation and new width and height differ.
     */
    public static boolean hasOrientationChanged(Bitmap bitmap, int width, int height) {
        boolean rotated = false;
        // A null bitmap or a non-positive width or height gives false. Squares count as portrait.
        // For example, a 100x100 bitmap checked against 200x100 returns true.
        if (bitmap != null && width > 0 && height > 0) {
            boolean bitmapIsLandscape = bitmap.getWidth() > bitmap.getHeight();
            boolean isLandscape = width > height;
            rotated = bitmapIsLandscape != isLandscape;
        }
        return rotated;
    }
}
