package com.sonyericsson.album.decoder;

import android.graphics.Bitmap;

import com.prirevik.album.BitmapRequestListener;
import com.prirevik.album.Source;
import com.prirevik.graphics.BitmapRecycler;

import java.util.ArrayList;
import java.util.List;

/**
 * Special implementation of BitmapDecoder, which handles several
 * BitmapDecoders.
 */
public class MultiBitmapDecoder implements BitmapDecoder {

    /**
     * Order matters: the first decoder whose isSupported accepts the path handles it.
     */
    private List<BitmapDecoder> mDecoders;
    /**
     * May stay null. When set, it is also in mDecoders, so destroy and setListener reach it
     * through the list.
     */
    private BitmapDecoder mFallbackDecoder = null;

    protected MultiBitmapDecoder() {
        mDecoders = new ArrayList<BitmapDecoder>();
    }

    /**
     * Adds a BitmapDecoder to the list of BitmapDecoders.
     *
     * @param d the BitmapDecoder to be added.
     */
    public void addDecoder(BitmapDecoder d) {
        mDecoders.add(d);
    }

    /**
     * Sets the fallback decoder.
     *
     * @param d the BitmapDecoder to be used as fallback.
     */
    public void setFallbackDecoder(BitmapDecoder d) {
        mFallbackDecoder = d;
    }

    /**
     * Selects a {@link BitmapDecoder} of the registered ones.
     * @param path A path representation of which a BitmapDecoder should be selected.
     * @return The supporting BitmapDecoder, or the fallback decoder.
     * @throws IllegalArgumentException if no decoder supports the path and no fallback is set.
     */
    private BitmapDecoder selectDecoder(String path) {
        BitmapDecoder ret = null;

        // The decoders are checked in the order they were added. The fallback is used only if none
        // of them claims the path.
        for (BitmapDecoder d : mDecoders) {
            if (d.isSupported(path)) {
                ret = d;
                break;
            }
        }
        if (ret == null) {
            if (mFallbackDecoder != null) {
                ret = mFallbackDecoder;
            } else {
                throw new IllegalArgumentException("No decoder available to decode "
                        + path);
            }
        }
        return ret;
    }

    /**
     * @param b The {@link Bitmap} to release.
     */
    @Override
    public void releaseBitmap(Bitmap b) {
        // The recycler is process-wide, so there is no need to find the decoder that produced the
        // bitmap.
        BitmapRecycler recycler = BitmapRecycler.getInstance();
        recycler.releaseBitmap(b);
    }

    /**
     * Requests a Bitmap from a path.
     *
     * @param path The path to the resource to load.
     * @param size The desired thumbnail size. Should correspond to one of the constant values
     * defined for BitmapOptionsManager.
     * @param rot The desired rotation.
     * @param id The id of the request.
     * @param identity The item identity
     * @param mimetype The mime type of the item being loaded
     * @param isDRM Set to true if DRM, otherwise false.
     */
    @Override
    public void requestBitmap(String path, int size, int rot, Object id, long identity,
            String mimetype, boolean isDRM) {
        // selectDecoder throws IllegalArgumentException before anything is queued when no decoder
        // or fallback applies.
        BitmapDecoder d = selectDecoder(path);
        d.requestBitmap(path, size, rot, id, identity, mimetype, isDRM);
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
        BitmapDecoder d = selectDecoder(path);
        d.requestBitmap(path, size, rot, id, identity, mimetype, listener, isDRM);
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
        BitmapDecoder d = selectDecoder(path);
        d.requestRatioFullSizeBitmap(path, id, identity, mimetype, listener, isDRM);
    }

    /**
     * Requests information of a resource
     *
     * @param path The path to the resource to load.
     * @param id The id of the request
     * @param identity The item identity
     * @param mimetype The mime type of the item being loaded
     * @param listener the listener to send the result to.
     * @param isDRM Set to true if DRM, otherwise false.
     */
    @Override
    public void requestSourceInfo(String path, Object id, long identity, String mimetype,
            BitmapRequestListener listener, boolean isDRM) {
        BitmapDecoder d = selectDecoder(path);
        d.requestSourceInfo(path, id, identity, mimetype, listener, isDRM);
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
        // An unsupported URI without a fallback throws here instead of returning null.
        BitmapDecoder d = selectDecoder(uri);
        return d.getItemSource(uri, identity);
    }

    /**
     * Resets and destroys internal resources held by this decoder.
     */
    @Override
    public void destroy() {
        // The fallback is destroyed here too, since it is in the list. If one decoder throws, the
        // ones after it are not destroyed.
        for (BitmapDecoder d : mDecoders) {
            d.destroy();
        }
    }

    /**
     * Sets a listener to handle callbacks
     *
     * @param listener the listener to take care of callbacks
     */
    @Override
    public void setListener(BitmapRequestListener listener) {
        // Calls that pass their own listener are not affected by this.
        for (BitmapDecoder d : mDecoders) {
            d.setListener(listener);
        }
    }

    /**
     * Checks if this decoder supports decoding of the given resource.
     *
     * @param path The path to the resource.
     * @return true if supported, false otherwise.
     */
    @Override
    public boolean isSupported(String path) {
        // The fallback is not consulted here, so this can return false for a path that requests
        // would still route to the fallback.
        boolean ret = false;

        for (BitmapDecoder decoder : mDecoders) {
            if (decoder.isSupported(path)) {
                ret = true;
                break;
            }
        }
        return ret;
    }
}
