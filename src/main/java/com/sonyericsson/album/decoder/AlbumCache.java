package com.sonyericsson.album.decoder;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.sonyericsson.album.common.util.PackageManagerUtil;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.drm.DrmStreamFactoryImpl;
import com.sonyericsson.album.util.Preconditions;
import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.DrmStreamFactory;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.HttpCacheConfig;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageCacheConfig;
import com.velnenor.picnic.ImageRequest;
import com.velnenor.picnic.ImageSourceRequest;
import com.velnenor.picnic.ImageThumbnailRequest;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.disklrucache.filestore.ImageAndThumbnailCache;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.thumbnailcache.ImageCacheFactory;
import com.velnenor.picnic.thumbnailcache.RequestOrder;
import com.velnenor.picnic.util.NativeLibraryLoader;
import com.velnenor.picnic.util.ThreadUtil;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The main class that clients interface with to get images to display. Implements the ImageCache
 * interface directly by delegating all calls to the ImageCache instance. This class serves
 * firstly as a wrapper on top of the implementation of the ImageCache interface and secondly to
 * be able to customize ImageCache functions/behaviors that can be applied for all usages of
 * ImageCache.
 */
public final class AlbumCache implements ImageCache {

    /**
     * The default value for use native library.
     */
    public static final boolean DEFAULT_USE_NATIVES = false;

    /**
     * Default value for using file cache.
     */
    public static final boolean DEFAULT_USE_FILE_CACHE = true;

    /**
     * Value given if request is invalid.
     */
    private static final long INVALID_REQUEST_ID = -1;

    // constants for http

    /** Minimal cache expire time in seconds (10 years). */
    private static final int HTTP_MIN_EXPIRE_TIME = 10 * 365 * 24 * 60 * 60;

    /** Default cache expire time in seconds (two hours). */
    private static final int HTTP_DEFAULT_EXPIRE_TIME = 2 * 60 * 60;

    /** Bytes in a megabyte, the size to use for http backing cache size (100 MB). */
    private static final long HTTP_MAX_DISK_SIZE = 100 * 1024 * 1024L;

    /**
     * Passed to ThreadUtil.setBackgroundAffinityEnabled on each cache initialisation.
     */
    private static final boolean USE_BACKGROUND_THREAD_AFFINITY = false;

    // holds the cached picnic index
    private static AtomicReference<CachedPicnicIndex> sCachedPicnicIndex =
            new AtomicReference<CachedPicnicIndex>();
    /**
     * Registered at most once per process; it survives the shared cache being closed and
     * recreated.
     */
    private static AtomicReference<LowMemoryListener> sLowMemoryListener =
            new AtomicReference<LowMemoryListener>();

    // references to the image cache and drm stream factory used
    private static ImageCache sInstance;
    private static DrmStreamFactoryImpl sDrmStreamFactory;
    /**
     * Number of open AlbumCache wrappers sharing sInstance; read and written only under sLock.
     */
    private static int sRefCounter = 0;
    private static final Object sLock = new Object();

    // The hard reference from the atomic ref to the cache impl is to make
    // sure that the implementation does not get garbage collected.
    /** The actual image cache implementation. **/
    private final AtomicReference<ImageCache> mCacheHolder =
            new AtomicReference<ImageCache>();

    /**
     * The memory threshold when we should stop caching images in memory, as a percentage of the
     * total heap size.
     */
    private static final long MIN_FREE_MEM_PERCENT = 30;

    private final Context mContext;

    /** The call stack for close(). */
    private volatile Exception mCallStackForClose;

    /**
     * Creates a new instance with the supplied parameters.
     *
     * @param context The context to use
     * @param cache The ImageCache implementation to use
     */
    private AlbumCache(Context context, ImageCache cache) {
        // A null context is rejected before the cache is stored.
        mContext = Preconditions.checkNotNull(context);
        mCacheHolder.set(cache);
    }

    /**
     * Returns a new AlbumCache instance from the given context. The creation of the lower level
     * ImageCache instance is done in a lazy fashion on first access of this method and reference
     * counting to support several AlbumCache instances to reference the same underlying ImageCache
     * instance.
     *
     * @param context The application context
     *
     * @return An AlbumCache instance bound to the supplied context
     */
    public static AlbumCache getInstance(Context context) {
        ImageCache instance;
        // The shared cache is built on the first request or after the last wrapper closed it.
        // Every caller gets its own wrapper, and each wrapper counts once.
        synchronized (sLock) {
            if (sInstance == null) {
                initImageCache(context);
                sRefCounter = 0;
            }
            instance = sInstance;
            sRefCounter++;
        }
        return new AlbumCache(context, instance);
    }

