package com.velnenor.picnic.thumbnailcache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velnenor.picnic.util.ThreadUtil;

import java.lang.ref.WeakReference;

/**
 * Internal class for {@link ImageCacheImpl} related thread handling.
 */
/*package*/ class ImageCacheImplHandler extends Handler {

    /**
     * Held weakly so queued messages do not keep the cache alive; once it has been collected,
     * messages are dropped unhandled.
     */
    private final WeakReference<ImageCacheImpl> mImageCacheImpl;

    /**
     * Constructor.
     *
     * @param cacheImpl The cache instance to wrap.
     * @param looper The looper to tie up to.
     */
    public ImageCacheImplHandler(WeakReference<ImageCacheImpl> cacheImpl, Looper looper) {
        super(looper);
        mImageCacheImpl = cacheImpl;
    }

    /**
     * Passing the handling of the message on to the {@link ImageCacheImpl} itself,
     * if it is resolvable.
     */
    @Override
    public void handleMessage(Message msg) {
        // Runs on every message, so the looper thread is set to background before any cache work
        // it handles.
        ThreadUtil.setAsBackgroundThread();
        ImageCacheImpl cacheImpl = mImageCacheImpl.get();
        if (cacheImpl != null) {
            cacheImpl.handleMessage(msg);
        }
    }

}
