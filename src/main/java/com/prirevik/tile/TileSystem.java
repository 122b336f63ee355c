package com.prirevik.tile;

import android.graphics.Bitmap;
import android.net.Uri;

import com.prirevik.tile.imageinfo.ImageInfoProvider;
import com.prirevik.tile.imageinfo.RequestObject;
import com.prirevik.tile.producer.TileJob;
import com.prirevik.tile.producer.TileProducer;
import com.prirevik.tile.util.CPUInfo;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The TileSystem class manages the services required by the library, such as
 * the tile cache, the tile producer and the request scheduler. It controls how
 * tiles are produced and consumed.
 * 
 * @see TileCache
 * @see TileRequester
 * @see ImageInfoProvider
 * 
 */
public final class TileSystem {
    public static final int TILE_LEVELS = 8;
    public static final int TILESYSTEM_SAVE_LEVEL = 1;
    public static final int MAX_NBR_OF_VIEWS = 5;

    private static final int DEFAULT_TILECACHE_SIZE = 800;
    private static final int DEFAULT_TILE_SIZE = 256;
    private static final int DEFAULT_BITMAP_POOL_SIZE = 20;

    public static final int CACHETYPE_OBJECT = 1;
    public static final int CACHETYPE_OBJECT_PRIORITIZED = 2;

    private static TileSystem INSTANCE = null;

    private TileProducer mTileProducer = null;
    private ImageInfoProvider mImageInfoProvider = null;

    private int mRefCount = 0;
    private volatile boolean mInitialized = false;
    private boolean mStarted = false;
    private String mStoragePath = null;
    private int mTileSize = DEFAULT_TILE_SIZE;

    private Bitmap.Config mConfig = Bitmap.Config.ARGB_8888;

    private TileCache mTileCache = null;
    private int mTileCacheSize = DEFAULT_TILECACHE_SIZE;
    private int mNumberOfViews = MAX_NBR_OF_VIEWS;
    private int mBitmapPoolSize = DEFAULT_BITMAP_POOL_SIZE;

    final private TileRequestScheduler mScheduler = new TileRequestScheduler();
    final private ArrayList<TileRequester> mTileRequesters = new ArrayList<TileRequester>();
    final private ArrayList<ConfigurationChangedListener> mConfigurationChangedListeners = new ArrayList<ConfigurationChangedListener>();

    private final static String LIB_NAME = "instantview";
    private static boolean mLibraryIsLoaded = false;
    /**
     * Static lock shared by deinit and the setup worker, so a deinit cannot interleave with native
     * setup or with the worker taking the first reference.
     */
    private static final Object mRefCountGuard = new Object();

    private TileSystem() {
    }

    /**
     * Gets the instance.
     * 
     * @return the instance
     */
    public static TileSystem getInstance() {
        // Created lazily on the first call; later calls return the same instance.
        if (INSTANCE == null) {
            INSTANCE = new TileSystem();
        }
        return INSTANCE;
    }

    /**
     * Initializes the object and configures storage and decoding properties for
     * later use.
     * 
     * @param storagePath mandatory String containing path to be used for storage
     * @param colorConfiguration which color mode to be used, must be of type Bitmap.Config.ARGB_8888 or Config.RGB_565
     * @param maxStorageSize max size allocated for storage, must be larger than 0
     * @param tileSize tile size to use, must be larger than 0
     * @param numberOfViews how many views are expected to use the API
     * @param bitmapPoolsize size of the bitmap pool, must be larger than 0
     */
    public synchronized void initAndConfigure(String storagePath, Bitmap.Config colorConfiguration, int maxStorageSize, int tileSize,
            int numberOfViews, int bitmapPoolsize) {
        if (storagePath == null) {
            throw new IllegalArgumentException("Storage path is null");
        } else if (colorConfiguration == Bitmap.Config.ARGB_8888 || colorConfiguration == Bitmap.Config.RGB_565) {
            mConfig = colorConfiguration;
        } else {
            throw new IllegalArgumentException("Illegal color mode");
        }
        if (maxStorageSize <= 0) {
            throw new IllegalArgumentException("maxStorageSize must be larger than 0");
        }
        if (tileSize > 0) {
            mTileSize = tileSize;
        } else {
            throw new IllegalArgumentException("tileSize must be larger than 0");
        }
        if (numberOfViews <= 0) {
            throw new IllegalArgumentException("nbrOfViews must be larger than 0");
        } else {
            mNumberOfViews = numberOfViews;
        }
        if (bitmapPoolsize <= 0) {
            throw new IllegalArgumentException("bitmapPoolSize must be larger than 0");
        } else {
            mBitmapPoolSize = bitmapPoolsize;
        }

        // The first path given stays in force until the last deinit clears it; a later call with a
        // different path keeps the old one and only logs a warning.
        if (mStoragePath == null || mStoragePath.equals(storagePath)) {
            mStoragePath = storagePath;
        } else {
            LogUtil.w("TileSystem earlier initialized with different cache path. Keeping the old path");
        }

        // The native setup is done on a worker thread, which also takes the first reference
        if (mRefCount == 0) {
            // The count stays zero until the worker has run, so mInitialized is still false when
            // this returns and removeTiles, putTileJob and putInfoRequest do not take effect yet.
            Thread setupWorkerThread = new SetupWorkerThread(maxStorageSize);
            setupWorkerThread.start();
        } else {
            // With references already held, this call only adds one; maxStorageSize is not applied
            // on this path.
            ++mRefCount;
        }
    }

