package com.sonyericsson.album.decoder;

import android.graphics.Bitmap;

import com.prirevik.album.AsyncBitmapLoader;
import com.prirevik.album.BitmapLoaderOptions;
import com.prirevik.album.BitmapRequestListener;
import com.prirevik.album.Domain;
import com.prirevik.album.Source;
import com.prirevik.album.source.FileSource;
import com.prirevik.graphics.BitmapRecycler;
import com.prirevik.utils.ObjectRecycler;
import com.sonyericsson.album.drm.DrmFileSource;

import java.util.Arrays;

/**
 * BitmapDecoder that uses File (with path) as Source.
 */
public class LocalBitmapDecoder implements BitmapDecoder {
    private BitmapRequestListener mListener;
    private AsyncBitmapLoader mLoader;
    private FileSource.Factory mSourceFactory;
    /**
     * A private copy of the array. Indices returned by mDomainSelector must lie within its length.
     */
    private final Domain[] mDomains;
    private final CacheConfig.DomainSelector mDomainSelector;

    /**
     * Constructs a LocalBitmapDecoder object.
     *
     * @param loader AsyncBitmapLoader to load Bitmaps
     * @param listener The listener to send the Bitmap to
     * @param domains Cache domains.
     * @param domainSelector Used to select domain.
     */
    protected LocalBitmapDecoder(AsyncBitmapLoader loader, BitmapRequestListener listener,
            Domain[] domains, CacheConfig.DomainSelector domainSelector) {
        mLoader = loader;
        mListener = listener;
        BitmapRecycler recycler = BitmapRecycler.getInstance();
        // This sets the same shared recycler and limit as the other decoders.
        recycler.setMaxMem(MAXMEM);
        mSourceFactory = new FileSource.Factory();
        mDomains = Arrays.copyOf(domains, domains.length);
        mDomainSelector = domainSelector;
    }

    @Override
    public void releaseBitmap(Bitmap b) {
        BitmapRecycler recycler = BitmapRecycler.getInstance();
        recycler.releaseBitmap(b);
    }

    /**
     * Requests a Bitmap from a path
     *
     * @param path The path to the resource to load.
     * @param size The desired thumbnail size. Should correspond to one of the constant values
     * defined for BitmapOptionsManager.
     * @param rot The desired rotation.
     * @param id The id of the request.
     * @param identity the item identity, -1 if no identity exists.
     * @param mimetype The mime type of the item being loaded
     * @param isDRM Set to true if DRM, otherwise false.
     */
    @Override
    public void requestBitmap(String path, int size, int rot, Object id, long identity,
            String mimetype, boolean isDRM) {
        Source s;
        // DRM images bypass the domain and factory entirely. DRM items that are not images go
        // through the normal file source.
        if (isDRM && isImage(mimetype)) {
            // DRM images are loaded through a DrmFileSource.
            s = new DrmFileSource(path, identity);
        } else {
            // The domain is picked from the size. With LocalCacheConfig, only the exact low and
            // high widths select their own domains, and any other size selects the medium one.
            mSourceFactory.setDomain(mDomains[mDomainSelector.getDomainIdxFromSize(size)]);
            s = mSourceFactory.setMimeType(mimetype).create(path, identity);
        }
        BitmapLoaderOptions o = BitmapOptionsManager.getOptions(size, rot);
        mLoader.requestBitmap(s, o, mListener, id);
    }

    /**
     * Requests a Bitmap from a path on a specified BitmapRequestListener.
     *
     * @param path The path to the resource to load.
     * @param size The desired bitmap size
     * @param rot The desired rotation.
     * @param id The id of the request.
     * @param identity The item identity
     * @param mimetype The mime type of the item being loaded
     * @param listener The listener to send the result to.
     * @param isDRM Set to true if DRM, otherwise false.
     */
    @Override
    public void requestBitmap(String path, int size, int rot, Object id, long identity,
            String mimetype, BitmapRequestListener listener, boolean isDRM) {
        Source s;
        if (isDRM && isImage(mimetype)) {
            // DRM images are loaded through a DrmFileSource.
            s = new DrmFileSource(path, identity);
        } else {
            mSourceFactory.setDomain(mDomains[mDomainSelector.getDomainIdxFromSize(size)]);
            s = mSourceFactory.setMimeType(mimetype).create(path, identity);
        }
        BitmapLoaderOptions o = BitmapOptionsManager.getOptions(size, rot);
        mLoader.requestBitmap(s, o, listener, id);
    }

