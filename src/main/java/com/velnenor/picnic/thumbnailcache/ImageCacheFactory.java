/*
 * Assembles a running image cache from configuration. The constructor picks a combined
 * decoded-image memory pool and cache and builds an IO factory around a decoding-memory limiter.
 * The create overloads all end in the six-argument create, which starts a controller
 * HandlerThread, collects source readers with their disk domains into a SourceDataReaderSet,
 * registers thumbnail areas on the cache provider, and hands a reader, a writer and the memory
 * structures to ImageCacheImpl. Setters change fields that are read when create runs, so they only
 * affect caches created afterwards. Default sources are built in a fixed order: http, content,
 * resources, local file, DRM; only the http and content pairs can carry a disk domain.
 */
package com.velnenor.picnic.thumbnailcache;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Pair;

import com.velnenor.picnic.CacheDirectorySelectorFactory;
import com.velnenor.picnic.ContentCacheConfig;
import com.velnenor.picnic.DrmRecognizer;
import com.velnenor.picnic.DrmStreamFactory;
import com.velnenor.picnic.HttpCacheConfig;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageCacheConfig;
import com.velnenor.picnic.ImageCacheDomainMonitor;
import com.velnenor.picnic.ImageCacheSpace;
import com.velnenor.picnic.ThumbnailCacheMonitor;
import com.velnenor.picnic.content.ContentUriCache;
import com.velnenor.picnic.content.ContentUriResolver;
import com.velnenor.picnic.datasource.Downloader;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.disklrucache.ReadWriteThumbnailArea;
import com.velnenor.picnic.disklrucache.filestore.DefaultFileImageCache;
import com.velnenor.picnic.disklrucache.filestore.ImageAndThumbnailCache;
import com.velnenor.picnic.disklrucache.metadata.CacheMetadataProvider;
import com.velnenor.picnic.disklrucache.metadata.CacheMetadataProviderFactory;
import com.velnenor.picnic.disklrucache.sqlite.DbCacheMetadataProviderFactory;
import com.velnenor.picnic.downloader.http.HttpDownloaderFactory;
import com.velnenor.picnic.imageio.ImageCacheIO;
import com.velnenor.picnic.imageio.ImageFileInput;
import com.velnenor.picnic.imageio.ImageIOFactory;
import com.velnenor.picnic.imageio.pools.DecodedImageImplCacheAndPool;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.imageio.pools.DecodedImageMemoryCache;
import com.velnenor.picnic.imageio.pools.ImageMemoryCacheAndPool;
import com.velnenor.picnic.util.BlockingMemoryLimiter;
import com.velnenor.picnic.util.Size;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Used to set up the framework to create ImageCache.
 *
 */
public class ImageCacheFactory {
    /**
     * Memory limit for cache writes, passed to ImageCacheImpl.
     */
    private static final int MAX_CACHE_WRITE_MEMORY = 2 * 1024 * 1024;
    /**
     * Android process priority handed to ImageCacheWriter; background priority keeps cache writes
     * below default-priority threads such as the UI thread.
     */
    private static final int WRITE_THREAD_PRIORITY = Process.THREAD_PRIORITY_BACKGROUND;

    /**
     * Default expire age for http downloads, in seconds.
     */
    private static final int DEFAULT_HTTP_EXPIRE_TIME = 7200;

    /**
     * Default minimum expire age for http downloads, in seconds.
     */
    private static final int MIN_HTTP_EXPIRE_TIME = 1800;

    /**
     * To limit the maximum size of the on-disk cache for http downloads.
     */
    private static final long MAX_HTTP_DISK_SIZE = 30L * 1024 * 1024;

    /**
     * To limit the maximum size of the on-disk cache for content downloads.
     * Default is 0 to have no disk-cache for content.
     */
    private static final long MAX_CONTENT_DISK_SIZE = 0;

    /**
     * To automatically put the factory in offline mode, e.g. no downloads,
     * only cache-loadings.
     */
    private static final boolean DEFAULT_HTTP_OFFLINE_MODE = false;

    /**
     * Default number of threads
     */
    private static final int DEFAULT_CORE_NUM_DECODER_THREADS_PER_DOMAIN = 4;
    /**
     * Equal to the core count by default; setNumDecoderThreads can change both, and the current
     * values are handed to ImageReader on each create.
     */
    private static final int DEFAULT_MAX_NUM_DECODER_THREADS_PER_DOMAIN = 4;

