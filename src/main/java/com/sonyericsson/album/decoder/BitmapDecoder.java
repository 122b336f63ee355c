package com.sonyericsson.album.decoder;

import android.graphics.Bitmap;

import com.prirevik.album.BitmapRequestListener;
import com.prirevik.album.Source;

/**
 * Interface used for handling decoding bitmaps.
 */
public interface BitmapDecoder {

    /**
     * Sets the maximum cache size
     */
    public static final int MAXMEM = 4 * 1024 * 1024;

    /**
     * Releases the reserved Bitmap
     *
     * @param bitmap The Bitmap
     */
    public void releaseBitmap(Bitmap bitmap);

    /**
     * Requests a Bitmap from a path
     *
     * @param path The path to the resource to load.
     * @param size The desired thumbnail size
     * @param rot The desired rotation.
     * @param id The id of the request.
     * @param identity The item identity
     * @param mimetype The mime type of the item being loaded
     * @param isDRM Set to true if DRM, otherwise false.
     */
    public void requestBitmap(String path, int size, int rot, Object id, long identity,
            String mimetype, boolean isDRM);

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
    public void requestBitmap(String path, int size, int rot, Object id, long identity,
            String mimetype, BitmapRequestListener listener, boolean isDRM);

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
    public void requestRatioFullSizeBitmap(String path, Object id, long identity,
            String mimetype, BitmapRequestListener listener, boolean isDRM);

    /**
     * Requests information for a resource
     *
     * @param path The path to the resource to load.
     * @param id The id of the request
     * @param identity The item identity
     * @param mimetype The mime type of the item being loaded
     * @param listener the listener to send the result to.
     * @param isDRM Set to true if DRM, otherwise false.
     */
    public void requestSourceInfo(String path, Object id, long identity,
            String mimetype, BitmapRequestListener listener, boolean isDRM);

    /**
     * Creates source from the item for specified URI.
     *
     * @param uri The URI string to be decoded
     * @param identity The unique item identity, can be -1.
     * @return If this item has a concrete source, a Source is returned.
     * If this item has no such representation, null is returned.
     */
    public Source getItemSource(String uri, long identity);

    /**
     * Resets and destroys internal resources held by this decoder.
     */
    public void destroy();

    /**
     * Sets a listener to handle callbacks
     *
     * @param listener the listener to take care of callbacks
     */
    public void setListener(BitmapRequestListener listener);

    /**
     * Checks if this decoder supports decoding of the given resource.
     *
     * @param path The path to the resource.
     * @return true if supported, false otherwise.
     */
    public boolean isSupported(String path);
}
