package com.sonyericsson.album.video.bitmapmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.sonyericsson.album.video.bitmapmanager.picnic.AsyncLoaderImpl;
import com.sonyericsson.album.video.common.Logger;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Manager for loading bitmap asynchronously.
 */
public final class BitmapManager {

    private static final String THREAD_NAME = "BitmapManager";

    // Wait before retrying when the loader is temporarily unavailable.
    private static final long RETRY_WAIT = 1000;

    private static final int ID_COMMAND_OPEN = 1;

    private static final int ID_COMMAND_LOAD = 2;

    private static final int ID_COMMAND_CLOSE = 3;

    private static final int ID_COMMAND_CLOSE_CUSTOM_LOADER = 4;

    /**
     * Created at class load. The constructor starts the command thread, so every command from
     * every caller runs serially on that one thread.
     */
    private static final BitmapManager sInstance = new BitmapManager();

    private final HandlerThread mThread;

    private final Handler mCommandHandler;

    private LruBitmapCache mBitmapCache;

    public static final String MIMETYPE_IMAGE = "image/jpeg";

    /**
     * There is one permit, shared by the default loader and by lockDecoder/unlockDecoder callers,
     * so they cannot decode at the same time.
     */
    private final Semaphore mSemaphore = new Semaphore(1);

    /**
     * Listener interface for Bitmap loading
     */
    public abstract static class Callback {

        /**
         * Called just before callback process, you should implement pre process here.
         *
         * @param bitmap the bitmap to be called
         * @return the bitmap
         */
        public Bitmap preProcess(Bitmap bitmap) {
            return bitmap;
        }

        /**
         * Called just after load bitmap finished.
         * If loading bitmap was failed, argument will be null value.
         *
         * @param bitmap the bitmap that has been loaded or null
         */
        public abstract void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Snapshot of one load request, carried in an ID_COMMAND_LOAD message. A new one is built for
     * each retry.
     */
    private static class LoadParam {

        final long mRequestId;

        final IBitmapCache mCache;

        final Uri mUri;

        final String mMimeType;

        final BitmapLoadOption mOption;

        final Callback mCallback;

        /**
         * Not final, because it is set after construction, which can pass null to select the
         * default loader.
         */
        IAsyncLoader mCustomLoader;

        final boolean mRecyclableAtCacheOut;

        LoadParam(long requestId, IBitmapCache cache, Uri uri,
                String mimeType, BitmapLoadOption option, Callback callback,
                boolean recyclableAtCacheOut) {
            mRequestId = requestId;
            mCache = cache;
            mUri = uri;
            mMimeType = mimeType;
            mOption = option;
            mCallback = callback;
            mRecyclableAtCacheOut = recyclableAtCacheOut;
        }

        void setCustomLoader(IAsyncLoader customLoader) {
            mCustomLoader = customLoader;
        }
    }

    private static class OpenParam {

        final Context mContext;

        final Handler mCallbackHandler;

        OpenParam(Context context, Handler callbackHandler) {
            mContext = context;
            mCallbackHandler = callbackHandler;
        }
    }

    /**
     * Runs open, load, close and custom-loader close strictly in queue order on the command
     * thread.
     */
    private static final class CommandHandler extends Handler {

        private final Semaphore mSemaphore;

        CommandHandler(Looper looper, Semaphore semaphore) {
            super(looper);
            mSemaphore = semaphore;
        }

        private Handler mCallbackHandler;

        private AsyncLoaderImpl mDefaultLoader;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ID_COMMAND_OPEN:
                    open((OpenParam)msg.obj);
                    break;
                case ID_COMMAND_LOAD:
                    load((LoadParam)msg.obj);
                    break;
                case ID_COMMAND_CLOSE:
                    close();
                    break;
                case ID_COMMAND_CLOSE_CUSTOM_LOADER:
                    // Because it is queued, loads sent before this message still run with the
                    // loader before it is closed.
                    ILoaderClosable closableLoader = (ILoaderClosable) msg.obj;
                    closableLoader.close();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

        private void open(OpenParam param) {
            // A second OPEN throws. The ref count in BitmapManager.open sends OPEN only for the
            // first open.
            if (this.isOpened()) {
                throw new IllegalStateException(
                        "initialize is not allowed to be invoked while initialized!");
            }
            mCallbackHandler = param.mCallbackHandler;
            // The default loader shares the manager's semaphore, so decoder locking covers it too.
            mDefaultLoader = new AsyncLoaderImpl(mSemaphore);
            try {
                mDefaultLoader.open(param.mContext);
            } catch (IOException e) {
                // The IOException becomes an IllegalStateException thrown on the command thread,
                // and its cause is not attached.
                throw new IllegalStateException("Failed to open DefaultLoader !");
            }
        }

