/*
 * Loads bitmaps asynchronously through an image cache: open creates the cache, loadBitmap checks
 * its arguments, turns the uri into a path and submits a request, and mImageListener later hands
 * the caller's Callback either the bitmap or null together with its tag. Video requests are
 * throttled by a Semaphore passed in from outside: RequestPermissionManager takes one permit for
 * this loader on the first outstanding video request and gives it back when the last one finishes,
 * fails to submit, or close runs. getCacheRemovable returns objects that purge cache items by key
 * until close clears a shared flag. open must come before loadBitmap and getCacheRemovable.
 */
package com.sonyericsson.album.video.bitmapmanager.picnic;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.video.bitmapmanager.BitmapLoadOption;
import com.sonyericsson.album.video.bitmapmanager.IAsyncLoader;
import com.sonyericsson.album.video.bitmapmanager.ICacheRemovable;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.common.VideoTypeChecker;
import com.sonyericsson.album.video.database.MediaStoreHelper;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequest;
import com.velnenor.picnic.ImageRequestConfig;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asynchronously loads image from Picnic ThumbnailCache.
 */
public class AsyncLoaderImpl implements IAsyncLoader {

    /**
     * Mime types starting with this prefix are treated as video and must obtain a permit.
     */
    private static final String VIDEO_MIME_PREFIX = "video";

    private Context mContext;
    private ImageCache mImageCache;
    /**
     * Shared with every ICacheRemovableImpl so those stop purging once close runs, even while they
     * can still reach the cache object.
     */
    private final AtomicBoolean mImageCacheAvailable = new AtomicBoolean(false);
    private final RequestPermissionManager mPermissionManager;

    /**
     * Constructor.
     * @param availableSemaphoreCount semaphore object. required only by video request.
     * If video request limit doest not satisfy the request, request will be rejected.
     */
    public AsyncLoaderImpl(Semaphore availableSemaphoreCount) {
        if (availableSemaphoreCount == null) {
            throw new IllegalArgumentException("semaphore cannot be null!");
        }
        mPermissionManager = new RequestPermissionManager(availableSemaphoreCount);
    }