    /**
     * Thread count and priority for the http Downloader; only createHttpSource uses these two
     * values.
     */
    private static final int DOWNLOAD_THREADS = 4;
    private static final int DOWNLOADER_THREAD_PRIORITY = Process.THREAD_PRIORITY_BACKGROUND;

    /**
     * Priority handed to ImageReader for its decoder threads.
     */
    private static final int READ_THREAD_PRIORITY = Process.THREAD_PRIORITY_BACKGROUND;
    /**
     * A single static instance, so every factory built with the one-argument constructor hands
     * this same RequestOrder object to its ImageReaders.
     */
    private static final RequestOrder DEFAULT_REQUEST_READ_ORDER = RequestOrder.createStack();

    /**
     * Thumbnail area keys are this prefix plus size and color, or plus "generic" for the default
     * area; each key is also the last argument to the directory selector.
     */
    private static final String CACHE_SUBDIR_PREFIX = "thumbnail-";
    /**
     * Provider name given to every directory selector and to the metadata provider when no name or
     * base directory is given.
     */
    private static final String CACHE_PROVIDER_NAME = "picnic";

    /**
     * Behaviour passed to ImageCacheImpl when the cache-write memory is full.
     */
    private static final int CACHE_WRITE_FULL_BEHAVIOR = 0;

    /**
     * Metadata provider factory used by every createDefaultCacheProvider overload through
     * createMetadataProvider; the default is the SQLite-backed factory.
     */
    private volatile CacheMetadataProviderFactory mFactory = new DbCacheMetadataProviderFactory();

    /**
     * Each create call starts a new HandlerThread with this name, so several caches mean several
     * threads sharing one name.
     */
    private static final String THREAD_NAME = "ImageCacheImpl-controller thread";
    /**
     * Used both as the domain key in addImageDomain and as the directory-selector name for the
     * http domain.
     */
    public static final String ONLINE_CACHE_NAME = "OnlineCache";
    /**
     * Domain key and directory-selector name for the content domain; it is only registered when
     * the content size limit is not 0.
     */
    public static final String CONTENT_CACHE_NAME = "ContentCache";

    /**
     * When true and the device runs API 19 or later, the constructor uses ImageMemoryCacheAndPool;
     * otherwise it falls back to DecodedImageImplCacheAndPool.
     */
    private static boolean USE_KITKAT_POOL = true;

    // Decoder threads:
    private volatile int mCoreNumDecoderThreadsPerDomain = DEFAULT_CORE_NUM_DECODER_THREADS_PER_DOMAIN;
    /**
     * Volatile so a value set from another thread is seen by the next create; caches already built
     * keep the counts they were given.
     */
    private volatile int mMaxNumDecoderThreadsPerDomain = DEFAULT_MAX_NUM_DECODER_THREADS_PER_DOMAIN;
    /**
     * Used to set up the thumbnail-sets
     */
    private volatile CacheDirectorySelectorFactory mCacheDirSelector = new DefaultCacheDirectorySelectorFactory();

    /**
     * Passed to ImageCacheImpl.start on every create; null means no open call-back.
     */
    private volatile ImageCache.TaskListener mOpenListener;

    /**
     * Supplies parallel-decoding memory, memory-caching switch, cache directory, compression
     * quality and the list of thumbnail areas.
     */
    private final ImageCacheConfig mCacheConfig;

    // Memory management
    private volatile DecodedImageImplMemoryPool mMemPool;
    /**
     * Null when memory caching is disabled in the config; passed unchanged to ImageCacheImpl,
     * while mMemPool is always set by the constructor.
     */
    private volatile DecodedImageMemoryCache mMemCache;

    // IO:
    private final ImageIOFactory mIOFactory;
    /**
     * Order object handed to each ImageReader that create builds.
     */
    private final RequestOrder mRequestReadOrder;

    /**
     * Uses the shared DEFAULT_REQUEST_READ_ORDER instance.
     */
    public ImageCacheFactory(ImageCacheConfig cacheConfig) {
        this(cacheConfig, DEFAULT_REQUEST_READ_ORDER);
    }

