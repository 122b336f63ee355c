package com.prirevik.album.medialoaders;

import android.graphics.Bitmap;

import com.prirevik.MutableBoolean;
import com.prirevik.album.BitmapLoader;
import com.prirevik.album.BitmapLoaderOptions;
import com.prirevik.album.Cache;
import com.prirevik.album.Source;
import com.prirevik.album.SourceInfo;
import com.prirevik.album.cache.PersistentCacheController;
import com.prirevik.exceptions.OperationFailedException;

import java.io.IOException;

/**
 * Loads bitmaps of local sources through a decoder chain, answering from the cache of the
 * source's domain when it holds the bitmap and storing what it decodes there. Without a cache
 * controller every bitmap is decoded.
 */
public class CachedBitmapLoader implements BitmapLoader {

    private final DecoderChain mDecoders;

    private final PersistentCacheController mCache;

    /**
     * Creates a loader.
     *
     * @param decoders the decoders.
     * @param cache the cache controller, may be null for a loader without cache.
     */
    public CachedBitmapLoader(DecoderChain decoders, PersistentCacheController cache) {
        mDecoders = decoders;
        mCache = cache;
    }

    @Override
    public SourceInfo getSourceInfo(Source source) throws OperationFailedException {
        SourceInfo info = new SourceInfo();
        Cache cache = getCache(source);
        try {
            if (cache != null && cache.getSourceInfo(source, info)) {
                return info;
            }
        } catch (IOException e) {
            // Read from the source instead.
        }
        mDecoders.readSourceInfoFromFile(getFileName(source), source, info);
        return info;
    }

    @Override
    public Bitmap getBitmap(Source source, BitmapLoaderOptions options,
            MutableBoolean isCancelled) throws OperationFailedException {
        Cache cache = getCache(source);
        if (cache != null) {
            try {
                MutableBoolean isFallback = new MutableBoolean(false);
                Bitmap cached = cache.getBitmap(source, options, new SourceInfo(), isFallback);
                if (cached != null && !isFallback.value()) {
                    return cached;
                }
            } catch (IOException e) {
                // Decode instead.
            }
        }
        if (isCancelled != null && isCancelled.value()) {
            return null;
        }
        String filename = getFileName(source);
        Bitmap bitmap = mDecoders.decodeFile(filename, source, options);
        if (cache != null && !(isCancelled != null && isCancelled.value())) {
            try {
                SourceInfo info = new SourceInfo();
                mDecoders.readSourceInfoFromFile(filename, source, info);
                cache.put(source, options, bitmap, info);
            } catch (IOException e) {
                // The bitmap is still returned when it can't be cached.
            } catch (OperationFailedException e) {
                // Without source information the bitmap is not cached.
            }
        }
        return bitmap;
    }

    private Cache getCache(Source source) {
        return mCache != null ? mCache.getCache(source.getDomain()) : null;
    }

    private static String getFileName(Source source) throws OperationFailedException {
        String filename = source.getLocalFileName();
        if (filename == null) {
            throw new OperationFailedException("No local file for " + source);
        }
        return filename;
    }
}