    /**
     * Opens the underlying image cache.
     * @param context Context. Must not be null.
     * @throws IOException if the image cache could not be created.
     */
    public void open(Context context) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null.");
        }
        // A second open throws, but close resets mImageCache, so a closed loader can be opened
        // again.
        if (mImageCache != null) {
            throw new IllegalStateException("This AsyncLoaderImpl is already opened!");
        }
        mContext = context;
        mImageCache = ImageCacheFactoryWrapper.createImageCache(context);
        mImageCacheAvailable.set(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Error loadBitmap(Uri uri, String mimeType, BitmapLoadOption option,
            long identifier,
            Callback callback, Object tag) {
        if (uri == null || TextUtils.isEmpty(mimeType) || option == null
                || callback == null) {
            throw new IllegalArgumentException("no parameters is allowed to be null or empty!");
        }
        if (mImageCache == null) {
            throw new IllegalStateException("AsyncLoaderImpl object is not opened yet.");
        }
        // A non-local uri without user consent to network use gets null through the callback right
        // away and InvalidArgument as the return value.
        if (!isNetworkUsageAccepted(uri)) {
            callback.onLoaded(tag, null);
            return Error.InvalidArgument;
        }

        // CallbackInfo does not override hashCode, so its identity hash serves as the request id;
        // the same object rides on the request and comes back to the listener, where it yields the
        // same id.
        CallbackInfo callbackInfo = new CallbackInfo(callback, tag);
        // Non-video requests are never listed. A rejected video request returns without calling
        // the callback.
        if (mimeType.startsWith(VIDEO_MIME_PREFIX)
                && !mPermissionManager.addRequestId(callbackInfo.hashCode())) {
            return Error.TemporarilyResourceUnavailable;
        }

        ImageRequestConfig config = buildImageRequestConfig(option);
        String path = null;
        // file uris use their path; content uris are resolved only when they are valid media
        // provider uris, otherwise path stays null; any other scheme passes the whole uri string.
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else if ("content".equals(uri.getScheme())) {
            if (VideoTypeChecker.isValidMediaProviderUri(uri)) {
                path = MediaStoreHelper.getPath(mContext, uri);
            }
        } else {
            path = uri.toString();
        }
        if (path == null) {
            // Undoes the permit step: for a video request that was the only outstanding one the
            // permit is released, for a non-video request the id is unknown and nothing happens.
            mPermissionManager.removeRequest(callbackInfo.hashCode());
            return Error.InvalidArgument;
        }
        ImageRequest imageRequest = new ImageRequest(path, config, mImageListener);
        // The key is the identifier in decimal, the same string ICacheRemovableImpl.remove builds
        // from a long, so identifier 42 is later purged as "42".
        imageRequest.setCacheKey(String.valueOf(identifier));
        imageRequest.setMimeType(mimeType);
        imageRequest.setRotation(0);
        imageRequest.setDrmStatus(2);
        imageRequest.setRequestObject(callbackInfo);

        try {
            mImageCache.retrieveImage(imageRequest);
        } catch (IllegalStateException e) {
            Logger.w("retrieveImage faild: " + e.getMessage());
            mPermissionManager.removeRequest(callbackInfo.hashCode());
            return Error.PicnicError;
        }
        return Error.None;
    }

    /**
     * {@inheritDoc}
     * @throws IllegalStateException if {@link AsyncLoaderImpl#open(Context)} is not called.
     */
    @Override
    public ICacheRemovable getCacheRemovable() {
        if (mImageCache == null) {
            throw new IllegalStateException("AsyncLoaderImpl object is not opened yet.");
        }
        // Each call returns a new object holding a weak reference to the current cache and the
        // shared availability flag.
        return new ICacheRemovableImpl(mImageCache, mImageCacheAvailable);
    }

    /**
     * Frees all resources and close.
     */
    public void close() {
        if (mImageCache != null) {
            // The flag is cleared before the cache closes, so removables check it and skip the
            // cache from then on.
            mImageCacheAvailable.set(false);
            mImageCache.close();
            mImageCache = null;
        }
        // Releases the permit and drops all ids even for pending requests; later listener calls
        // then find no id and removeRequest returns early.
        mPermissionManager.release();
        mContext = null;
    }

    /**
     * Requests decode to the option's width and height as ARGB_8888, with caching on and EXIF
     * thumbnails off.
     */
    private ImageRequestConfig buildImageRequestConfig(BitmapLoadOption option) {
        ImageRequestConfig.Builder builder
                = new ImageRequestConfig.Builder(option.getWidth(), option.getHeight());
        builder.setUseCaching(true);
        builder.setUseExifThumbnail(false);
        builder.setConfig(Bitmap.Config.ARGB_8888);
        return builder.create();
    }

    private boolean isNetworkUsageAccepted(Uri uri) {
        // Local content schemes are always allowed; anything else depends on the user's network
        // setting.
        return VideoTypeChecker.isLocalContentScheme(uri)
                || UserSetting.getInstance(mContext).isNetworkUsageAccepted();
    }

    /**
     * A simple wrapper of callback and payload information.
     */
    private static final class CallbackInfo {
        final Callback mCallback;
        final Object mTag;

        public CallbackInfo(Callback callback, Object tag) {
            mCallback = callback;
            mTag = tag;
        }
    }

    private static class ICacheRemovableImpl implements ICacheRemovable {
        /**
         * The weak reference does not keep the cache alive; remove does nothing once it is
         * collected or the flag is false.
         */
        private final WeakReference<ImageCache> mImageCacheRef;
        private final AtomicBoolean mImageCacheAvailable;

        private ICacheRemovableImpl(ImageCache imageCache, AtomicBoolean imageCacheAvailable) {
            mImageCacheRef = new WeakReference<ImageCache>(imageCache);
            mImageCacheAvailable = imageCacheAvailable;
        }

        @Override
        public void remove(long key) {
            ImageCache imageCache = mImageCacheRef.get();
            if (mImageCacheAvailable.get() && imageCache != null) {
                try {
                    imageCache.purgeItemWithKey(String.valueOf(key), null);
                } catch (IllegalStateException e) {
                    // Purge failures of this kind are logged and otherwise ignored.
                    Logger.w("purgeItemWithKey faild: " + e.getMessage());
                }
            }
        }
    }

    /**
     * One permit covers any number of concurrent video requests from this loader: the first
     * request A acquires it, request B joins without acquiring, removing A keeps it, removing B
     * empties the list and releases it. Methods are synchronized so the list and mHasPermit change
     * together.
     */
    private static class RequestPermissionManager {
        private final Semaphore mSemaphore;
        private boolean mHasPermit;
        private final List<Integer> mRequestIds =  new LinkedList<Integer>();

        RequestPermissionManager(Semaphore semaphore) {
            mSemaphore = semaphore;
        }

        private synchronized boolean addRequestId(int id) {
            if (mHasPermit) {
                mRequestIds.add(id);
                return true;
            }
            // tryAcquire does not block; with no permits left the request is rejected at once.
            mHasPermit = mSemaphore.tryAcquire();
            if (mHasPermit) {
                mRequestIds.add(id);
            }
            return mHasPermit;
        }

        private synchronized void removeRequest(int id) {
            // Unknown or already removed ids return here, so a second removal of the same id
            // cannot release the permit twice.
            if (!mRequestIds.remove(Integer.valueOf(id))) {
                return;
            }
            if (mRequestIds.isEmpty() && mHasPermit) {
                mHasPermit = false;
                mSemaphore.release();
            }
        }

        private synchronized void release() {
            if (mHasPermit) {
                mHasPermit = false;
                mSemaphore.release();
            }
            mRequestIds.clear();
        }
    }

    private ImageCache.ImageListener mImageListener = new ImageCache.ImageListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onImageRetrieveSuccess(DecodedImage decodedImage,
                Object object) {
            // A null image or a missing request object returns without calling back or removing
            // the request id.
            if (decodedImage == null) {
                Logger.e("onImageRetrieveSuccess invoked with null DecodedImage. "
                        + "Illegal situation?");
                return;
            } else if (object == null) {
                return;
            }

            CallbackInfo callbackInfo = (CallbackInfo) object;
            // The request id is removed before notifying. When getData() is null, the callback
            // receives null.
            mPermissionManager.removeRequest(callbackInfo.hashCode());
            if (decodedImage.getData() != null) {
                callbackInfo.mCallback.onLoaded(callbackInfo.mTag, decodedImage.getData());
            } else {
                callbackInfo.mCallback.onLoaded(callbackInfo.mTag, null);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onImageRetrieveFail(ErrorInfo errorInfo, Object object) {
            CallbackInfo callbackInfo = (CallbackInfo) object;
            callbackInfo.mCallback.onLoaded(callbackInfo.mTag, null);
            mPermissionManager.removeRequest(callbackInfo.hashCode());
        }
    };
}