    public ImageCacheFactory(ImageCacheConfig cacheConfig, RequestOrder requestReadOrder) {

        if (cacheConfig == null) {
            throw new IllegalArgumentException("CacheConfig may not be null.");
        }

        // One limiter, sized by the config's maximum parallel decoding memory, is shared by every
        // cache IO and file IO this factory later creates through mIOFactory.
        BlockingMemoryLimiter memoryLimiter = new BlockingMemoryLimiter(
                cacheConfig.getMaxParallelDecodingMemory());

        // TODO: Should configure this:
        final int lowMemoryFocus = 1;

        // Every ImageCacheIO and ImageFileInput from createDefaultCacheIO and
        // createDefaultImageDecoder comes from this one factory and shares its limiter.
        mIOFactory = new ImageIOFactory(lowMemoryFocus, memoryLimiter);

        mCacheConfig = cacheConfig;

        mRequestReadOrder = requestReadOrder;

        // Both locals end up pointing at one object, so by default the pool and the cache share
        // the same memory.
        DecodedImageMemoryCache memCache;
        DecodedImageImplMemoryPool memPool;

        // API 19 is KitKat; for example on API 18 the else branch runs and
        // DecodedImageImplCacheAndPool is used for both roles.
        if (USE_KITKAT_POOL && Build.VERSION.SDK_INT >= 19) {
            ImageMemoryCacheAndPool cache = new ImageMemoryCacheAndPool(mCacheConfig);
            memPool = cache;
            memCache = cache;
        } else {
            DecodedImageImplCacheAndPool cache = new DecodedImageImplCacheAndPool(mCacheConfig);
            memPool = cache;
            memCache = cache;
        }

        // Disabling memory caching only drops the cache reference; the same object is still kept
        // below as the memory pool.
        if (cacheConfig.isMemoryCachingEnabled()) {
            mMemCache = memCache;
        } else {
            mMemCache = null;
        }

        mMemPool = memPool;
    }

    /**
     * Set the number of threads allocated to decode the images from the disk cache.
     *
     * @param coreNumThreadsPerDomain Basic number of threads in the pool.
     * @param maxNumThreadsPerDomain  Max number of threads in the pool.
     */
    public void setNumDecoderThreads(int coreNumThreadsPerDomain, int maxNumThreadsPerDomain) {
        // Stored as given, with no check that max is at least core; the values are read only when
        // create builds an ImageReader.
        mCoreNumDecoderThreadsPerDomain = coreNumThreadsPerDomain;
        mMaxNumDecoderThreadsPerDomain = maxNumThreadsPerDomain;
    }

    /**
     * Returns the pool chosen by the constructor unless setMemoryPool replaced it.
     */
    public DecodedImageImplMemoryPool getMemoryPool() {
        return mMemPool;
    }

    /**
     * May return null when memory caching is disabled in the config and no cache was set later.
     */
    public DecodedImageMemoryCache getMemoryCache() {
        return mMemCache;
    }

    /**
     * Returns this for chaining; set it before createDefaultCacheIO, createDefaultImageDecoder and
     * create, because each of these reads mMemPool when it runs.
     */
    public ImageCacheFactory setMemoryPool(DecodedImageImplMemoryPool memPool) {
        mMemPool = memPool;
        return this;
    }

    /**
     * Returns this for chaining; the value is read when create builds ImageCacheImpl, so earlier
     * caches keep their old memory cache.
     */
    public ImageCacheFactory setMemoryCache(DecodedImageMemoryCache memCache) {
        mMemCache = memCache;
        return this;
    }

    /**
     * Has no effect.
     *
     * @param useFileBackedCache ignored.
     * @deprecated
     */
    @Deprecated
    public void setUseFileBackedCache(boolean useFileBackedCache) {
    }

    /**
     * Set a factory to be used to decide what directories
     * the cache should be mapped to. The selection is likely to
     * be based on the capabilities of the device.
     * If one is not set, the Factory will use the default factory for mapping
     * cache-sets to the device capabilities.
     * <p/>
     * ONLY call this method before any ImageCache has been created.
     *
     * @param selector a CacheDirectorySelectorFactory providing selector for the cache-directories.
     */
    public void setCacheDirectorySelector(CacheDirectorySelectorFactory selector) {
        // Read by createDefaultHttpCacheDomain, createDefaultContentCacheDomain and create, so a
        // later change splits directory choices between domains already added and thumbnail areas
        // not yet added.
        mCacheDirSelector = selector;
    }