    private static void initImageCache(Context context) {
        // If this throws, sInstance stays null and sRefCounter is not incremented.
        Context appContext = PackageManagerUtil.getPackageContext(context, "com.sonyericsson.album");
        if (appContext == null) {
            throw new IllegalStateException("Could not convert to album context.");
        }
        NativeLibraryLoader.setNativeLibrariesEnabled(DEFAULT_USE_NATIVES);
        // Must run before createImageCacheConfigs, which reads image sizes from
        // BitmapOptionsManager.
        BitmapOptionsManager.init(appContext);
        ThreadUtil.setBackgroundAffinityEnabled(USE_BACKGROUND_THREAD_AFFINITY);
        RequestOrder requestOrder = RequestOrder.createDynamicPriorityQueue(new RequestComparator());

        ImageCacheConfig cacheConfig = createImageCacheConfigs(appContext);
        ImageCacheFactory imageCacheFactory = new ImageCacheFactory(cacheConfig, requestOrder);
        imageCacheFactory.setUseFileBackedCache(DEFAULT_USE_FILE_CACHE);

        // The index survives a normal close and is reused here. Only forceCloseImageCache or a
        // low-memory callback clears it.
        CachedPicnicIndex cachedPicnicIndex = sCachedPicnicIndex.get();
        if (cachedPicnicIndex == null) {
            ImageAndThumbnailCache index = imageCacheFactory.createDefaultCacheProvider(context);
            cachedPicnicIndex = new CachedPicnicIndex(index);
            // Registered only when a new index is built; repeated calls are ignored once a
            // listener exists.
            addLowMemoryListener(context.getApplicationContext());
        }
        sCachedPicnicIndex.set(cachedPicnicIndex);
        sDrmStreamFactory = new DrmStreamFactoryImpl();

        // Expire times are in seconds: default 7,200 and minimum 315,360,000. The disk limit is
        // 104,857,600 bytes.
        HttpCacheConfig httpCacheConfig = new HttpCacheConfig(
                HTTP_DEFAULT_EXPIRE_TIME, HTTP_MIN_EXPIRE_TIME, HTTP_MAX_DISK_SIZE);
        sInstance = create(context, imageCacheFactory, cacheConfig, httpCacheConfig,
                sDrmStreamFactory, cachedPicnicIndex);
    }

    private static ImageCacheConfig createImageCacheConfigs(Context appContext) {
        List<CacheConfig> configs = AlbumCacheConfigFactory.createCacheConfigs(appContext);
        ImageCacheConfig.Builder builder = new ImageCacheConfig.Builder();
        for (CacheConfig config : configs) {
            int imageQualitySize = BitmapOptionsManager.getImageSize(config.getBitmapQuality());
            builder.addConfig(imageQualitySize, imageQualitySize, config.getBitmapConfig(),
                config.getDiskCacheSize(), config.getMemoryCacheSize(), config.getMemoryPoolSize());
        }

        //The default configuration is used when there is no exact match of
        //the configurations defined in AlbumCacheConfig.
        CacheConfig defaultConfig = AlbumCacheConfigFactory.createGenericCacheConfig(appContext);
        builder.setDefaultConfig(defaultConfig.getDiskCacheSize(), defaultConfig.getMemoryCacheSize(),
                defaultConfig.getMemoryPoolSize());
        // Memory caching is off for all configurations, but the free-memory threshold below is
        // still set.
        builder.setMemoryCachingEnabled(false);
        // The math stays in long before the cast. A 256 MB heap gives 30 * 268,435,456 / 100 =
        // 80,530,636 bytes. The int cast holds while maxMemory stays below about 7.1 GB.
        builder.setMinFreeMemory((int)(MIN_FREE_MEM_PERCENT * Runtime.getRuntime().maxMemory() / 100));
        return builder.create();
    }