        private void load(LoadParam param) {
            // require to make this skipped for library use
            if (!this.isOpened()) {
                Logger.w("load is skipped to be invoked before initialize!");
                return;
            }
            requestBitmap(param.mUri, param.mMimeType, param.mOption,
                    param.mCallback, param.mRequestId, param.mCache, param.mCustomLoader,
                            param.mRecyclableAtCacheOut);
        }

        private void close() {
            // CLOSE before OPEN throws. BitmapManager.close sends CLOSE only when the count drops
            // to zero.
            if (!this.isOpened()) {
                throw new IllegalStateException(
                        "release is not allowed to be invoked before initialize!");
            }
            mDefaultLoader.close();
            mDefaultLoader = null;
            // Clearing this marks the handler closed. Loader results arriving afterwards are
            // dropped in onLoaded.
            mCallbackHandler = null;
        }

        private boolean isOpened() {
            // The opened state depends on mCallbackHandler alone, which is set in open and cleared
            // in close.
            return null != mCallbackHandler;
        }

        private void requestBitmap(Uri uri, String mimeType, BitmapLoadOption option,
                BitmapManager.Callback callback, long requestId, IBitmapCache callerCache,
                IAsyncLoader customLoader, boolean recyclableAtCacheOut) {
            // A custom loader, when given, replaces the default loader for this request only.
            final IAsyncLoader loader =
                    (null != customLoader) ? customLoader : mDefaultLoader;
            // The tag stores uri.getPath() as the cache key for put, while the request id is
            // derived from the full uri string.
            Object loadTag = new RequestTag(callback, uri.getPath(),
                    requestId, callerCache, loader.getCacheRemovable(), recyclableAtCacheOut);
            final IAsyncLoader.Error reqResult = loader.loadBitmap(uri, mimeType, option, requestId,
                    mLoaderCallback, loadTag);
            // Only TemporarilyResourceUnavailable is retried here. Any other result is not.
            if (reqResult.equals(IAsyncLoader.Error.TemporarilyResourceUnavailable)) {
                // The retry keeps the same id, cache and custom loader. It is queued as
                // ID_COMMAND_LOAD 1000 ms later, so clearRequests and close remove it like any
                // other load.
                final LoadParam listener = new LoadParam(requestId, callerCache,
                        uri, mimeType, option, callback, recyclableAtCacheOut);
                listener.setCustomLoader(customLoader);
                Message msgRetry = obtainMessage(ID_COMMAND_LOAD, listener);
                sendMessageDelayed(msgRetry, RETRY_WAIT);
            }
        }