    /**
     * Set a listener to make a call-back when the opening of an image-cache is completed.
     *
     * @param listener an instance of TaskListener. When setting this to null, the call-back
     *                 functionality is disabled.
     */
    public void setOpenListener(ImageCache.TaskListener listener) {
        // Read on each create and handed to ImageCacheImpl.start.
        mOpenListener = listener;
    }

    /**
     * Uses the ImageCacheConfig given in the constructor.
     * The folder is set up according to the path on device and the General cache
     * Uses creator values to set up the internal thumbnailsets.
     * NOT thread-safe!
     *
     * @return the ImageCache that can be further modified.
     */
    public ImageCache create(Context context,
                             HttpCacheConfig cacheConfig,
                             ContentCacheConfig contentCacheConfig,
                             DrmStreamFactory drmStreamFactory) {

        // The provider built here uses the "picnic" name, a file-backed cache and no consistency
        // check.
        return create(context,
                cacheConfig,
                contentCacheConfig,
                drmStreamFactory,
                createDefaultCacheProvider(context));
    }

    public ImageCache create(Context context,
                             HttpCacheConfig cacheConfig,
                             ContentCacheConfig contentCacheConfig,
                             DrmStreamFactory drmStreamFactory,
                             ImageAndThumbnailCache cacheProvider) {


        // With a null http config the disk limit falls back to 30 MiB, that is 30 × 1024 × 1024 =
        // 31457280 bytes.
        long maxHttpSize;
        if (cacheConfig != null) {
            maxHttpSize = cacheConfig.getMaximumCacheSize();
        } else {
            maxHttpSize = MAX_HTTP_DISK_SIZE;
        }
        // With a null content config the limit is 0, which makes createDefaultContentCacheDomain
        // return null so content has no disk domain.
        long maxContentSize;
        if (contentCacheConfig != null) {
            maxContentSize = contentCacheConfig.getMaximumCacheSize();
        } else {
            maxContentSize = MAX_CONTENT_DISK_SIZE;
        }

        // Both domains are registered on cacheProvider first because the source readers are built
        // around them.
        ImageCacheDomain httpDomain = createDefaultHttpCacheDomain(context,
                maxHttpSize, cacheProvider);
        ImageCacheDomain contentDomain = createDefaultContentCacheDomain(context,
                maxContentSize, cacheProvider);

        List<Pair<SourceDataReader, ImageCacheDomain>> sources = createDefaultSources(
                cacheConfig,
                httpDomain,
                contentCacheConfig,
                context.getContentResolver(),
                contentDomain,
                drmStreamFactory
        );

        // drmStreamFactory is handed on as the DrmRecognizer too, so one object both opens DRM
        // streams and recognizes restricted files.
        return create(context,
                sources,
                drmStreamFactory,
                cacheProvider);
    }

    /**
     * @param context        Must be non-null.
     * @param sources        The list of sources that can be used to acquire data.
     * @param decoder        Used to decode external source files. Also used to create
     *                       thumbnail files on the cache storage. Must be non-null.
     * @param cacheIO        Used to read and write thumbnails to cache. Must be non-null.
     * @param drmRecognizer  The recognizer to find restricted files.
     * @param cacheProvider  The interweaved view of the disk used to index cache files.
     * @return the created ImageCache.
     */
    public ImageCache create(Context context,
                             List<Pair<SourceDataReader, ImageCacheDomain>> sources,
                             ImageFileInput decoder,
                             ImageCacheIO cacheIO,
                             DrmRecognizer drmRecognizer,
                             ImageAndThumbnailCache cacheProvider) {

        // The thread must be started before getLooper is called; HandlerThread.getLooper returns
        // null for a thread that is not alive.
        HandlerThread imageCacheImplThread = new HandlerThread(THREAD_NAME);
        imageCacheImplThread.start();

        // Pairs are added in list order, so the set sees sources in the order the caller listed
        // them.
        SourceDataReaderSet sourceSet = new SourceDataReaderSet();
        for (Pair<SourceDataReader, ImageCacheDomain> pair : sources) {
            sourceSet.add(pair.first, pair.second);
        }

        // Thumbnail areas are registered on the provider before the reader and writer are built,
        // using the current directory selector and the constructor's config.
        createThumbnailCacheSet(cacheProvider, mCacheDirSelector, context, mCacheConfig);

        // The decoder thread counts and the memory pool are read here, so setters called after
        // this point do not reach this cache.
        ImageReader imageReader = new ImageReader(
                cacheProvider,
                cacheIO,
                decoder,
                mMemPool,
                READ_THREAD_PRIORITY,
                mRequestReadOrder,
                mCoreNumDecoderThreadsPerDomain,
                mMaxNumDecoderThreadsPerDomain);

        ImageCacheWriter imageCacheWriter = new ImageCacheWriter(
                cacheProvider,
                cacheIO,
                WRITE_THREAD_PRIORITY);

        // getLooper blocks until the started thread has prepared its looper.
        Looper looper = imageCacheImplThread.getLooper();

        // The memory cache passed here may be null when memory caching is off; the write limit is
        // 2 × 1024 × 1024 = 2097152 bytes.
        ImageCacheImpl imageCache = new ImageCacheImpl(
                cacheProvider,
                sourceSet,
                drmRecognizer,
                imageReader,
                imageCacheWriter,
                mMemCache,
                mMemPool,
                MAX_CACHE_WRITE_MEMORY,
                CACHE_WRITE_FULL_BEHAVIOR);

        // The handler holds ImageCacheImpl only through a WeakReference, so messages queued on the
        // controller looper do not by themselves keep the cache reachable.
        imageCache.start(
                new ImageCacheImplHandler(new WeakReference<ImageCacheImpl>(imageCache),
                        looper),
                mOpenListener);

        return imageCache;
    }

