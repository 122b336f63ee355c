package com.sonyericsson.album.decoder;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/**
 * Configurations for local and single item disk caches.
 */
public class LocalCacheConfig extends CacheConfig {
    /** Amount of pixels on a screen with 480x854 resolution */
    private static final int FALLBACK_AMOUNT_OF_PIXELS_ON_SCREEN = 480 * 854;

    /* The number of screens we expect to fit in the cache in average. */
    private static final int AMOUNT_OF_SCREENS_TO_CACHE_LOW_QUALITY = 100;
    /**
     * The number of average screens each domain is sized to hold.
     */
    private static final int AMOUNT_OF_SCREENS_TO_CACHE_MEDIUMLOW_MEDIUM_QUALITY = 500;
    private static final int AMOUNT_OF_SCREENS_TO_CACHE_HIGH_QUALITY = 350;

    /* the factor that we will use to calculate the number of resampled mediums we will need. */
    private static final float BYTES_PER_PIXEL_LOW_QUALITY = 0.82875174f;
    private static final float BYTES_PER_PIXEL_MEDIUMLOW_MEDIUM_QUALITY = 0.3590736f;
    private static final float BYTES_PER_PIXEL_HIGH_QUALITY = 0.18251851f;

    /**
     * DOMAIN_NAMES, DOMAIN_PATHS and sDomainDiskSizes are all indexed by the LOW, MEDIUM and HIGH
     * indices below, so their order must stay aligned.
     */
    private static final String DOMAIN_NAMES[] =
            { "local_lowq", "local_mediumq", "local_hiq" };

    private static final String DOMAIN_PATHS[] =
            { CACHE_BASE_PATH + "/local_lowq", CACHE_BASE_PATH + "/local_mediumq",
                    CACHE_BASE_PATH + "/local_hiq" };

    private static final int LOW_QUALITY_INDEX = 0;
    private static final int MEDIUM_QUALITY_INDEX = 1;
    private static final int HIGH_QUALITY_INDEX = 2;

    // Caches the disk size
    private static int[] sDomainDiskSizes = null;

    private final DomainSelector mDomainSelector;

    /**
     * Constructor for the LocalCacheConfig, a CacheConfig used for local cache
     *
     * @param context the application context
     */
    public LocalCacheConfig(Context context) {
        // calculate the cache sizes if we haven't done so already
        calculateDomainSizes(context);

        final int highQualityWidth = BitmapOptionsManager.getHighQualityWidth();
        final int lowQualityWidth = BitmapOptionsManager.getLowQualityWidth();
        mDomainSelector = new DomainSelector() {

            @Override
            public int getDomainIdxFromSize(int size) {
                // This is an exact match. Any other size, including 0, maps to medium. If both
                // widths are equal, low wins.
                if (size == lowQualityWidth) {
                    return LOW_QUALITY_INDEX;
                } else if (size == highQualityWidth) {
                    return HIGH_QUALITY_INDEX;
                }
                return MEDIUM_QUALITY_INDEX;
            }

            @Override
            public int getHighestQualityDomainIdx() {
                // Used for full-size requests.
                return HIGH_QUALITY_INDEX;
            }

        };
    }

    /**
     * If not already done, it calculates the sizes for the different domains.
     *
     * @param context the application context
     */
    private synchronized void calculateDomainSizes(Context context) {
        // Computed once per process from the first context. Later instances reuse these sizes.
        if (null == sDomainDiskSizes) {

            // find the screen size information
            Point size = null;
            WindowManager windowMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (null != windowMgr) {
                Display display = windowMgr.getDefaultDisplay();
                if (null != display) {
                    size = new Point();
                    display.getSize(size); // requires API level >= 13
                }
            }
            int amountOfPixelsOnScreen;
            if (null != size) {
                // For 480x854, this gives 409920 pixels. Then low = 409920 * 100 * 0.82875174 ≈
                // 33972190, medium = 409920 * 500 * 0.3590736 ≈ 73595725, and high = 409920 * 350
                // * 0.18251851 ≈ 26186296 bytes.
                amountOfPixelsOnScreen = (size.x * size.y);
            } else {
                amountOfPixelsOnScreen = FALLBACK_AMOUNT_OF_PIXELS_ON_SCREEN;
            }

            // calculate the sizes for the different levels
            int domainSizeLow = Math.round((float) amountOfPixelsOnScreen
                    * AMOUNT_OF_SCREENS_TO_CACHE_LOW_QUALITY * BYTES_PER_PIXEL_LOW_QUALITY);
            // The pixel and screen counts are multiplied as floats together with the float
            // factor.
            int domainSizeMedium = Math.round((float) amountOfPixelsOnScreen
                    * AMOUNT_OF_SCREENS_TO_CACHE_MEDIUMLOW_MEDIUM_QUALITY
                    * BYTES_PER_PIXEL_MEDIUMLOW_MEDIUM_QUALITY);
            int domainSizeHigh = Math.round((float) amountOfPixelsOnScreen
                    * AMOUNT_OF_SCREENS_TO_CACHE_HIGH_QUALITY * BYTES_PER_PIXEL_HIGH_QUALITY);

            // store the result
            sDomainDiskSizes = new int[3];
            sDomainDiskSizes[LOW_QUALITY_INDEX] = domainSizeLow;
            sDomainDiskSizes[MEDIUM_QUALITY_INDEX] = domainSizeMedium;
            sDomainDiskSizes[HIGH_QUALITY_INDEX] = domainSizeHigh;
        }
    }

    /**
     * @return number of domains to be created.
     */
    @Override
    public int getNbrOfDomains() {
        return DOMAIN_NAMES.length;
    }

    /**
     * @param index of the domain.
     * @return name of the domain.
     */
    @Override
    public String getName(int index) {
        return DOMAIN_NAMES[index];
    }

    /**
     * @param index of the domain.
     * @return path to the domain.
     */
    @Override
    public String getPath(int index) {
        return DOMAIN_PATHS[index];
    }

    /**
     * @param index of the domain.
     * @return maximum size of the loader.
     */
    @Override
    public synchronized int getDiskSize(int index) {
        // The constructor always fills the array first. The index must be 0 to 2.
        return sDomainDiskSizes[index];
    }

    /**
     * @return the type of bucket.
     */
    @Override
    public CacheType getType() {
        return CacheType.LOCAL;
    }

    @Override
    public DomainSelector getDomainSelector() {
        return mDomainSelector;
    }
}
