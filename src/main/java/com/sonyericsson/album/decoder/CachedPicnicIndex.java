/*
 * Wraps an ImageAndThumbnailCache and forwards every interface call to it unchanged, except
 * close(), which does nothing. Callers that close the wrapper after each use therefore leave the
 * underlying cache open, and only forceClose actually closes it. Queries, locks, domains and
 * thumbnail areas all come from and stay on the wrapped cache.
 */
package com.sonyericsson.album.decoder;

import com.velnenor.picnic.CacheDirectorySelector;
import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.ImageCacheSpace;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.disklrucache.ReadWriteThumbnailArea;
import com.velnenor.picnic.disklrucache.ThumbnailReadLock;
import com.velnenor.picnic.disklrucache.ThumbnailSearchValue;
import com.velnenor.picnic.disklrucache.ThumbnailWriteValue;
import com.velnenor.picnic.disklrucache.WritableThumbnailArea;
import com.velnenor.picnic.disklrucache.filestore.ImageAndThumbnailCache;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;

import java.util.Collection;

public class CachedPicnicIndex implements ImageAndThumbnailCache {

    /**
     * The wrapper holds no state besides this reference, so results, exceptions and open/closed
     * state are all those of the wrapped cache.
     */
    private final ImageAndThumbnailCache mCache;

    /**
     * No null check is made; a null cache fails with NullPointerException only at the first
     * forwarded call.
     */
    public CachedPicnicIndex(ImageAndThumbnailCache cache) {
        mCache = cache;
    }

    /**
     * The only path that reaches mCache.close(); every forwarded call made after it goes to a
     * closed cache.
     */
    public void forceClose() {
        mCache.close();
    }

    @Override
    public boolean isInMemory() {
        return mCache.isInMemory();
    }

    @Override
    public void open() throws PicnicException {
        // Forwarded as is, so what happens when it is opened twice is up to the wrapped cache.
        mCache.open();
    }

    @Override
    public CacheQueryResult query(CacheQuery query) throws PicnicException {
        return mCache.query(query);
    }

    @Override
    public ThumbnailReadLock findAndLock(ThumbnailSearchValue searchValue) throws PicnicException {
        // Read locks come straight from the wrapped cache and stay tied to it, unaffected by the
        // no-op close on this wrapper.
        return mCache.findAndLock(searchValue);
    }

    @Override
    public String getAreaName() {
        return mCache.getAreaName();
    }

    @Override
    public ThumbnailReadLock lock(ThumbnailRecord record) throws PicnicException {
        return mCache.lock(record);
    }

    @Override
    public void updateLastAccess(ThumbnailReadLock lock) throws PicnicException {
        mCache.updateLastAccess(lock);
    }

    @Override
    public void flush() {
        mCache.flush();
    }

    @Override
    public void purge() throws PicnicException {
        mCache.purge();
    }

    @Override
    public void remove(String key) throws PicnicException {
        mCache.remove(key);
    }

    @Override
    public WritableThumbnailArea findThumbnailWriteArea(ThumbnailWriteValue writeValue) {
        return mCache.findThumbnailWriteArea(writeValue);
    }

    @Override
    public void close() {
        // The wrapped cache stays open; use forceClose() to close it.
    }

    /**
     * Domains and areas are registered on the wrapped cache, so anyone else holding that cache
     * sees them too.
     */
    @Override
    public ImageCacheDomain addImageDomain(String name, CacheDirectorySelector selector, long size) {
        return mCache.addImageDomain(name, selector, size);
    }

    @Override
    public ReadWriteThumbnailArea addThumbnailArea(String name, CacheDirectorySelector selector, ImageCacheSpace space) {
        return mCache.addThumbnailArea(name, selector, space);
    }

    @Override
    public ImageCacheDomain getImageDomain(String name) {
        return mCache.getImageDomain(name);
    }

    @Override
    public Collection<String> getImageDomainNames() {
        return mCache.getImageDomainNames();
    }

    @Override
    public ReadWriteThumbnailArea getThumbnailArea(String name) {
        return mCache.getThumbnailArea(name);
    }

    @Override
    public Collection<String> getThumbnailAreaNames() {
        return mCache.getThumbnailAreaNames();
    }

    @Override
    public boolean isReadOnly() {
        return mCache.isReadOnly();
    }

    @Override
    public void removeThumbnails(String key) throws PicnicException {
        mCache.removeThumbnails(key);
    }
}