    /**
     * Sets the Priority for internal threads
     * 
     * @param storageThreadPrio STORAGE_THREAD
     * @param decodeThreadPrio DECODE_THREAD
     * @param storageSavePrio STORAGE_SAVE_THREAD
     * @param infoPrio IMAGEINFO_THREAD
     * 
     * @see TileRequestScheduler
     */
    public void setThreadPriorities(int storageThreadPrio, int decodeThreadPrio, int storageSavePrio, int infoPrio) {
        mScheduler.setThreadPriorities(storageThreadPrio, decodeThreadPrio, storageSavePrio, infoPrio);
    }

    /**
     * Reference counted deinit of the tile system. The last call releases the native
     * resources and stops the tile producer.
     */

    public synchronized void deinit() {
        synchronized(mRefCountGuard) {
        --mRefCount;

        // Each deinit must match one initialization; an extra call throws.
        if(mRefCount < 0)
            throw new IllegalStateException("reference count is negative");

        // Last reference: release native state, drop all requesters and listeners, stop the
        // producer, and clear config and path so the next initAndConfigure may choose a new path.
        // getBitmapConfig returns null until then.
        if (mRefCount == 0) {
            JNI.deinit();
            mTileRequesters.clear();
            mConfigurationChangedListeners.clear();
            mTileProducer.stop();
            mTileProducer.deinit();
            mInitialized = false;
            mConfig = null;
            mStoragePath = null;
        }
        }
    }

    /**
     * Configures storage and decoder.
     * 
     * @param maxStorageSize given size
     * @param tileSize is the maximal allowed tilesize
     * @param colorConfiguration which color mode to be used, must be of type Bitmap.Config.ARGB_8888 or Config.RGB_565
     * 
     */
    public synchronized void configure(int maxStorageSize, int tileSize, Bitmap.Config colorConfiguration) {
        // The mode is checked and passed to native before any field changes, so an illegal mode
        // throws with nothing altered.
        if (colorConfiguration == Bitmap.Config.ARGB_8888) {
            JNI.configure(maxStorageSize, tileSize, JNI.getARGB8888ColorMode());
        } else if (colorConfiguration == Bitmap.Config.RGB_565) {
            JNI.configure(maxStorageSize, tileSize, JNI.getRGB565ColorMode());
        } else {
            throw new IllegalArgumentException("Illegal color mode");
        }
        // Listeners hear only about values that actually change.
        if (mTileSize != tileSize) {
            mTileSize = tileSize;
            notifyTileSizeChanged();
        }
        if (mConfig != colorConfiguration) {
            mConfig = colorConfiguration;
            notifyBitmapConfigChanged();
        }
        // The producer may not exist yet if configure runs before setup; it is created on demand
        // and started either way.
        if (mTileProducer == null) {
            mTileProducer = new TileProducer();
        }
        mTileProducer.start();
    }

    /**
     * Sets the size of the tile cache.
     * 
     * @param tileCacheSize number of tiles in the tile cache
     */
    /* package */void setTileCacheSize(int tileCacheSize) {
        // Must equal the texture count before initTileCache(int[]) is called, since that method
        // requires the lengths to match.
        mTileCacheSize = tileCacheSize;
    }