    /**
     * Requests to load a full-size Bitmap with matching orientation
     * (portrait/landscape) to the actual image.
     *
     * @param path The path to the resource to load.
     * @param id The id of the request.
     * @param identity The item identity
     * @param mimetype The mime type of the item being loaded
     * @param listener The listener to send the result to.
     * @param isDRM Set to true if DRM, otherwise false.
     */
    @Override
    public void requestRatioFullSizeBitmap(String path, Object id, long identity, String mimetype,
            BitmapRequestListener listener, boolean isDRM) {
        Source s;
        if (isDRM && isImage(mimetype)) {
            // DRM images are loaded through a DrmFileSource.
            s = new DrmFileSource(path, identity);
        } else {
            // Full-size requests always use the highest-quality domain, whatever the size.
            mSourceFactory.setDomain(mDomains[mDomainSelector.getHighestQualityDomainIdx()]);
            s = mSourceFactory.setMimeType(mimetype).create(path, identity);
        }
        BitmapLoaderOptions o = BitmapOptionsManager.getRatioFullSizeOption();
        mLoader.requestBitmap(s, o, listener, id);
    }

    /**
     * Requests information for a resource
     *
     * @param path The path to the resource to load.
     * @param id The id of the request
     * @param identity the item identity, -1 if no identity exists.
     * @param mimetype The mime type of the item being loaded
     * @param listener the listener to send the result to.
     * @param isDRM Set to true if DRM, otherwise false.
     */
    @Override
    public void requestSourceInfo(String path, Object id, long identity, String mimetype,
            BitmapRequestListener listener, boolean isDRM) {
        Source s;
        // Source info always uses the low-quality domain. It is set before the DRM check, so the
        // factory's domain changes even when a DrmFileSource is used.
        mSourceFactory.setDomain(mDomains[mDomainSelector.getDomainIdxFromSize(BitmapOptionsManager
                .getLowQualityWidth())]);
        if (isDRM && isImage(mimetype)) {
            // DRM images are loaded through a DrmFileSource.
            s = new DrmFileSource(path, identity);
        } else {
            s = mSourceFactory.setMimeType(mimetype).create(path, identity);
        }
        mLoader.requestSourceInfo(s, listener, id);
    }

    /**
     * Creates source from the item for specified URI.
     *
     * @param uri The URI string to be decoded
     * @param identity The unique item identity, can be -1.
     * @return If this item has a concrete source, a Source is returned.
     * If this item has no such representation, null is returned.
     */
    @Override
    public Source getItemSource(String uri, long identity) {
        // No domain or mimetype is set here; the factory keeps whatever the last request set on
        // it.
        return mSourceFactory.create(uri, identity);
    }

    /**
     * A substring match: "image/jpeg" gives true and "video/mp4" false. A null mimeType throws
     * NullPointerException.
     */
    private static boolean isImage(String mimeType) {
        boolean isImage = false;
        if (mimeType.contains("image")) {
            isImage = true;
        }
        return isImage;
    }

    /**
     * Resets and destroys internal resources held by this decoder.
     */
    @Override
    public void destroy() {
        // As in the other decoders, this clears the process-wide recyclers after shutting down
        // this loader.
        mLoader.requestShutdown();
        BitmapRecycler.getInstance().clearFreeList();
        BitmapRecycler.getInstance().clearReferenced();
        ObjectRecycler.reset();
        mLoader = null;
        mListener = null;
    }

    /**
     * Sets a listener to handle callbacks
     * @param listener the listener to take care of callbacks
     */
    @Override
    public void setListener(BitmapRequestListener listener) {
        mListener = listener;
    }

    /**
     * Checks if this decoder supports decoding of the given resource.
     *
     * @param path The path to the resource.
     * @return true if supported, false otherwise.
     */
    @Override
    public boolean isSupported(String path) {
        // Only paths starting with "/" are claimed. Lowercasing has no effect on that check. A
        // null path throws NullPointerException.
        return path.toLowerCase().startsWith("/");
    }

}
