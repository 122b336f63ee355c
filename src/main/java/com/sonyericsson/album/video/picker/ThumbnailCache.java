/*
 * An LRU map from video id to scaled thumbnail, plus a single background thread that produces
 * missing thumbnails. post pushes a request onto a bounded deque. The worker takes the newest
 * request first, fetches the image through the thumbnail engine, scales it to the list image size
 * and posts it to the main thread. There it is cached and set on the ImageView only if the view's
 * tag still equals the id. Bitmaps leaving the cache are recycled. shutdown stops the worker and
 * clears the cache, after which post does nothing.
 */
package com.sonyericsson.album.video.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.LruCache;
import android.widget.ImageView;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Class to handle thumbnail caching.
 */
public class ThumbnailCache extends LruCache<Long, Bitmap> {

    /**
     * Queue capacity is cache size divided by this, e.g. 40 entries give 20 pending requests.
     */
    private static final int CACHE_SIZE_DIVISOR = 2;
    private ExecutorService mExecutor = null;
    private MessageQueue mThumbnailQueue = null;

    public ThumbnailCache(int size, Context context) {
        super(size);
        mExecutor = Executors.newSingleThreadExecutor();
        mThumbnailQueue = new MessageQueue(size / CACHE_SIZE_DIVISOR, context);
        // The queue's run loop occupies the single executor thread until it takes the quit
        // message.
        mExecutor.execute(mThumbnailQueue);
    }

    public void shutdown() {
        mThumbnailQueue.quit();
        // The worker swallows interrupts and keeps waiting, so it is the quit message that ends
        // the loop.
        mExecutor.shutdownNow();
        // Calls entryRemoved for each entry, so all cached bitmaps get recycled.
        evictAll();
        mExecutor = null;
        mThumbnailQueue = null;
    }

    public void post(ThumbnailMessage message) {
        // Null after shutdown, so late requests from bindView are dropped.
        if (mThumbnailQueue != null) {
            mThumbnailQueue.put(message);
        }
    }

    @Override
    protected void entryRemoved(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
        // Runs on eviction, removal and replacement alike; a recycled bitmap still shown is
        // redrawn as the default thumbnail by PickerImageView.
        if (oldValue != null) {
            oldValue.recycle();
        }
    }

    private class MessageQueue implements Runnable {

        private static final int ID_QUIT = -1;
        /**
         * Sentinel with id -1 and no view; run returns when it takes a message with this id.
         */
        public final ThumbnailMessage QUIT_MSG = new ThumbnailMessage(ID_QUIT, null);
        private final Bitmap mBrokenThumbnail;
        private final Handler mMainHandler;
        private final ThumbnailEngineFactory.IThumbnailEngine mThumbnailEngine;
        private final LinkedBlockingDeque<ThumbnailMessage> queue;
        private final int mMaxQueueSize;
        private int mThumbnailSize = 0;

        public MessageQueue(int capacity, Context context) {
            mMainHandler = new Handler(context.getMainLooper());
            mThumbnailEngine = ThumbnailEngineFactory.createNewEngine(context.getContentResolver());
            mBrokenThumbnail = ((BitmapDrawable) context.getResources().getDrawable(
                    R.drawable.video_default_thumbnail)).getBitmap();
            mThumbnailSize = context.getResources()
                    .getDimensionPixelSize(R.dimen.listitem_image_size);
            mMaxQueueSize = capacity;
            queue = new LinkedBlockingDeque<ThumbnailMessage>(mMaxQueueSize);
        }

        public void put(ThumbnailMessage e) {
            // When full, the oldest request at the tail is dropped for the new one at the head;
            // with 20 pending, the 21st discards the earliest-queued.
            if (queue.size() < mMaxQueueSize) {
                queue.addFirst(e);
            } else {
                queue.removeLast();
                queue.addFirst(e);
            }
        }

        public void quit() {
            // Clearing first leaves room, so the blocking put of QUIT_MSG cannot wait, and the
            // worker takes it next.
            queue.clear();
            try {
                queue.put(QUIT_MSG);
            } catch (InterruptedException e) {
                Logger.w("quit: " + e.getMessage());
                Thread.interrupted();
            }
        }

        @Override
        public void run() {
            while (true) {
                ThumbnailMessage m = null;
                try {
                    // Blocks until a request arrives; taking from the head serves the most
                    // recently posted row first.
                    m = queue.takeFirst();
                } catch (InterruptedException e) {
                    Logger.w("run: " + e.getMessage());
                    Thread.interrupted();
                }
                if (m != null) {
                    if (m.id == ID_QUIT) {
                        return;
                    }

                    Bitmap bm = mThumbnailEngine.getThumbnail(m.id);
                    // The default thumbnail is used when the engine returns nothing.
                    Bitmap thumb = mBrokenThumbnail;
                    if (bm != null) {
                        // Only the square scaled copy is kept, so the engine's bitmap is recycled
                        // at once.
                        thumb = Bitmap.createScaledBitmap(bm, mThumbnailSize, mThumbnailSize,
                                false);
                        bm.recycle();
                    }
                    final Bitmap updateBm = thumb;
                    final ImageView iv = m.iv;
                    final long id = m.id;
                    // The shared default bitmap is never cached, since eviction would recycle it
                    // for every row using it.
                    final boolean shouldCache = !(updateBm.equals(mBrokenThumbnail));
                    // Checked here to skip posting for a row already rebound, and again on the
                    // main thread because the row may be rebound before the Runnable runs.
                    if ((Long) iv.getTag() == id) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if ((Long) iv.getTag() != id) {
                                    return;
                                }
                                if (shouldCache) {
                                    ThumbnailCache.this.put(id, updateBm);
                                }
                                iv.setImageBitmap(updateBm);
                            }
                        });
                    }
                }
            }
        }
    }
}