    public ImageCache create(Context context,
                             List<Pair<SourceDataReader, ImageCacheDomain>> sources,
                             DrmRecognizer drmRecognizer,
                             ImageAndThumbnailCache cache) {

        // Both come from mIOFactory with the current mMemPool, so they share the decoding-memory
        // limiter and the pool.
        ImageFileInput decoder = createDefaultImageDecoder();
        ImageCacheIO cacheIO = createDefaultCacheIO();

        return create(context, sources, decoder, cacheIO, drmRecognizer, cache);
    }

    /**
     * Builds the five default pairs in order: http, content, resources, local file, DRM; the
     * content pair's domain may be null, and the last three always pair with null.
     */
    public List<Pair<SourceDataReader, ImageCacheDomain>> createDefaultSources(
            HttpCacheConfig cacheConfig,
            ImageCacheDomain httpDomain,
            ContentCacheConfig contentCacheConfig,
            ContentResolver contentResolver,
            ImageCacheDomain contentDomain,
            DrmStreamFactory drmStreamFactory) {

        List<Pair<SourceDataReader, ImageCacheDomain>> sources
                = new ArrayList<Pair<SourceDataReader, ImageCacheDomain>>();

        sources.add(createHttpSource(cacheConfig, httpDomain));
        sources.add(createContentSource(contentCacheConfig,
                contentResolver,
                contentDomain));
        sources.add(createResourcesSource(contentResolver));
        sources.add(createLocalFileSource());
        sources.add(createDrmSource(drmStreamFactory));

        return sources;
    }


    /**
     * Creates the List of SourceDataReader and their respective domains, based on the provided
     * configurations. Also initialize and configure the created domains.
     */
    public List<Pair<SourceDataReader, ImageCacheDomain>> createDefaultSourcesAndCaches(
            Context context,
            ImageAndThumbnailCache cacheProvider,
            HttpCacheConfig cacheConfig,
            ContentCacheConfig contentCacheConfig,
            ContentResolver contentResolver,
            DrmStreamFactory drmStreamFactory) {

        // Same fallback as create: 31457280 bytes for http and 0 for content when a config is
        // null.
        long maxHttpSize;
        if (cacheConfig != null) {
            maxHttpSize = cacheConfig.getMaximumCacheSize();
        } else {
            maxHttpSize = MAX_HTTP_DISK_SIZE;
        }

        long maxContentSize;
        if (contentCacheConfig != null) {
            maxContentSize = contentCacheConfig.getMaximumCacheSize();
        } else {
            maxContentSize = MAX_CONTENT_DISK_SIZE;
        }

        // Unlike createDefaultSources, the domains are created and registered on cacheProvider
        // here before the pairs are built.
        ImageCacheDomain httpDomain = createDefaultHttpCacheDomain(context,
                maxHttpSize, cacheProvider);
        ImageCacheDomain contentDomain = createDefaultContentCacheDomain(context,
                maxContentSize, cacheProvider);

        List<Pair<SourceDataReader, ImageCacheDomain>> sources
                = new ArrayList<Pair<SourceDataReader, ImageCacheDomain>>();

        sources.add(createHttpSource(cacheConfig, httpDomain));
        sources.add(createContentSource(contentCacheConfig,
                contentResolver,
                contentDomain));
        sources.add(createResourcesSource(contentResolver));
        sources.add(createLocalFileSource());
        sources.add(createDrmSource(drmStreamFactory));

        return sources;
    }