    private static ImageCache create(Context context, ImageCacheFactory imageCacheFactory,
            ImageCacheConfig cacheConfig, HttpCacheConfig httpCacheConfig,
            DrmStreamFactory drmStreamFactory, ImageAndThumbnailCache index) {

        return imageCacheFactory.create(context,
                imageCacheFactory.createDefaultSources(
                        httpCacheConfig, imageCacheFactory.createDefaultHttpCacheDomain(
                                context, httpCacheConfig.getMaximumCacheSize(), index),
                        null, context.getContentResolver(), null, drmStreamFactory),
                drmStreamFactory, index);
    }

    @Override
    public void close() {
        this.close(true);
    }

    /**
     * Force a clearing of cache index and thumbnail cache.
     */
    public void forceClose() {
        this.close(false);
    }

    /**
     * Each wrapper releases its reference once. A second close throws IllegalStateException, with
     * the first close's stack as the cause when it was recorded. Passing false also drops the
     * index when this was the last reference.
     */
    private void close(boolean waitIfBusyWriting) {
        ImageCache cache = mCacheHolder.getAndSet(null);
        if (cache != null) {
            mCallStackForClose = new Exception("Close occurred here.");
            closeImageCache(waitIfBusyWriting);
        } else {
            if (mCallStackForClose == null) {
                throw new IllegalStateException("AlbumCache instance already closed, but no call stack is available");
            }
            throw new IllegalStateException("AlbumCache instance already closed.", mCallStackForClose);
        }
    }

    @Override
    public long retrieveImage(ImageRequest request) {
        // An empty path returns INVALID_REQUEST_ID (-1) without reaching the delegate.
        if (setRequestParams(request)) {
            return mCacheHolder.get().retrieveImage(request);
        }
        return INVALID_REQUEST_ID;
    }

    @Override
    public long prefetch(ImageThumbnailRequest request) {
        if (setRequestParams(request)) {
            return mCacheHolder.get().prefetch(request);
        }
        return INVALID_REQUEST_ID;
    }

    @Override
    public InputStream getSourceStream(ImageSourceRequest request) throws PicnicException {
        // An empty path returns null instead of a stream.
        if (setSourceRequestParams(request)) {
            return mCacheHolder.get().getSourceStream(request);
        }
        return null;
    }

    @Override
    public void purgeItemWithKey(String pathOrKey, TaskListener listener) {
        mCacheHolder.get().purgeItemWithKey(pathOrKey, listener);
    }

    @Override
    public void purgeItemWithPath(String path, TaskListener listener) {
        // Null or empty paths are ignored silently.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        mCacheHolder.get().purgeItemWithPath(path, listener);
    }

    @Override
    public boolean cancelRequest(long requestId) {
        return mCacheHolder.get().cancelRequest(requestId);
    }

    @Override
    public void purge(TaskListener listener) {
        mCacheHolder.get().purge(listener);
    }

    @Override
    public ParcelFileDescriptor getThumbnailFile(ImageThumbnailRequest imageRequest,
            CancellationSignal cancellationSignal) throws PicnicException {
        // Unlike retrieveImage, the result is ignored, so an empty-path request still reaches the
        // delegate.
        setRequestParams(imageRequest);
        return mCacheHolder.get().getThumbnailFile(imageRequest, cancellationSignal);
    }

    @Override
    public ParcelFileDescriptor getSourceFile(ImageSourceRequest imageRequest,
            CancellationSignal cancellationSignal) throws PicnicException {
        if (setSourceRequestParams(imageRequest)) {
            return mCacheHolder.get().getSourceFile(imageRequest, cancellationSignal);
        }
        // Here an empty path fails with an IO_ERROR PicnicException instead of returning null.
        throw new PicnicException(new ErrorInfo(
                ErrorInfo.ErrorTypes.IO_ERROR, "Could not set request parameters."));
    }

    @Override
    public ParcelFileDescriptor getThumbnailFile(ImageThumbnailRequest request)
            throws PicnicException {
        setRequestParams(request);
        return mCacheHolder.get().getThumbnailFile(request);
    }

    @Override
    public ParcelFileDescriptor getSourceFile(ImageSourceRequest request) throws PicnicException {
        setSourceRequestParams(request);
        return mCacheHolder.get().getSourceFile(request);
    }

    @Override
    public CacheQueryResult queryCache(CacheQuery query) throws PicnicException {
        return mCacheHolder.get().queryCache(query);
    }

    @Override
    public DecodedImageImpl decodeThumbnail(ImageThumbnailRequest request) throws PicnicException {
        if (setRequestParams(request)) {
            return mCacheHolder.get().decodeThumbnail(request);
        }
        return null;
    }