    public int getTileCacheSize() {
        return mTileCacheSize;
    }

    /**
     * @return the bitmapPool size
     */
    public int getBitmapPoolSize() {
        return mBitmapPoolSize;
    }

    /**
     * Gets the tile producer.
     * 
     * @return the tileProducer
     * 
     * @see TileProducer
     */
    public TileProducer getTileProducer() {
        return mTileProducer;
    }

    /**
     * Gets the provider managing retrieval of image information, creating it on first use.
     * 
     * @return ImageInfoProvider instance
     * 
     * @see ImageInfoProvider
     */
    public ImageInfoProvider getImageInfoProvider() {
        if (mImageInfoProvider == null) {
            mImageInfoProvider = new ImageInfoProvider();
        }
        return mImageInfoProvider;
    }

    /**
     * Starts the Tile System for processing requests
     * 
     * @see TileRequestScheduler
     */
    public synchronized void start() {
        // Repeated calls are ignored while started.
        if (!mStarted) {
            if (mTileProducer == null) {
                mTileProducer = new TileProducer();
            }
            mTileProducer.start();
            mScheduler.start();
            mStarted = true;
        }
    }

    /**
     * Stops the TileSystem
     */
    public synchronized void stop() {
        // Pending tile and image info jobs are dropped before the scheduler stops, so queued work
        // is discarded rather than kept for the next start.
        if (mStarted) {
            mScheduler.purgeJobs();
            mScheduler.purgeImageInfoJobs();
            mScheduler.stop();
            mStarted = false;
            mTileProducer.stop();
        }
    }

    /**
     * Loads the library.
     * 
     * @throws RuntimeException the runtime exception
     */
    public void loadLibrary() throws RuntimeException {
        // Throws when the library was loaded here or by the setup worker, since both set the flag.
        if (mLibraryIsLoaded)
            throw new RuntimeException("Library is already loaded");

        loadSystemLib(LIB_NAME);
        mLibraryIsLoaded = true;
    }

    /**
     * Cancels pending tile requests from the scheduler related to the given imageKey.
     * 
     * @param imageKey the key of the image whose tile requests are cancelled
     */
    public synchronized void cancelRequests(int imageKey) {
        // Ignored while stopped.
        if (mStarted) {
            mScheduler.purgeJobs(imageKey);
        }
    }

    /**
     * Cancels pending image info requests from the scheduler related to the given imageInfoKey.
     * 
     * @param imageInfoKey the image info key
     */
    public synchronized void cancelImageInfoRequests(long imageInfoKey) {
        if (mStarted) {
            mScheduler.purgeImageInfoJobs(imageInfoKey);
        }
    }

    /**
     * Gets the tile size that is currently beeing used.
     * 
     * @return the tileSize
     */
    public int getTileSize() {
        return mTileSize;
    }

    /**
     * Gets the color mode config used.
     * 
     * @return the colorModeConfig
     */
    public Bitmap.Config getBitmapConfig() {
        return mConfig;
    }

    /**
     * Gets the tile cache used.
     * 
     * @return the tileCache
     * @see TileCache
     */
    public TileCache getTileCache() {
        return mTileCache;
    }

    /**
     * Initializes the tile cache with texture ids.
     * 
     * @param textureObjects	primitive textures used in the cache.
     * 					        textureObjects must have length same as TileSystem.getTileCacheSize()
     */
    public synchronized void initTileCache(int[] textureObjects) {

        // The length must equal the current cache size, e.g. 800 ids with the default size.
        if(textureObjects.length != mTileCacheSize)
            throw new IllegalArgumentException("Length of array textureIds must match tile cache size");

        // An existing cache is reused and re-initialized rather than replaced.
        if (mTileCache == null) {
            mTileCache = new HashTileCache();
        }

        mTileCache.init(textureObjects);
    }

