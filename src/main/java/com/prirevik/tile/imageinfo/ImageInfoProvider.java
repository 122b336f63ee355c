package com.prirevik.tile.imageinfo;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.prirevik.tile.TileSystem;
import com.prirevik.tile.util.FileUtil;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Supports various image information requests such as image size and brightness index.
 * 
 */
public class ImageInfoProvider {
    
    /**
     * Requests are handed to the shared TileSystem, so the work runs on whatever thread TileSystem
     * uses, not on the caller's thread.
     */
    private final static TileSystem mTileSystem = TileSystem.getInstance();
    
    /**
     * Order matters: each request goes to the first provider whose canDecode accepts the mime
     * type, so file types are checked before video, and video before bitmap.
     */
    private final ArrayList<InfoProvider> mInfoProviders = new ArrayList<InfoProvider>();
    private final RequestObjectPool mPool = new RequestObjectPool();
    /**
     * Kept separately because Bitmap requests skip the mime-type search and go straight to this
     * provider.
     */
    private final BitmapInfoProvider mBitmapInfoProvider;
    
    private static final int MSG_IMAGE_SIZE_NOT_SUPPORTED = 0;
    private static final int MSG_BRIGHTNESS_INDEX_NOT_SUPPORTED = 1;
    private static final int MSG_LUMINANCE_HISTOGRAM_NOT_SUPPORTED = 2;
    /**
     * A Handler created with no Looper binds to the Looper of the thread that constructs this
     * object. Unsupported requests therefore fail later on that thread, never inside the request
     * call itself.
     */
    private final Handler mNotSupportedHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_IMAGE_SIZE_NOT_SUPPORTED: {
                    // msg.obj is always a NOT_SUPPORTED RequestObject built with a null provider;
                    // only mId and mRequester are read here.
                    final RequestObject request = (RequestObject) msg.obj;
                    request.mRequester.onImageSizeFailed(request.mId);
                    break;
                }
                case MSG_BRIGHTNESS_INDEX_NOT_SUPPORTED: {
                    final RequestObject request = (RequestObject) msg.obj;
                    request.mRequester.onBrightnessIndexFailed(request.mId);
                    break;
                }
                case MSG_LUMINANCE_HISTOGRAM_NOT_SUPPORTED: {
                    final RequestObject request = (RequestObject) msg.obj;
                    request.mRequester.onLuminanceHistogramFailed(request.mId);
                    break;
                }

            }
        }
    };
    
    /**
     * Creates a new ImageInfoProvider object.
     */
    public ImageInfoProvider() {
        // Registration order sets the priority used by every request method's provider search.
        mInfoProviders.add(new FileInfoProvider());
        mInfoProviders.add(new VideoInfoProvider());
        mBitmapInfoProvider = new BitmapInfoProvider(); 
        mInfoProviders.add(mBitmapInfoProvider);
    }
    
    /**
     * This method must be called when ImageInfoProvider not need anymore to release all resources
     */
    public void clear() {
        // The free-request stack is static, so this empties the pool shared by every
        // ImageInfoProvider, not just this one.
        mPool.clear();
    }
    
    /**
     * Request the size of an image which resource is provided as a string.
     * <p>
     * imagePath, or alternatively an {@link InputStream}, are used to specify the image source.
     * <p>
     * The result of calling this method is either an
     * {@link IImageInfoRequester#onImageSizeResult(long, int, int)} or an
     * {@link IImageInfoRequester#onImageSizeFailed(long)}.
     * 
     * @param id
     *            - The unique id of this request.
     * @param imagePath
     *            - A string specifying the file path for the requested image.
     * @param inputStream
     *            - An input stream pointing to the source image. May be null.
     * @param requester
     *            - A listener that will be notified when the requested information is available.
     */
    public void requestImageSize(final long id, final String imagePath,
            final InputStream inputStream, final String mimeType, IImageInfoRequester requester) {
        // The loop stops at the first provider that accepts the mime type, so at most one request
        // is queued per call. A null mime type is passed to each canDecode as it is.
        final int providers = mInfoProviders.size();
        boolean ok = false;
        for (int i = 0; i < providers && !ok; i++) {
            final InfoProvider currentProvider = mInfoProviders.get(i);
            if (currentProvider.canDecode(mimeType)) {
                ok = true;
                mTileSystem.putInfoRequest(mPool.obtainRequest(InfoProvider.RequestType.IMAGE_SIZE, id,
                        imagePath, inputStream, null, currentProvider, requester));
            }
        }
        
        // No provider matched, so failure is reported through the handler rather than by a direct
        // call. onImageSizeFailed therefore always arrives after this method has returned.
        if (!ok) {
            final Message message = mNotSupportedHandler.obtainMessage(
                    MSG_IMAGE_SIZE_NOT_SUPPORTED, mPool.obtainRequest(InfoProvider.RequestType.NOT_SUPPORTED, id, imagePath, inputStream, null, null, requester));
            mNotSupportedHandler.sendMessage(message);
        }
    }
    
    /**
     * Request the size of an image which resource is given in the form of a string.
     * <p>
     * The result of calling the method is either an
     * {@link IImageInfoRequester#onImageSizeResult(long, int, int)} or an
     * {@link IImageInfoRequester#onImageSizeFailed(long)}.
     * 
     * @param id
     *            - The unique id of this request.
     * @param imagePath
     *            - A string specifying the file path for the requested image.
     *            The mimetype is resolved from this path.
     * @param requester
     *            - A listener that will be notified when the requested
     *            information is available.
     */
    public void requestImageSize(final long id, final String imagePath, final IImageInfoRequester requester) {
        // A null path gets the same deferred failure as an unknown type, so the caller sees one
        // failure path instead of an exception.
        if (imagePath == null) {
            final Message message = mNotSupportedHandler.obtainMessage(
                    MSG_IMAGE_SIZE_NOT_SUPPORTED, mPool.obtainRequest(InfoProvider.RequestType.NOT_SUPPORTED, id, imagePath, null, null, null, requester));
            mNotSupportedHandler.sendMessage(message);
        } else {
            // The mime type is derived from the path alone; the file's content is not inspected.
            final String mimeType = FileUtil.resolveMimeType(imagePath);
            requestImageSize(id, imagePath, null, mimeType, requester);
        }
    }
    
    /**
     * Request the brightness index of an image which stream is given as a stream.
     * <p>
     * This method uses either imagePath or an input stream to identify the image source.
     * <p>
     * The result of calling this method is either an
     * {@link IImageInfoRequester#onBrightnessIndexResult(long, int)} or an
     * {@link IImageInfoRequester#onBrightnessIndexFailed(long)}.
     * 
     * @param id
     *            - The unique id of this request.
     * @param imagePath
     *            - A string specifying the file path of the source image.
     * @param inputStream
     *            - An input stream pointing to the source image.
     * @param mimeType
     *            - String containing the mimetype of the image.
     * @param requester
     *            - A listener that will be notified when the requested
     *            information is available.
     */
    public void requestBrightnessIndex(final long id, final String imagePath,
            final InputStream inputStream, final String mimeType,
            final IImageInfoRequester requester) {
        // Same first-match rule as requestImageSize: one provider at most, in registration order.
        final int providers = mInfoProviders.size();
        boolean ok = false;
        for (int i = 0; i < providers && !ok; i++) {
            final InfoProvider currentProvider = mInfoProviders.get(i);
            if (currentProvider.canDecode(mimeType)) {
                ok = true;
                mTileSystem.putInfoRequest(mPool.obtainRequest(InfoProvider.RequestType.BRIGHTNESS_INDEX, id,
                        imagePath, inputStream, null, currentProvider, requester));
            }
        }
        
        // Reported through the handler, so onBrightnessIndexFailed comes after this call returns.
        if (!ok) {
            final Message message = mNotSupportedHandler.obtainMessage(
                    MSG_BRIGHTNESS_INDEX_NOT_SUPPORTED, mPool.obtainRequest(InfoProvider.RequestType.NOT_SUPPORTED, id, imagePath, inputStream, null, null, requester));
            mNotSupportedHandler.sendMessage(message);
        }
    }
    
    /**
     * Request the brightness index of an image which is provided as a string.
     * <p>
     * This method uses either imagePath or an input stream to identify the image source.
     * <p>
     * The result of calling this method is either an
     * {@link IImageInfoRequester#onBrightnessIndexResult(long, int)} or an
     * {@link IImageInfoRequester#onBrightnessIndexFailed(long)}.
     * 
     * @param id
     *            - The unique id of this request.
     * @param imagePath
     *            - A string specifying the file path of the source image.
     * @param requester
     *            - A listener that will be notified when the requested information is available.
     */
    public void requestBrightnessIndex(final long id, final String imagePath, final IImageInfoRequester requester) {
        // A null path fails asynchronously instead of throwing.
        if (imagePath == null) {
            final Message message = mNotSupportedHandler.obtainMessage(
                    MSG_BRIGHTNESS_INDEX_NOT_SUPPORTED, mPool.obtainRequest(InfoProvider.RequestType.NOT_SUPPORTED, id, imagePath, null, null, null, requester));
            mNotSupportedHandler.sendMessage(message);
        } else {
            final String mimeType = FileUtil.resolveMimeType(imagePath);
            requestBrightnessIndex(id, imagePath, null, mimeType, requester);
        }
    }
    
    /**
     * Request the brightness index of an image which is provided as a stream.
     * <p>
     * The result of calling this method is either an
     * {@link IImageInfoRequester#onBrightnessIndexResult(long, int)} or an
     * {@link IImageInfoRequester#onBrightnessIndexFailed(long)}.
     * 
     * @param id
     *            - The unique id of this request.
     * @param imageStream
     *            - An input stream that points to the source image.
     * @param mimeType
     *            - String containing the mimetype of the image.
     * @param requester
     *            - A listener that will be notified when the requested informationis ready.
     */
    public void requestBrightnessIndex(final long id, final InputStream imageStream,
            final String mimeType, final IImageInfoRequester requester) {
        // The null path means providers must read the image from the stream.
        requestBrightnessIndex(id, null, imageStream, mimeType, requester);
    }
    
    /**
     * Request the brightness index of an image which is provided as a Bitmap.
     * 
     * @param id
     *            - The unique id of this request.
     * @param bitmap
     *            - A bitmap from which brightness index should be computed.
     * @param requester
     *            - An listener that will be notified when a requested information is available.
     */
    public void requestBrightnessIndex(final long id, final Bitmap bitmap,
            final IImageInfoRequester requester) {
        // No mime check and no null checks: the bitmap is always sent to the bitmap provider.
        mTileSystem.putInfoRequest(mPool.obtainRequest(InfoProvider.RequestType.BRIGHTNESS_INDEX, id, null, null, bitmap, mBitmapInfoProvider, requester));
    }
    
    /**
     * Request a luminace histogram of an supplied bitmap.
     * 
     * @param id id to be used for this request.
     * @param bitmap a bitmap to use in this request.
     * @param listener a listener that will be notified when the histogram is available.
     */
    public void requestLuminanceHistogram(long id, final Bitmap bitmap, final IImageInfoRequester listener) {
        // Unlike the other request methods, null arguments throw here on the caller's thread
        // instead of producing a failure callback.
        if (bitmap == null || listener == null)
            throw new IllegalArgumentException("bitmap and/or requester object may not be null");
        RequestObject request = mPool.obtainRequest(InfoProvider.RequestType.LUMINANCE_HISTOGRAM, id,
                null, null, bitmap, mBitmapInfoProvider, listener);
        mTileSystem.putInfoRequest(request);
    }
    
    /**
     * Request a luminace histogram of a supplied image path.
     * 
     * @param id id to be used for this request.
     * @param imagePath the path to an image from which to extract the luminance histogram.
     * @param mimeType the mimetype of the image.
     * @param listener a listener that will be notified when the histogram is available.
     */
    public void requestLuminanceHistogram(long id, final String imagePath, String mimeType, final IImageInfoRequester listener) {
        // A null mime type is rejected here, whereas requestBrightnessIndex lets it reach
        // canDecode.
        if (imagePath == null || mimeType == null || listener == null)
            throw new IllegalArgumentException("imagePath and/or requester object may not be null");
        
        final int providers = mInfoProviders.size();
        boolean ok = false;
        for (int i = 0; i < providers && !ok;i++) {
            InfoProvider currentProvider = mInfoProviders.get(i);
            if (currentProvider.canDecode(mimeType)) {
                ok = true;
                RequestObject request = mPool.obtainRequest(InfoProvider.RequestType.LUMINANCE_HISTOGRAM, id,
                        imagePath, null, null, currentProvider, listener);
                mTileSystem.putInfoRequest(request);
            }
        }
        
        // A type no provider accepts is not an argument error; it is reported through
        // onLuminanceHistogramFailed from the handler.
        if (!ok) {
            final Message message = mNotSupportedHandler.obtainMessage(MSG_LUMINANCE_HISTOGRAM_NOT_SUPPORTED, mPool.obtainRequest(InfoProvider.RequestType.NOT_SUPPORTED, id, imagePath, null, null, null, listener));
            mNotSupportedHandler.sendMessage(message);
        }
    }
    
    /**
     * Stream version of the path overload: same null checks, same first-match provider search, and
     * the same deferred failure.
     */
    public void requestLuminanceHistogram(long id, final InputStream imageStream, String mimeType, final IImageInfoRequester listener) {
        if (imageStream == null || mimeType == null || listener == null)
            throw new IllegalArgumentException("imageStream and/or requester object may not be null");

        final int providers = mInfoProviders.size();
        boolean ok = false;
        for (int i = 0; i < providers && !ok;i++) {
            InfoProvider currentProvider = mInfoProviders.get(i);
            if (currentProvider.canDecode(mimeType)) {
                ok = true;
                RequestObject request = mPool.obtainRequest(InfoProvider.RequestType.LUMINANCE_HISTOGRAM, id,
                        null, imageStream, null, currentProvider, listener);
                mTileSystem.putInfoRequest(request);
            }
        }
        
        if (!ok) {
            final Message message = mNotSupportedHandler.obtainMessage(MSG_LUMINANCE_HISTOGRAM_NOT_SUPPORTED, mPool.obtainRequest(InfoProvider.RequestType.NOT_SUPPORTED, id, null, imageStream, null, null, listener));
            mNotSupportedHandler.sendMessage(message);
        }
    }    
}
