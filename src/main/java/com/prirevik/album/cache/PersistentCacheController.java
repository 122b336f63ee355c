package com.prirevik.album.cache;

import com.prirevik.album.Cache;
import com.prirevik.album.CacheController;
import com.prirevik.album.Domain;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a default cache and one cache per domain, each in its own directory opened through a
 * {@link CacheFactory}.
 */
public class PersistentCacheController implements CacheController {

    private static final String DEFAULT_CACHE_DIR = "default";

    private final CacheFactory mFactory;

    private final Cache mDefaultCache;

    private final Map<String, CacheDomain> mDomains = new HashMap<String, CacheDomain>();

    private boolean mIsClosed;

    /**
     * Opens the default cache.
     *
     * @param factory opens the caches.
     * @param sizeInBytes the maximum size of the default cache.
     * @throws IOException if the default cache can't be opened.
     */
    public PersistentCacheController(CacheFactory factory, int sizeInBytes) throws IOException {
        mFactory = factory;
        mDefaultCache = factory.open(DEFAULT_CACHE_DIR, sizeInBytes);
    }

    /**
     * Returns the domain of a name, opening its cache on first use. The size given first for a
     * name is kept.
     *
     * @param name the domain name, also its directory name.
     * @param size the maximum size of the domain's cache in bytes.
     * @return the domain.
     * @throws IOException if the domain's cache can't be opened.
     */
    @Override
    public synchronized Domain getDomain(String name, int size) throws IOException {
        checkOpen();
        CacheDomain domain = mDomains.get(name);
        if (domain == null) {
            domain = new CacheDomain(name, mFactory.open(name, size));
            mDomains.put(name, domain);
        }
        return domain;
    }

    @Override
    public synchronized void clearAllDomains() throws IOException, IllegalStateException {
        checkOpen();
        for (CacheDomain domain : mDomains.values()) {
            domain.mCache.clear();
        }
        mDefaultCache.clear();
    }

    @Override
    public synchronized void clearDomain(Domain domain) throws IOException,
            IllegalStateException {
        getCache(domain).clear();
    }

    @Override
    public synchronized void clearDefaultCache() throws IOException, IllegalStateException {
        checkOpen();
        mDefaultCache.clear();
    }

    @Override
    public Cache getCache() {
        return mDefaultCache;
    }

    /**
     * Returns the cache of a domain of this controller, or the default cache for no domain.
     *
     * @param domain the domain, may be null.
     * @return the cache.
     */
    public synchronized Cache getCache(Domain domain) {
        checkOpen();
        if (domain == null) {
            return mDefaultCache;
        }
        CacheDomain own = mDomains.get(domain.getName());
        if (own == null) {
            throw new IllegalArgumentException("Unknown domain " + domain.getName());
        }
        return own.mCache;
    }

    @Override
    public synchronized void close() {
        if (mIsClosed) {
            return;
        }
        mIsClosed = true;
        for (CacheDomain domain : mDomains.values()) {
            domain.mCache.close();
        }
        mDomains.clear();
        mDefaultCache.close();
    }

    private void checkOpen() {
        if (mIsClosed) {
            throw new IllegalStateException("The cache controller is closed");
        }
    }

    private static final class CacheDomain implements Domain {

        private final String mName;

        private final Cache mCache;

        CacheDomain(String name, Cache cache) {
            mName = name;
            mCache = cache;
        }

        @Override
        public String getName() {
            return mName;
        }
    }
}