    @Override
    public DecodedImageImpl decodeThumbnail(ImageThumbnailRequest request, CancellationSignal cancellationSignal)
            throws PicnicException {
        if (setRequestParams(request)) {
            return mCacheHolder.get().decodeThumbnail(request, cancellationSignal);
        }
        return null;
    }

    /**
     * Merges the request parameter list of the request with optional request parameters.
     *
     * @param request The request
     * @return true if the request has a non-empty path
     */
    private boolean setSourceRequestParams(ImageSourceRequest request) {
        if (request.getPath().isEmpty()) {
            return false;
        }
        // The second list is always null, so the request's own list is set back unchanged.
        RequestParameterList mergedList = mergeRequestParameters(
                request.getRequestParameterList(), null);
        request.setRequestParameterList(mergedList);
        return true;
    }

    /**
     * Sets the request parameters and validates the request rotation.
     *
     * @param request The request
     * @return true if the request has a non-empty path
     */
    private boolean setRequestParams(ImageThumbnailRequest request) {
        boolean setSourceRequestParams = setSourceRequestParams(request);
        if (setSourceRequestParams) {
            // Rotation is validated only for requests with a non-empty path.
            PicnicUtils.setValidatedRotation(request, request.getRotation());
            return true;
        }
        return false;
    }

    private RequestParameterList mergeRequestParameters(RequestParameterList first,
            RequestParameterList second) {
        // If either list is null, the other is returned as is; both null gives null. Otherwise a
        // new list holds first's entries, then second's.
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return new RequestParameterList.Builder().add(first).add(second).create();
    }

    private static void closeImageCache(boolean waitIfBusyWriting) {
        synchronized (sLock) {
            sRefCounter--;
            // The last reference closes the shared cache and the DRM stream factory. The index is
            // kept for reuse unless a forced close was asked for.
            if (sRefCounter == 0) {
                sInstance.close();
                sInstance = null;
                sDrmStreamFactory.close();

                if (!waitIfBusyWriting) {
                    forceCloseImageCache();
                }
            } else if (sRefCounter < 0) {
                // More closes than getInstance calls; the counter is left negative.
                throw new IllegalStateException("Picnic already closed.");
            }
        }
    }

    private static void forceCloseImageCache() {
        CachedPicnicIndex cachedPicnicIndex = sCachedPicnicIndex.getAndSet(null);
        if (cachedPicnicIndex != null) {
            cachedPicnicIndex.forceClose();
        }
    }

    /**
     * This locks on the class, not sLock; the listener is bound to the application context.
     */
    private static synchronized void addLowMemoryListener(Context context) {
        if (context != null && sLowMemoryListener.get() == null) {
            LowMemoryListener listener = new LowMemoryListener();
            context.registerComponentCallbacks(listener);
            sLowMemoryListener.set(listener);
        }
    }

    private static class LowMemoryListener implements ComponentCallbacks2 {

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // Not implemented
        }

        @Override
        public void onLowMemory() {
            synchronized (sLock) {
                // The index is dropped only while no wrapper is open; otherwise the notification
                // is ignored.
                if (sRefCounter == 0) {
                    Logger.w("Got low memory notification, setting sCachedPicnicIndex " +
                            "to null.");
                    forceCloseImageCache();
                }
            }
        }

        @Override
        public void onTrimMemory(int level) {
            synchronized (sLock) {
                // Hiding the UI alone never drops the index; every other level does, when no
                // wrapper is open.
                if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    return;
                }

                if (sRefCounter == 0) {
                    Logger.w("Got trim memory notification: " +
                            levelToString(level) + ", setting sCachedPicnicIndex " +
                            "to null.");
                    forceCloseImageCache();
                }
            }
        }

        /**
         * Used only to make the log message readable.
         */
        private String levelToString(int level) {
            switch (level) {
                case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                    return "TRIM_MEMORY_UI_HIDDEN";
                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                    return "TRIM_MEMORY_RUNNING_MODERATE";
                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                    return "TRIM_MEMORY_RUNNING_LOW";
                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                    return "TRIM_MEMORY_RUNNING_CRITICAL";
                case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                    return "TRIM_MEMORY_BACKGROUND";
                case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                    return "TRIM_MEMORY_MODERATE";
                case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                    return "TRIM_MEMORY_COMPLETE";
                default:
                    return "unknown (" + level + ")";
            }
        }
    }

}