        private IAsyncLoader.Callback mLoaderCallback = new IAsyncLoader.Callback() {
            @Override
            public void onLoaded(Object requestTag, Bitmap bitmap) {
                final RequestTag reqTag = (RequestTag)requestTag;
                // After close the result is dropped, and neither preProcess nor onBitmapLoaded
                // runs.
                final Handler callbackHandler = mCallbackHandler;
                if (callbackHandler == null) {
                    return;
                }
                // preProcess runs on whatever thread the loader reports on. onBitmapLoaded runs on
                // the handler built from the main looper in open.
                final Bitmap preProcessedBitmap = reqTag.mCallback.preProcess(bitmap);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The pre-processed bitmap is what gets cached. A null result is not
                        // cached, but the callback still receives it.
                        if (preProcessedBitmap != null && reqTag.mCacheToStore != null) {
                            reqTag.mCacheToStore.put(reqTag.mUri, reqTag.mRequestId,
                                    preProcessedBitmap, reqTag.mCacheRemovable,
                                    reqTag.mRecyclableAtCacheOut);
                        }
                        reqTag.mCallback.onBitmapLoaded(preProcessedBitmap);
                    }
                });
            }
        };

        private static final class RequestTag {

            private final BitmapManager.Callback mCallback;

            private final String mUri;

            private final long mRequestId;

            private final IBitmapCache mCacheToStore;

            private final ICacheRemovable mCacheRemovable;

            private final boolean mRecyclableAtCacheOut;

            RequestTag(BitmapManager.Callback callback, String uri, long requestId,
                    IBitmapCache cacheToStore, ICacheRemovable cacheRemovable,
                    boolean recyclableAtCacheOut) {
                mCallback = callback;
                mUri = uri;
                mRequestId = requestId;
                mCacheToStore = cacheToStore;
                mCacheRemovable = cacheRemovable;
                mRecyclableAtCacheOut = recyclableAtCacheOut;
            }
        }
    }

    /**
     * Gets the singleton instance.
     *
     * @return the singleton instance
     */
    public static BitmapManager getInstance() {
        return sInstance;
    }

    private BitmapManager() {
        mThread = new HandlerThread(THREAD_NAME);
        mThread.start();
        mCommandHandler = new CommandHandler(mThread.getLooper(), mSemaphore);
    }

    /**
     * Opens module with parameters.
     *
     * @param context a context.
     */
    public void open(Context context) {
        if (context == null) {
            throw new IllegalArgumentException(
                    "no parametar is allowed to be null!");
        }

        // ref counter
        if (addRef()) {
            // The cache is created at once on the caller's thread, so loads requested right after
            // open are accepted. They are queued behind the OPEN message.
            mBitmapCache = new LruBitmapCache(getCacheSize(context));
            mCommandHandler.obtainMessage(ID_COMMAND_OPEN,
                    new OpenParam(context, new Handler(context.getMainLooper())))
                    .sendToTarget();
        }
    }

    /**
     * For details, please refer to loadBitmap().
     * Bitmap is loaded with priority, and loading bitmap will be kicked at top of queue.
     *
     * @param uri the URI
     * @param mimeType the type of MIME
     * @param option the option for loading.
     * @param callback see bitmapCallback
     * @param loader a custom loader (maybe null)
     * @param cache a custom cache (maybe null)
     * @return if bitmap is in cache, returns true at the same time of this method calling.
     */
    public boolean loadBitmapAtFrontOfQueue(final Uri uri, String mimeType,
            final BitmapLoadOption option, Callback callback,
                    IAsyncLoader loader, IBitmapCache cache) {

        if (uri == null || mimeType == null
                || option == null || callback == null) {
            throw new IllegalArgumentException(
                    "any parameter cannot be null!");
        }

        // A null cache is the caller-side sign that open has not been called or the last close has
        // run.
        if (mBitmapCache == null) {
            // load command has been invoked before open()
            // return silently
            return false;
        }

        // Front-of-queue loads always mark the bitmap recyclable at cache out.
        return doLoadRequest(uri, mimeType, option, callback,
                loader, (null != cache) ? cache : mBitmapCache, true, true);
    }

    /**
     * Guarantee for a callback to be called, if returns false.
     *
     * @param uri the URI
     * @param mimeType the type of MIME
     * @param option the option for loading.
     * @param callback see bitmapCallback
     * @param loader a custom loader (maybe null)
     * @param cache a custom cache (maybe null)
     * @param recyclableAtCacheOut true if the bitmap can be recycled at removed from cache
     * @return if bitmap is in cache, returns true at the same time of this method calling.
     *         In that case, callback method has been called.
     */
    public boolean loadBitmap(final Uri uri, final String mimeType,
            final BitmapLoadOption option, Callback callback,
                    IAsyncLoader loader, IBitmapCache cache, boolean recyclableAtCacheOut) {
        if (uri == null || mimeType == null
                || option == null || callback == null) {
            throw new IllegalArgumentException(
                    "any parameter cannot be null!");
        }

        if (null == mBitmapCache) {
            // load command has been invoked before open()
            // return silently
            return false;
        }

        return doLoadRequest(uri, mimeType, option, callback, loader,
                (null != cache) ? cache : mBitmapCache, false, recyclableAtCacheOut);
    }

    /**
     * Load bitmap asynchronously without caching.
     *
     * @param uri the URI
     * @param mimeType the type of MIME
     * @param option the option for loading.
     * @param callback see bitmapCallback
     * @param loader a custom loader (maybe null)
     * @return if bitmap is in cache, returns true at the same time of this method calling.
     */
    public boolean loadBitmapWithoutCache(
            final Uri uri, final String mimeType, final BitmapLoadOption option,
            Callback callback, IAsyncLoader loader) {

        if (uri == null || mimeType == null
                || option == null || callback == null) {
            throw new IllegalArgumentException(
                    "any parameter cannot be null!");
        }

        if (null == mBitmapCache) {
            // load command has been invoked before open()
            // return silently
            return false;
        }

        // With no cache there is no lookup and no store, so this always returns false once opened.
        return doLoadRequest(uri, mimeType, option, callback,
                loader, null, false, true);
    }

    /**
     * Clear all loading requests that haven't been started yet
     */
    public void clearRequests() {
        // Removes queued and delayed retry loads. Loads already handed to a loader still report
        // back.
        mCommandHandler.removeMessages(ID_COMMAND_LOAD);
    }

    /**
     * Clear cache related given uri
     *
     * @param uri the URI
     */
    public void clearCache(String uri) {
        if (mBitmapCache != null) {
            mBitmapCache.clear(uri);
        }
    }

    /**
     * Closes the module.
     */
    public void close() {
        // Only the close that brings the count to zero tears down. A close without a matching open
        // is ignored.
        if (decRef()) {
            mBitmapCache.clearAll();
            mBitmapCache = null;
            // Pending loads are dropped so they do not reach the loader after CLOSE.
            mCommandHandler.removeMessages(ID_COMMAND_LOAD);
            mCommandHandler.sendEmptyMessage(ID_COMMAND_CLOSE);
        }
    }

    /**
     * Lock the decoder to use to decode bitmap. If the decoder has been used by someone else the
     * caller will be blocked until the decoder is available or timeout.
     *
     * @param timeoutMillisec long timeoutMillisec
     * @return if lock is successful true is returned, otherwise false is returned.
     */
    public boolean lockDecoder(long timeoutMillisec) {
        try {
            // Returns false on timeout or interrupt. A true result must be paired with
            // unlockDecoder.
            return mSemaphore.tryAcquire(timeoutMillisec, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.e("InterruptedException breaks tryAcquire() for semaphore");
            return false;
        }
    }

    /**
     * Unlock the decoder to use when decoding is complete.
     */
    public void unlockDecoder() {
        // Call this only after lockDecoder returned true. Semaphore.release adds a permit even
        // without a prior acquire.
        mSemaphore.release();
    }

    /**
     * Close a custom loader. The closing process is executed via the handler queue,
     * after the loading requests already queued.
     *
     * @param closableLoader
     */
    public void closeCustomLoader(ILoaderClosable closableLoader) {
        // Queued behind earlier commands, so loads already queued for this loader still run before
        // it closes.
        mCommandHandler.obtainMessage(ID_COMMAND_CLOSE_CUSTOM_LOADER, closableLoader)
                .sendToTarget();
    }

    private int getCacheSize(Context context) {
        // Set cache size to 10MB, or 5MB on low-RAM devices.
        int cacheSize = 1024 * 1024 * 10;
        ActivityManager systemService = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Without the service, the full size is used.
        if (systemService == null) {
            return cacheSize;
        } else {
            if (systemService.isLowRamDevice()) {
                return cacheSize / 2;
            } else {
                return cacheSize;
            }
        }
    }

    private boolean doLoadRequest(Uri uri, String mimeType,
            BitmapLoadOption option, Callback callback,
            IAsyncLoader loader, IBitmapCache cache, boolean frontOfQueue,
            boolean recyclableAtCacheOut) {

        final long requestId = getRequestId(uri, option);

        if (cache != null) {
            Bitmap cachedBitmap = cache.get(requestId);
            // A recycled cached bitmap counts as a miss and is loaded again. A hit calls the
            // callback synchronously on the caller's thread.
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                callback.onBitmapLoaded(cachedBitmap);
                return true;
            }
        }

        final LoadParam param = new LoadParam(requestId, cache, uri,
                mimeType, option, callback, recyclableAtCacheOut);
        param.setCustomLoader(loader);
        Message msgLoad = mCommandHandler.obtainMessage(ID_COMMAND_LOAD, param);
        // While OPEN is still queued, a front-of-queue load would run first and be skipped as not
        // opened, so it is queued behind OPEN instead.
        if (frontOfQueue && !mCommandHandler.hasMessages(ID_COMMAND_OPEN)) {
            mCommandHandler.sendMessageAtFrontOfQueue(msgLoad);
        } else {
            mCommandHandler.sendMessage(msgLoad);
        }
        return false;
    }

    private long getRequestId(Uri uri, BitmapLoadOption option) {
        // Only the uri string and the width form the id, so the same uri and width share a cache
        // entry. Different pairs can collide: hash h with width 200 and hash h + 100 with width
        // 100 both give h + 200.
        return uri.toString().hashCode() + option.getWidth();
    }

    /**
     * Counts open calls not yet matched by close.
     */
    private int mOpenRefCount = 0;

    private boolean addRef() {
        mOpenRefCount++;
        return mOpenRefCount == 1;
    }

    private boolean decRef() {
        // A close at zero is ignored, so the count never goes negative.
        if (mOpenRefCount == 0) {
            return false;
        } else {
            mOpenRefCount--;
        }
        return mOpenRefCount == 0;
    }
}