    /**
     * Initializes the tile cache with objects; the cache size becomes the number of objects.
     * 
     * @param cacheType CACHETYPE_OBJECT_PRIORITIZED for a prioritized cache, otherwise a hash cache is used
     * @param textureObjects	objects used in the tile cache
     */
    public synchronized void initTileCache(int cacheType, Object[] textureObjects) {

        // Any non-empty array is accepted; its length becomes the cache size.
        if (textureObjects.length < 1)
            throw new IllegalArgumentException("Length of array values must match tile cache size is " + textureObjects.length );

        mTileCacheSize = textureObjects.length;

        // cacheType matters only when no cache exists yet; a cache created earlier keeps its type.
        if (mTileCache == null) {
            if (cacheType == CACHETYPE_OBJECT_PRIORITIZED) 
                mTileCache = new PrioritizedTileCache();
            else
                mTileCache = new HashTileCache();
        }

        mTileCache.init(textureObjects);
    }

    /**
     * Processes and delegates the requesting of tiles for this context.
     * 
     * @param context the context passed on to the tile requesters
     */
    public synchronized void executeTileRequests(Object context) {
        if (mStarted) {
            // Short-circuits: once one requester wants tiles, the remaining ones are not asked.
            boolean wantsToRequestTiles = false;
            Iterator<TileRequester> iterator = mTileRequesters.iterator();
            while (iterator.hasNext()) {
                TileRequester tileRequester = iterator.next();
                wantsToRequestTiles = wantsToRequestTiles || tileRequester.wantsToRequestTiles();
            }

            if (wantsToRequestTiles) {
                // Each round replaces the queue: all pending jobs are purged and every requester,
                // not only those that asked, re-issues its requests while the scheduler is locked.
                synchronized (mScheduler) {
                    mScheduler.lock();
                    mScheduler.purgeJobs();
                    iterator = mTileRequesters.iterator();
                    while (iterator.hasNext()) {
                        TileRequester tileRequester = iterator.next();
                        tileRequester.onRequestTiles(context);
                    }
                    mScheduler.unlock();
                }
            }
        }
    }

    /**
     * Processes and delegates which tiles are to be consumed in this context.
     * 
     * @param context the context passed on to the tile requesters
     */
    public synchronized void consumeTiles(Object context) {
        // Ignored while stopped.
        if (mStarted) {
            Iterator<TileRequester> iterator = mTileRequesters.iterator();
            while (iterator.hasNext()) {
                TileRequester tileRequester = iterator.next();
                tileRequester.onConsumeTiles(context);
            }
        }
    }

    /**
     * Removes the tiles associated with this imageURI.
     * 
     * @param imageURI the imageURI
     */
    public synchronized void removeTiles(Uri imageURI) {
        // Throws until the setup worker has finished, not merely until initAndConfigure has
        // returned.
        if (!mInitialized) {
            throw new IllegalStateException("Tile system not initialized");
        }

        // The key is the Uri hash, the same key FileInfoProvider derives from Uri.parse(path) for
        // path requests.
        int key = imageURI.hashCode();

        JNI.removeTiles(key);
    }

    /**
     * Adds the tile requester.
     * 
     * @param tileRequester the tile requester
     */
    public synchronized void addTileRequester(TileRequester tileRequester) {
        // Null is ignored; a requester added twice is called twice per round.
        if (tileRequester != null) {
            mTileRequesters.add(tileRequester);
        }
    }

    /**
     * Removes the tile requester.
     * 
     * @param tileRequester the tile requester
     */
    public synchronized void removeTileRequester(TileRequester tileRequester) {
        if (tileRequester != null) {
            // Removes only one occurrence.
            mTileRequesters.remove(tileRequester);
        }
    }

    /**
     * Adds the configuration changed listener.
     * 
     * @param configurationChangedListener the configuration changed listener
     */
    public void addConfigurationChangedListener(ConfigurationChangedListener configurationChangedListener) {
        // Null is ignored; duplicates are kept and notified twice.
        if (configurationChangedListener != null) {
            mConfigurationChangedListeners.add(configurationChangedListener);
        }
    }

    /**
     * Removes the configuration changed listener.
     * 
     * @param configurationChangedListener the configuration changed listener
     */
    public void removeConfigurationChangedListener(ConfigurationChangedListener configurationChangedListener) {
        if (configurationChangedListener != null) {
            mConfigurationChangedListeners.remove(configurationChangedListener);
        }
    }

    /**
     * Gets the request scheduler.
     * 
     * @return the request scheduler
     */
    public TileRequestScheduler getRequestScheduler() {
        return mScheduler;
    }

