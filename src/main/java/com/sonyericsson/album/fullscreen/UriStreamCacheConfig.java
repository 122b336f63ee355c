/*
 * Describes one disk cache domain named uri-stream under CACHE_BASE_PATH, with a size of 5 × 1024
 * × 1024 = 5242880, chosen through a GenericDomainSelector and typed URI_STREAM.
 */
package com.sonyericsson.album.fullscreen;

import com.sonyericsson.album.decoder.CacheConfig;
import com.sonyericsson.album.decoder.GenericDomainSelector;

public class UriStreamCacheConfig extends CacheConfig {

    private static final int PERSISTANT_CACHE_SIZE = 5242880;

    /**
     * The name, path and size arrays are parallel and read with the same domain index;
     * getNbrOfDomains returns 1, so only index 0 exists and any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] DOMAIN_NAMES = {
        "uri-stream"
    };

    private static final String[] DOMAIN_PATHS = {
        CACHE_BASE_PATH + "/uri-stream"
    };

    private static final int[] DOMAIN_DISK_SIZES = {
            PERSISTANT_CACHE_SIZE
    };

    private final GenericDomainSelector mDomainSelector = new GenericDomainSelector();

    @Override
    public int getNbrOfDomains() {
        return DOMAIN_NAMES.length;
    }

    @Override
    public String getName(int domainIndex) {
        return DOMAIN_NAMES[domainIndex];
    }

    @Override
    public String getPath(int domainIndex) {
        return DOMAIN_PATHS[domainIndex];
    }

    @Override
    public int getDiskSize(int domainIdx) {
        return DOMAIN_DISK_SIZES[domainIdx];
    }

    @Override
    public CacheType getType() {
        return CacheType.URI_STREAM;
    }

    @Override
    public DomainSelector getDomainSelector() {
        return mDomainSelector;
    }
}