    /**
     * Creates the ImageCacheDomain for Http data caching.
     */
    public ImageCacheDomain createDefaultHttpCacheDomain(Context context, long maxHttpSize,
                                                         ImageAndThumbnailCache cacheProvider) {

        // The directory selector gets the config's cache directory, the "picnic" provider name and
        // "OnlineCache", and the domain is limited to maxHttpSize bytes.
        return cacheProvider.addImageDomain(
                ONLINE_CACHE_NAME,
                mCacheDirSelector.createDirectorySelector(
                        context,
                        mCacheConfig.getCacheDirectory(),
                        CACHE_PROVIDER_NAME,
                        ONLINE_CACHE_NAME),
                maxHttpSize);
    }

    /**
     * Creates the ImageCacheDomain for content caching.
     * Returns null when the maximum size is 0.
     */
    public ImageCacheDomain createDefaultContentCacheDomain(Context context,
                                                            long maxContentSize, ImageAndThumbnailCache cacheProvider) {
        // Only exactly 0 returns null; any other value is handed to addImageDomain as the size
        // limit.
        if (maxContentSize == 0) {
            return null;
        }

        return cacheProvider.addImageDomain(
                CONTENT_CACHE_NAME,
                mCacheDirSelector.createDirectorySelector(
                        context,
                        mCacheConfig.getCacheDirectory(),
                        CACHE_PROVIDER_NAME,
                        CONTENT_CACHE_NAME),
                maxContentSize);
    }

    public Pair<SourceDataReader, ImageCacheDomain> createHttpSource(
            HttpCacheConfig cacheConfig,
            ImageCacheDomain httpDomain) {

        // Defaults are 7200 s (two hours) and 1800 s (thirty minutes), online mode, no monitor; a
        // non-null config replaces all four values.
        int expire = DEFAULT_HTTP_EXPIRE_TIME;
        int minExpire = MIN_HTTP_EXPIRE_TIME;
        boolean isOffline = DEFAULT_HTTP_OFFLINE_MODE;
        ImageCacheDomainMonitor monitor = null;

        if (cacheConfig != null) {
            expire = cacheConfig.getDefaultExpireAgeSeconds();
            minExpire = cacheConfig.getMinimumExpireAgeSeconds();
            monitor = cacheConfig.getMonitor();
            isOffline = cacheConfig.getOfflineMode();
        }

        // httpDomain is dereferenced here when a monitor is set, so a config with a monitor needs
        // a non-null domain.
        if (monitor != null) {
            httpDomain.addMonitor(monitor);
        }

        // Prepare the downloader logic:
        HttpDownloaderFactory downloaderFactory = new HttpDownloaderFactory(
                expire,
                minExpire,
                httpDomain,
                isOffline);

        // Four download threads at background priority, all tied to httpDomain through the
        // factory.
        Downloader downloader = downloaderFactory.create(
                DOWNLOAD_THREADS,
                DOWNLOADER_THREAD_PRIORITY);
        SourceDataReader sourceDataReader = new DownloaderSourceDataReader(downloader);
        return new Pair<SourceDataReader, ImageCacheDomain>(sourceDataReader, httpDomain);
    }

    public Pair<SourceDataReader, ImageCacheDomain> createContentSource(
            ContentCacheConfig cacheConfig,
            ContentResolver contentResolver,
            ImageCacheDomain contentDomain) {

        // -1 is the expiry handed to ContentUriCache when no content config is given.
        int expire = -1;
        ImageCacheDomainMonitor monitor = null;

        if (cacheConfig != null) {
            monitor = cacheConfig.getMonitor();
            expire = cacheConfig.getExpiryTime();
        }

        // The content domain is null when content caching is disabled.
        if (monitor != null && contentDomain != null) {
            contentDomain.addMonitor(monitor);
        }

        // contentDomain may be null here, in which case ContentUriCache gets no disk domain.
        ContentUriCache contentUriCache = new ContentUriCache(contentResolver,
                expire,
                contentDomain);
        SourceDataReader sourceDataReaderC = new ContentSourceDataReader(contentUriCache);
        return new Pair<SourceDataReader, ImageCacheDomain>(sourceDataReaderC, contentDomain);
    }