    /**
     * Puts the tileJob into scheduler.
     * 
     * @param tileJob the tile job
     * @param type the job type
     */
    public void putTileJob(TileJob tileJob, int type) {
        // Jobs are dropped without notice until the setup worker has set mInitialized.
        if (this.mInitialized) {
            mScheduler.putTileJob(tileJob, type);
        }
    }

    /**
     * Puts the info request into scheduler.
     * 
     * @param infoRequest the info request
     */
    public void putInfoRequest(RequestObject infoRequest) {
        // Dropped without notice until setup has finished.
        if (mInitialized) {
            mScheduler.putImageInfoRequest(infoRequest);
        }
    }

    /**
     * Notifies the listeners that the tile size has changed.
     */
    private void notifyTileSizeChanged() {
        Iterator<ConfigurationChangedListener> iterator = mConfigurationChangedListeners.iterator();
        while (iterator.hasNext()) {
            ConfigurationChangedListener configurationChangedListener = iterator.next();
            configurationChangedListener.onTileSizeChanged(mTileSize);
        }
    }

    /**
     * Notifies the listeners that the bitmap config has changed.
     */
    private void notifyBitmapConfigChanged() {
        Iterator<ConfigurationChangedListener> iterator = mConfigurationChangedListeners.iterator();
        while (iterator.hasNext()) {
            ConfigurationChangedListener configurationChangedListener = iterator.next();
            configurationChangedListener.onBitmapConfigChanged(mConfig);
        }
    }

    /**
     * Interface, ConfigurationChangedListener defining what methods that has to be implemented by an object to receive
     * information regarding configuration changed in TileSystem.
     */
    public interface ConfigurationChangedListener {

        /**
         * Called when the tile size has changed
         * 
         * @param tileSize the tile size
         */
        public void onTileSizeChanged(int tileSize);

        /**
         * Called when ColorModeConfig has changed.
         * 
         * @param config the config
         */
        public void onBitmapConfigChanged(Bitmap.Config config);
    }

    /**
     * Load system library.
     * 
     * @param libraryName
     *            the library name
     */
    private static void loadSystemLib(String libraryName) {
        boolean isNeonSupported = CPUInfo.getInstance().hasNeonSupport();
        String libNameWithVersion = libraryName;

        // The NEON build is chosen at runtime: "instantview_neon" on NEON-capable CPUs, otherwise
        // "instantview".
        if (isNeonSupported) {
            libNameWithVersion += "_neon";
        }
        try {
            System.loadLibrary(libNameWithVersion);
        } catch (UnsatisfiedLinkError e) {
            // JNI does its work in Java, so the tile system runs without the native library.
            LogUtil.w("No native library " + libNameWithVersion + ", tiles are decoded in Java");
        }
        
        // Set here as well, so loadLibrary and the setup worker both see a load done by either
        // path.
        mLibraryIsLoaded = true;
    }

    /**
     * Performs the native setup off the caller's thread and takes the first reference when it
     * completes.
     */
    private final class SetupWorkerThread extends Thread {
        private final int mNewStorageSize;

        public SetupWorkerThread(int storageSize) {
            super();
            mNewStorageSize = storageSize;
        }

        @Override
        public void run() {
            synchronized(mRefCountGuard) {

            // Only a worker that gets the lock while the count is zero does setup; one that finds
            // a non-zero count only takes its reference.
            if(mRefCount == 0) {
                if (!mLibraryIsLoaded) {
                    TileSystem.loadSystemLib(LIB_NAME);
                }

                int colorMode;
                if (mConfig == Bitmap.Config.ARGB_8888) {
                    colorMode = JNI.getARGB8888ColorMode();
                } else {
                    // must be Bitmap.config RGB_565 at this point
                    colorMode = JNI.getRGB565ColorMode();
                }

                // if native has no info set it
                if (JNI.init(mStoragePath, colorMode) == false) {
                    JNI.configure(mNewStorageSize, mTileSize, colorMode);
                }

                // One native session per expected view.
                JNI.configureNumberOfSessions(mNumberOfViews);

                if (mTileProducer == null) {
                    mTileProducer = new TileProducer();
                }

                mTileProducer.start();
                mInitialized = true;
                // Taken last, so mInitialized is already true by the time the count becomes
                // non-zero.
                ++mRefCount;
            } else {
                ++mRefCount;
            }
            }
        }
    }
}
