/*
 * Decodes bitmaps from online sources for an asynchronous loader. Each request picks a cache
 * domain from the selector, sets it on a downloader-backed source factory, creates a source for
 * the URI and hands it to the loader with options for the size and orientation. A download cache
 * and a MultiOnlineService sit in static fields: the first instance creates them and later
 * instances reuse them. Each instance owns its own downloader, wired to that shared cache and
 * service. destroy closes and nulls the shared statics, so the next instance built creates them
 * again.
 */
package com.sonyericsson.album.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.prirevik.album.AsyncBitmapLoader;
import com.prirevik.album.BitmapLoaderOptions;
import com.prirevik.album.BitmapRequestListener;
import com.prirevik.album.Domain;
import com.prirevik.album.Source;
import com.prirevik.album.source.DownloaderSource;
import com.prirevik.downloader.Downloader;
import com.prirevik.downloader.DownloaderFactory;
import com.prirevik.downloader.cache.DownloadCache;
import com.prirevik.downloader.cache.DownloadCacheFactory;
import com.prirevik.graphics.BitmapRecycler;
import com.prirevik.onlineservice.OnlineService;
import com.prirevik.utils.ObjectRecycler;
import com.sonyericsson.album.online.SocialEngineUriBuilder;

import java.io.IOException;
import java.util.Arrays;

public class OnlineBitmapDecoder implements BitmapDecoder {
    private AsyncBitmapLoader mLoader;
    private BitmapRequestListener mListener;
    private final DownloaderSource.Factory mSourceFactory;
    /**
     * The same path is the root for the validation database that MultiOnlineService creates.
     */
    static final String DOWNLOAD_CACHE_PATH = CacheConfig.CACHE_BASE_PATH + "/download";
    private static DownloadCache sDownloadCache = null;
    private static OnlineService sMultiOnlineService = null;
    private final CacheConfig.DomainSelector mDomainSelector;
    private final Domain[] mDomains;
    private Downloader mDownloader;

    protected OnlineBitmapDecoder(final Context context, final AsyncBitmapLoader loader, final BitmapRequestListener listener,
            final Domain domains[], final CacheConfig.DomainSelector selector) {
        this.mLoader = loader;
        this.mListener = listener;
        // Every construction sets the process-wide recycler limit to 4194304, which is 4 × 1024 ×
        // 1024.
        BitmapRecycler.getInstance().setMaxMem(4194304);
        // The array is copied, so later changes to the caller's array do not alter domain choice.
        // Indices returned by the selector must lie within this copy.
        mDomains = Arrays.copyOf(domains, domains.length);
        this.mDomainSelector = selector;
        if (sDownloadCache == null) {
            sDownloadCache = DownloadCacheFactory.create(DOWNLOAD_CACHE_PATH);
        }
        if (sMultiOnlineService == null) {
            sMultiOnlineService = new MultiOnlineService(context);
        }
        mDownloader = DownloaderFactory.create();
        // The downloader caches responses of the shared service in the shared cache. The factory
        // gets both, so every source it creates downloads through them.
        mDownloader.setCacheForService(sMultiOnlineService, sDownloadCache);
        mSourceFactory = new DownloaderSource.Factory(mDownloader, sMultiOnlineService);
    }

    @Override
    public void releaseBitmap(final Bitmap bitmap) {
        BitmapRecycler.getInstance().releaseBitmap(bitmap);
    }

    @Override
    public void requestBitmap(final String uri, final int side, final int orientation, final Object tag,
            final long sourceId, final String mimeType, final boolean isEmbedded) {
        final int domainIdx = mDomainSelector.getDomainIdxFromSize(side);
        // The domain is set on the shared factory and then carried into the source created next,
        // so setDomain must come directly before create.
        mSourceFactory.setDomain(mDomains[domainIdx]);
        final Source source = mSourceFactory.create(uri, sourceId);
        final BitmapLoaderOptions options = BitmapOptionsManager.getOptions(side, orientation);

        // Results go to the decoder's current listener, which comes from the constructor or from
        // setListener.
        mLoader.requestBitmap(source, options, mListener, tag);
    }

    @Override
    public void requestBitmap(final String uri, final int side, final int orientation, final Object tag,
            final long sourceId, final String mimeType, final BitmapRequestListener listener, final boolean isEmbedded) {
        final int domainIdx = mDomainSelector.getDomainIdxFromSize(side);
        mSourceFactory.setDomain(mDomains[domainIdx]);

        final Source source = mSourceFactory.create(uri, sourceId);
        final BitmapLoaderOptions options = BitmapOptionsManager.getOptions(side, orientation);
        mLoader.requestBitmap(source, options, listener, tag);
    }

    @Override
    public void requestRatioFullSizeBitmap(final String uri, final Object tag, final long sourceId,
            final String mimeType, final BitmapRequestListener listener, final boolean isEmbedded) {
        // Full-size requests always use the highest-quality domain, whatever size is wanted.
        final int domainIdx = mDomainSelector.getHighestQualityDomainIdx();
        mSourceFactory.setDomain(mDomains[domainIdx]);

        final Source source = mSourceFactory.create(uri, sourceId);
        final BitmapLoaderOptions options = BitmapOptionsManager.getRatioFullSizeOption();
        mLoader.requestBitmap(source, options, listener, tag);

    }

    @Override
    public void requestSourceInfo(final String uri, final Object tag, final long sourceId, final String mimeType,
            final BitmapRequestListener listener, final boolean isEmbedded) {
        // Source info is looked up in whichever domain a request at the low-quality width would
        // use.
        final int domainIdx = mDomainSelector.getDomainIdxFromSize(BitmapOptionsManager.getLowQualityWidth());
        mSourceFactory.setDomain(mDomains[domainIdx]);
        final Source source = mSourceFactory.create(uri, sourceId);
        mLoader.requestSourceInfo(source, listener, tag);
    }

    @Override
    public void destroy() {
        // Teardown order: the downloader is cancelled and closed, then the shared service, then
        // the cache. Close failures are only logged, and the statics are nulled anyway, so a later
        // constructor recreates them.
        if (mDownloader != null) {
            mDownloader.cancelAllRequests();
            mDownloader.close();
            mDownloader = null;
        }
        if (sMultiOnlineService != null) {
            try {
                sMultiOnlineService.close();
            } catch (IOException e) {
                Log.e("Album", "Could not close HttpService", e);
            }
            sMultiOnlineService = null;
        }
        if (sDownloadCache != null) {
            try {
                if (sDownloadCache.isOpen()) {
                    sDownloadCache.close();
                }
            } catch (IOException e) {
                Log.e("Album", "Could not close cache", e);
            }
            sDownloadCache = null;
        }
        // The recycler and object-recycler resets are process-wide. After this, mLoader is null,
        // so any request method called on this instance fails.
        mLoader.requestShutdown();
        BitmapRecycler.getInstance().clearFreeList();
        BitmapRecycler.getInstance().clearReferenced();
        ObjectRecycler.reset();
        mLoader = null;
        mListener = null;
    }

    @Override
    public Source getItemSource(final String uri, final long sourceId) {
        // The source takes whatever domain the most recent request set on the factory.
        return mSourceFactory.create(uri, sourceId);
    }

    @Override
    public void setListener(final BitmapRequestListener listener) {
        mListener = listener;
    }

    @Override
    public boolean isSupported(final String item) {
        return item.toLowerCase().startsWith("http")
                || item.startsWith(SocialEngineUriBuilder.getBase());
    }
}
