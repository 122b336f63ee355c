/*
 * Describes a two-domain disk cache for online images. Index 0, "online", gets 30 MiB, and index
 * 1, "online_hiq", gets 64 MiB. The name, path and size arrays are parallel and indexed by domain.
 * The selector sends a request to the high-quality domain only when its size equals the medium
 * quality width.
 */
package com.sonyericsson.album.online;

import com.sonyericsson.album.decoder.BitmapOptionsManager;
import com.sonyericsson.album.decoder.CacheConfig;

/**
 * Cache config class for online cache.
 * <p>The online cache has two levels of quality. Requests with the medium
 * quality width use the high quality domain, all other requests use the
 * low/medium quality domain.
 */
public class OnlineCacheConfig extends CacheConfig {

    /**
     * These are 67,108,864 and 31,457,280 bytes.
     */
    private static final int PERSISTANT_CACHE_SIZE_HIGH = 64 * 1024 * 1024;
    private static final int PERSISTANT_CACHE_SIZE = 30 * 1024 * 1024;
    private static final int HIGH_QUALITY_INDEX = 1;
    private static final int LOW_MEDIUM_QUALITY_INDEX = 0;
    private static final String[] DOMAIN_NAMES = new String[] {
            "online",
            "online_hiq"
    };
    private static final String[] DOMAIN_PATHS = new String[] {
            CACHE_BASE_PATH + "/online",
            CACHE_BASE_PATH + "/online_hiq"
    };
    /**
     * This array has to stay in the same order as DOMAIN_NAMES and DOMAIN_PATHS.
     */
    private static final int[] DOMAIN_DISK_SIZES = new int[] {
        PERSISTANT_CACHE_SIZE,
        PERSISTANT_CACHE_SIZE_HIGH
    };

    private final DomainSelector mDomainSelector;

    public OnlineCacheConfig() {
        super();
        // The width is read once, at construction, so a later change to it does not affect an
        // existing config.
        final int highQualityWidth = BitmapOptionsManager.getMediumQualityWidth();
        mDomainSelector = new DomainSelector() {

            @Override
            public int getDomainIdxFromSize(int size) {
                int index;
                // The match is exact. With a medium width of 1024, a size of 1024 maps to index 1,
                // while 1023 or 2048 map to index 0.
                if (size == highQualityWidth) {
                    index = HIGH_QUALITY_INDEX;
                } else {
                    index = LOW_MEDIUM_QUALITY_INDEX;
                }
                return index;
            }

            @Override
            public int getHighestQualityDomainIdx() {
                return HIGH_QUALITY_INDEX;
            }
        };
    }

    @Override
    public String getName(int domainIdx) {
        // domainIdx must be 0 or 1, or the array access throws ArrayIndexOutOfBoundsException.
        return DOMAIN_NAMES[domainIdx];
    }

    @Override
    public int getNbrOfDomains() {
        return DOMAIN_NAMES.length;
    }

    @Override
    public String getPath(int domainIdx) {
        return DOMAIN_PATHS[domainIdx];
    }

    @Override
    public int getDiskSize(int domainIdx) {
        return DOMAIN_DISK_SIZES[domainIdx];
    }

    @Override
    public CacheType getType() {
        return CacheType.ONLINE;
    }

    @Override
    public DomainSelector getDomainSelector() {
        return mDomainSelector;
    }

}
