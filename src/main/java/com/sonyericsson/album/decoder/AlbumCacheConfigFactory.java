package com.sonyericsson.album.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.sonyericsson.album.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates BitmapOptions bundled as CacheConfigs.
 */
public final class AlbumCacheConfigFactory {

    private static final Bitmap.Config DEFAULT_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    private static final int DEFAULT_MEMORY_POOL_SIZE = 0;
    private static final int DEFAULT_DISK_CACHE_SIZE = 10 * 1048576;
    private static final int DEFAULT_MEMORY_CACHE_SIZE = 0;

    private static final boolean DEFAULT_VALUE_ADD_TO_CONFIG_LIST = true;

    private AlbumCacheConfigFactory() { }

    /**
     * Creates CacheConfigs with default values for an app. This contains settings
     * for the memory pool and disk cache size of each {@link BitmapQuality} that is cached.
     *
     * @param context Application context needed for reading default values.
     * @return List of {@link CacheConfig}, one for each cached {@link BitmapQuality}.
     */
    public static List<CacheConfig> createCacheConfigs(Context context) {
        // Computed once and shared by the HIGH and MEDIUM cases. It decides their pool sizes.
        boolean isLargeScreen = isLargeScreen(context);
        /**
         * Defaults
         */
        int memoryCacheSize = DEFAULT_MEMORY_CACHE_SIZE;
        int memoryPoolSize = DEFAULT_MEMORY_POOL_SIZE;
        int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
        Bitmap.Config bitmapConfig = DEFAULT_BITMAP_CONFIG;
        boolean addToConfigList = DEFAULT_VALUE_ADD_TO_CONFIG_LIST;
        /**
         * Configs added to the list.
         */
        List<CacheConfig> config = new ArrayList<CacheConfig>();
        // The size variables live outside the loop and keep the previous quality's values. Each
        // case must assign every value it relies on. memoryCacheSize is never changed here, so it
        // stays at the default.
        for (BitmapQuality quality : BitmapQuality.values()) {
            switch (quality) {
                case HIGH:
                    // Sizes are in bytes. For example, 9 * 1048576 = 9437184 bytes (9 MiB) on a
                    // large screen, and 4194304 bytes otherwise.
                    memoryPoolSize = isLargeScreen ? 9 * 1048576 : 4 * 1048576;
                    diskCacheSize = 30 * 1048576;
                    addToConfigList = true;
                    break;
                case MEDIUM:
                    memoryPoolSize = isLargeScreen ? 3 * 1048576 : 2 * 1048576;
                    diskCacheSize = 10 * 1048576;
                    addToConfigList = true;
                    break;
                case MEDIUM_LOW:
                    memoryCacheSize = DEFAULT_MEMORY_CACHE_SIZE;
                    memoryPoolSize = 3 * 1048576;
                    diskCacheSize = 10 * 1048576;
                    addToConfigList = true;
                    break;
                case LOW:
                    memoryPoolSize = 4 * 1048576;
                    diskCacheSize = 50 * 1048576;
                    addToConfigList = true;
                    break;
                case ULTRA_HIGH:
                    memoryPoolSize = DEFAULT_MEMORY_POOL_SIZE;
                    diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
                    // ULTRA_HIGH gets no entry, so the returned list holds only the other four
                    // qualities.
                    addToConfigList = false;
                    break;
                default:
                    // Reached only if a quality is added to BitmapQuality without a case here.
                    throw new IllegalArgumentException("Unknown bitmap quality.");
            }
            if (addToConfigList) {
                config.add(new AlbumCacheConfig(quality, bitmapConfig,
                        diskCacheSize, memoryCacheSize, memoryPoolSize));
            }
        }
        return config;
    }

    /**
     * Creates a CacheConfig with default values for an App. This contains settings
     * for the memory pool and disk cache size, not tied to any {@link BitmapQuality}.
     *
     * @param context the Context to read default values needed for the creation of
     *                the generic Config.
     * @return a {@link CacheConfig}.
     */
    public static CacheConfig createGenericCacheConfig(Context context) {
        /**
         * Default values:
         */
        int memoryCacheSize = DEFAULT_MEMORY_CACHE_SIZE;
        boolean isLargeScreen = isLargeScreen(context);
        int memoryPoolSize = isLargeScreen
                ? 9 * 1048576 : 4 * 1048576;
        // Four times the default disk size: 4 * 10 MiB = 41943040 bytes.
        int diskCacheSize = 4 * DEFAULT_DISK_CACHE_SIZE;
        /**
         * Generic values.
         */
        BitmapQuality quality = null;
        // A null quality and bitmap config mark this config as not tied to any quality.
        Bitmap.Config bitmapConfig = null; //Don't use any of these!
        return new AlbumCacheConfig(quality, bitmapConfig,
                diskCacheSize, memoryCacheSize, memoryPoolSize);
    }

    private static boolean isLargeScreen(Context context) {
        Point size = Utils.getScreenSize(context);
        // Uses the shorter side, so orientation does not matter. For example, 1080x1920 gives 1080
        // > 720, which counts as large, while 720x1280 does not.
        return Math.min(size.x, size.y) > 720;
    }
}