    public Pair<SourceDataReader, ImageCacheDomain> createResourcesSource(
            ContentResolver contentResolver) {

        // Resources, local files and DRM sources pair with a null domain, so they have no disk
        // domain of their own.
        ContentUriResolver contentUriResolver = new ContentUriResolver(contentResolver);
        SourceDataReader sourceDataReader = new ResourcesSourceDataReader(contentUriResolver);
        return new Pair<SourceDataReader, ImageCacheDomain>(sourceDataReader, null);
    }

    public Pair<SourceDataReader, ImageCacheDomain> createLocalFileSource() {
        SourceDataReader sourceDataReader = new LocalSourceDataReader();
        return new Pair<SourceDataReader, ImageCacheDomain>(sourceDataReader, null);
    }

    /**
     * Creates the SourceDataReader for drm images.
     *
     * @return The created SourceDataReader
     */
    public Pair<SourceDataReader, ImageCacheDomain> createDrmSource(
            DrmStreamFactory drmStreamFactory) {

        SourceDataReader sourceDataReader = new DrmSourceDataReader(drmStreamFactory);
        return new Pair<SourceDataReader, ImageCacheDomain>(sourceDataReader, null);
    }

    public ImageAndThumbnailCache createDefaultCacheProvider(String cacheProviderName,
                                                             Context context) {
        // The monitor is built from the application context, not from the context passed in.
        DiskMonitorImpl monitor = new DiskMonitorImpl(context.getApplicationContext());
        CacheMetadataProvider provider = createMetadataProvider(cacheProviderName, context,
                false);
        // Defaults for this overload: file-backed cache on, consistency check off, and the
        // metadata provider also gets false.
        return new DefaultFileImageCache(provider, context, monitor, true, false);
    }

    public ImageAndThumbnailCache createDefaultCacheProvider(String cacheProviderName,
                                                             Context context,
                                                             boolean useFileBackedCache,
                                                             boolean checkCacheConsistency) {
        // The consistency flag goes to both the metadata provider and DefaultFileImageCache, so
        // the two always agree.
        DiskMonitorImpl monitor = new DiskMonitorImpl(context.getApplicationContext());
        CacheMetadataProvider provider = createMetadataProvider(cacheProviderName, context,
                checkCacheConsistency);
        return new DefaultFileImageCache(provider, context, monitor, useFileBackedCache,
                checkCacheConsistency);
    }

    public ImageAndThumbnailCache createDefaultCacheProvider(Context context) {
        DiskMonitorImpl monitor = new DiskMonitorImpl(context.getApplicationContext());
        // Same as the named overload but with the "picnic" provider name.
        CacheMetadataProvider provider = createMetadataProvider(CACHE_PROVIDER_NAME, context,
                false);
        return new DefaultFileImageCache(provider, context, monitor, true, false);
    }

    public ImageAndThumbnailCache createDefaultCacheProvider(Context context,
                                                             boolean useFileBackedCache,
                                                             boolean checkCacheConsistency) {
        DiskMonitorImpl monitor = new DiskMonitorImpl(context.getApplicationContext());
        CacheMetadataProvider provider = createMetadataProvider(CACHE_PROVIDER_NAME, context,
                checkCacheConsistency);
        return new DefaultFileImageCache(provider, context, monitor, useFileBackedCache,
                checkCacheConsistency);
    }

    /**
     * Keys the metadata provider by a base directory instead of a provider name; context is still
     * used for the disk monitor and the file cache.
     */
    public ImageAndThumbnailCache createDefaultCacheProvider(File baseThumbnailDir,
                                                             Context context) {
        DiskMonitorImpl monitor = new DiskMonitorImpl(context.getApplicationContext());
        CacheMetadataProvider provider = createMetadataProvider(baseThumbnailDir,
                false);
        return new DefaultFileImageCache(provider, context, monitor, true, false);
    }

