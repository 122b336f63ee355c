package com.sonyericsson.album.decoder;

import android.content.Context;
import android.graphics.Bitmap;

import com.prirevik.album.AsyncBitmapLoader;
import com.prirevik.album.BitmapLoaderOptions;
import com.prirevik.album.BitmapRequestListener;
import com.prirevik.album.Source;
import com.prirevik.graphics.BitmapRecycler;
import com.prirevik.utils.ObjectRecycler;

/**
 * BitmapDecoder that uses StreamSource as Source.
 */
public class InputStreamBitmapDecoder implements BitmapDecoder {

    private BitmapRequestListener mListener;
    private AsyncBitmapLoader mLoader;
    private StreamSource.Factory mSourceFactory;
    /**
     * Kept so that each request can reach a ContentResolver.
     */
    private Context mContext;

    /**
     * Constructs a InputStreamBitmapDecoder object.
     *
     * @param loader AsyncBitmapLoader to load Bitmaps
     * @param listener The listener to send the Bitmap to
     * @param c Requires to get access to ContentResolver.
     */
    protected InputStreamBitmapDecoder(AsyncBitmapLoader loader, BitmapRequestListener listener,
            Context c) {
        mLoader = loader;
        mListener = listener;
        BitmapRecycler recycler = BitmapRecycler.getInstance();
        // BitmapRecycler is a process-wide instance. Every decoder constructor sets the same
        // MAXMEM limit (4 * 1024 * 1024 = 4194304) on it.
        recycler.setMaxMem(MAXMEM);
        mSourceFactory = new StreamSource.Factory();
        // The identifier generator is set once here and reused for every source this factory
        // creates.
        mSourceFactory.setIdentifierGenerator(new StreamSource.DefaultIdentifierGenerator());
        mContext = c;
    }

    /**
     * @param b Releases the reserved Bitmap
     */
    @Override
    public void releaseBitmap(Bitmap b) {
        BitmapRecycler recycler = BitmapRecycler.getInstance();
        recycler.releaseBitmap(b);
    }

    /**
     * Requests a Bitmap from a path
     *
     * @param path The path to the resource to load.
     * @param size The desired thumbnail size
     * @param rot The desired rotation.
     * @param id The id of the request.
     * @param identity the item identity, -1 if no identity exists.
     * @param mimetype The mime type of the item being loaded
     * @param isDRM Set to true if DRM, otherwise false.
     */
    @Override
    public void requestBitmap(String path, int size, int rot, Object id, long identity, String mimetype, boolean isDRM) {
        // The mimetype is set on the shared factory right before create, so the source carries
        // this call's mimetype.
        Source s = mSourceFactory.setMimeType(mimetype).create(path, identity, mContext.getContentResolver());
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
     * @param identity the item identity, -1 if no identity exists.
     * @param mimetype The mime type of the item being loaded
     * @param listener The listener to send the result to.
     * @param isDRM Set to true if DRM, otherwise false.
     */
    @Override
    public void requestBitmap(String path, int size, int rot, Object id, long identity,
            String mimetype, BitmapRequestListener listener, boolean isDRM) {
        Source s = mSourceFactory.setMimeType(mimetype).create(path, identity, mContext.getContentResolver());
        BitmapLoaderOptions o = BitmapOptionsManager.getOptions(size, rot);
        mLoader.requestBitmap(s, o, listener, id);
    }

    /**
     * Requests to load a full-size Bitmap with matching orientation
     * (portrait/landscape) to the actual image.
     *
     * @param path The path to the resource to load.
     * @param id The id of the request.
     * @param identity the item identity, -1 if no identity exists.
     * @param mimetype The mime type of the item being loaded
     * @param listener The listener to send the result to.
     * @param isDRM Set to true if DRM, otherwise false.
     */
    @Override
    public void requestRatioFullSizeBitmap(String path, Object id, long identity, String mimetype,
            BitmapRequestListener listener, boolean isDRM) {
        Source s = mSourceFactory.setMimeType(mimetype).create(path, identity, mContext.getContentResolver());
        // Full-size loading uses one fixed option set and does not take a size or rotation.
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
        Source s = mSourceFactory.setMimeType(mimetype).create(path, identity, mContext.getContentResolver());
        // Only source information is requested, so no BitmapLoaderOptions are needed.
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
        // Neither a mimetype nor a ContentResolver is passed here.
        return mSourceFactory.create(uri, identity);
    }

    /**
     * Resets and destroys internal resources held by this decoder.
     */
    @Override
    public void destroy() {
        // The loader is shut down before the global BitmapRecycler and ObjectRecycler are cleared.
        // Both are process-wide, so this also clears state that other decoders rely on.
        mLoader.requestShutdown();
        BitmapRecycler.getInstance().clearFreeList();
        BitmapRecycler.getInstance().clearReferenced();
        ObjectRecycler.reset();
        // After destroy, every request method throws NullPointerException on mLoader. Do not call
        // them again.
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
        return path.toLowerCase().startsWith("content");
    }

}