    public ImageAndThumbnailCache createDefaultCacheProvider(File baseThumbnailDir,
                                                             Context context,
                                                             boolean useFileBackedCache,
                                                             boolean checkCacheConsistency) {
        DiskMonitorImpl monitor = new DiskMonitorImpl(context.getApplicationContext());
        CacheMetadataProvider provider = createMetadataProvider(baseThumbnailDir,
                checkCacheConsistency);
        return new DefaultFileImageCache(provider, context, monitor, useFileBackedCache,
                checkCacheConsistency);
    }

    public ImageCacheIO createDefaultCacheIO() {
        // Compression quality comes from the constructor's config; the pool is read now, so a
        // later setMemoryPool does not reach this IO.
        return mIOFactory.createCacheIO(mMemPool, mCacheConfig.getCompressionQuality());
    }

    public ImageFileInput createDefaultImageDecoder() {
        // Uses the current mMemPool and the shared decoding-memory limiter.
        return mIOFactory.createFileIO(mMemPool);
    }

    public CacheDirectorySelectorFactory createDefaultCacheDirectorySelectorFactory() {
        // Returns a new instance each call and does not change mCacheDirSelector.
        return new DefaultCacheDirectorySelectorFactory();
    }

    /*
     *
     * Internal helper:
     */

    /**
     * Create the thumbnail sets based on the ImageCacheConfig.
     *
     * @param cacheProvider     The full image file-cache representation.
     * @param cacheDirFactory   Used to decide directory placements.
     * @param context           Context of this application.
     * @param thumbnailSetProps Instructions about formatting of the thumbnails.
     */
    private static void createThumbnailCacheSet(ImageAndThumbnailCache cacheProvider,
                                                CacheDirectorySelectorFactory cacheDirFactory,
                                                Context context,
                                                ImageCacheConfig thumbnailSetProps) {

        // The monitor is optional; when null no area gets a monitor.
        ThumbnailCacheMonitor monitor = thumbnailSetProps.getMonitor();
        File cacheDirectory = thumbnailSetProps.getCacheDirectory();
        List<ImageCacheSpace> list = thumbnailSetProps.getConfigList();

        ReadWriteThumbnailArea thumbnailSetReadWrite;

        // One thumbnail area is added per ImageCacheSpace in the config list, in list order.
        for (int i = 0; i < list.size(); i++) {
            Size size = list.get(i).getSize();
            Bitmap.Config color = list.get(i).getColor();

            // For a space whose color is RGB_565 the key is "thumbnail-" + size.toString() +
            // "-RGB_565"; two spaces with the same size and color give the same key.
            String cacheKey = CACHE_SUBDIR_PREFIX + size + "-" + color.name();

            thumbnailSetReadWrite = cacheProvider.addThumbnailArea(
                    cacheKey,
                    cacheDirFactory.createDirectorySelector(context,
                            cacheDirectory,
                            CACHE_PROVIDER_NAME,
                            cacheKey),
                    list.get(i));

            if (monitor != null) {
                thumbnailSetReadWrite.addMonitor(monitor);
            }
        }

        // The generic area is added only when the config has a default space, after all sized
        // areas.
        ImageCacheSpace defaulConfig = thumbnailSetProps.getConfigDefault();

        if (defaulConfig != null) {

            // Key is always "thumbnail-generic", used both for the area and its directory.
            String cacheKey = CACHE_SUBDIR_PREFIX + "generic";

            thumbnailSetReadWrite = cacheProvider.addThumbnailArea(
                    cacheKey,
                    cacheDirFactory.createDirectorySelector(context,
                            cacheDirectory,
                            CACHE_PROVIDER_NAME,
                            cacheKey),
                    defaulConfig);

            if (monitor != null) {
                thumbnailSetReadWrite.addMonitor(monitor);
            }
        }
    }

    private CacheMetadataProvider createMetadataProvider(String cacheProviderName, Context context,
                                                         boolean checkCacheConsistency) {
        // Delegates to mFactory, so whichever metadata factory is set decides how names map to
        // storage.
        return mFactory.create(cacheProviderName, context, checkCacheConsistency);
    }

    private CacheMetadataProvider createMetadataProvider(File baseThumbnailDir,
                                                         boolean checkCacheConsistency) {
        // Base-directory variant; no context is passed to the metadata factory.
        return mFactory.create(baseThumbnailDir, checkCacheConsistency);
    }

}
