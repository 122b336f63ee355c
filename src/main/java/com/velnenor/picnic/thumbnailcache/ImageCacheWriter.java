package com.velnenor.picnic.thumbnailcache;

import android.util.Log;

import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageThumbnailRequest;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataWriteLock;
import com.velnenor.picnic.disklrucache.ThumbnailWriteValue;
import com.velnenor.picnic.disklrucache.WritableAreaProvider;
import com.velnenor.picnic.disklrucache.WritableThumbnailArea;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.imageio.ImageCacheIO;
import com.velnenor.picnic.util.AmountLimitedObjectPool;
import com.velnenor.picnic.util.BackgroundThreadPoolExecutor;
import com.velnenor.picnic.util.ObjectPool;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The image cache writer is responsible for managing the write process
 * of all thumbnails to the cache. A background thread executor manages
 * write tasks in an asynchronous fashion.
 */
public class ImageCacheWriter {

    private static final int MAX_OBJECTS_IN_POOL = 100;
    private static final int CORE_NUM_THREADS = 0;
    private static final int MAX_NUM_THREADS = 2;
    private static final int THREAD_TIMEOUT_SECONDS = 60;
    private static final int SHUTDOWN_TIMEOUT_MS = 5000;

    private final WritableAreaProvider mCache;
    private final ImageCacheIO mImageIO;
    private final ExecutorService mWriteExecutorService;
    /**
     * Delegates are reused rather than allocated per write; each returns itself to this pool at
     * the end of run(). At most MAX_OBJECTS_IN_POOL are kept.
     */
    private final ObjectPool<WriterDelegate> mWriterPool = new AmountLimitedObjectPool<>(
            new ObjectPool.Factory<WriterDelegate>() {
                @Override
                public WriterDelegate create() {
                    return new WriterDelegate();
                }
            }, MAX_OBJECTS_IN_POOL);

    /**
     * Volatile because writer threads read it while shutdown() may clear it from another thread.
     */
    private volatile Listener mListener;

    /**
     * Constructor.
     *
     * @param cache The cache to write to.
     * @param imageIO The image cache code to use.
     * @param priority The thread priority for the underlying write threads.
     */
    public ImageCacheWriter(WritableAreaProvider cache, ImageCacheIO imageIO, int priority) {
        mCache = cache;
        mImageIO = imageIO;
        mWriteExecutorService = new BackgroundThreadPoolExecutor(CORE_NUM_THREADS,
                MAX_NUM_THREADS, THREAD_TIMEOUT_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                    new WriterThreadFactory()).setPriority(priority);
    }

    /**
     * Set the listener for receiving events when the writing is complete.
     *
     * @param listener The listener to set.
     */
    public void setListener(Listener listener) {
        // The listener can be set only once. It becomes settable again only after shutdown() or
        // completeAndShutdown() clears it.
        if (mListener != null) {
            throw new IllegalStateException("Listener already set.");
        }
        mListener = listener;
    }

    /**
     * Call this method to have an item written to the underlying cache.
     * The write is processed asynchronously, and the listener will be
     * notified upon completion.
     *
     * @param request The request to write.
     */
    public void write(RetrievalRequest request) {
        // The caller must not touch the delegate after submit; run() clears and recycles it.
        WriterDelegate runnable = mWriterPool.get();
        runnable.set(request);
        mWriteExecutorService.submit(runnable);
    }

    /**
     * Write a request immediately. Note that this blocks the calling
     * thread until the write is done.
     *
     * @param request The request to write.
     */
    public void writeNow(RetrievalRequest request) {
        WriterDelegate runnable = mWriterPool.get();
        // Runs on the calling thread and never notifies the listener; the delegate is recycled
        // straight away.
        runnable.doWrite(request);
        mWriterPool.recycle(runnable);
    }

    /**
     * Write a thumbnail directly to the cache.
     *
     * @param request The request that triggered the write.
     * @param key The internal cache key for the thumbnail.
     * @param image The decoded image.
     * @param metadata The metadata that was retrieved together with the thumbnail.
     * @param mimeType The image mime type.
     *
     * @return The cached image.
     * @throws PicnicException If an error occurs, containing further information of the error.
     */
    public CachedImage writeThumbnail(ImageThumbnailRequest request, String key, DecodedImage image, Map<String, String> metadata, String mimeType) throws PicnicException {
        // Retrieve metadata
        ThumbnailWriteValue metadataToWrite = getMetadataFor(request, key, image, metadata, mimeType);
        // Find thumbnail area that matches the given metadata.
        WritableThumbnailArea writableArea = mCache.findThumbnailWriteArea(metadataToWrite);
        // Unlike the queued path, which skips a missing area silently, the direct path reports it
        // as an error.
        if (writableArea == null) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.OPERATION_FAILED,
                    "No cache for the given thumbnail size is available."));
        }
        // Acquire an area where we can write the data.
        DataWriteLock writeLock = writableArea.write(metadataToWrite);
        // Write the cache.
        return writeThumbnailToCache(writeLock, image, request.getImageRequestConfig().getUseThumbnailAlpha());
    }

    /**
     * Shut down all ongoing write attempts. The underlying executor thread is notified
     * of this immediately, causing it to stop its operation as soon as possible.
     */
    public void shutdown() {
        // Interrupts running writes and discards queued ones; discarded delegates are neither run,
        // recycled nor reported to the listener.
        mWriteExecutorService.shutdownNow();
        try {
            mWriteExecutorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.w("PICNIC", "Got exception shutting down image cache writer.", e);
        }
        // A write still running after the timeout reads null here and skips its notification.
        mListener = null;
    }

    /**
     * Shut down all writes, completing any already queued writes.
     */
    public void completeAndShutdown() {
        // We don't want to complete the shutdown until we are really done writing,
        // so we block here.
        List<Runnable> unfinishedWrites = mWriteExecutorService.shutdownNow();
        // Queued writes run here on the calling thread, blocking it. Each still notifies the
        // listener and recycles itself through run().
        for (Runnable runnable : unfinishedWrites) {
            runnable.run();
        }
        try {
            // Wait for shutdown, but don't wait too long.
            mWriteExecutorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.w("PICNIC", "Got exception during shutdown.", e);
        }
        mListener = null;
    }

    /**
     * Perform the writing to the disk cache. Note that this method is responsible for
     * aborting the acquired DataWriteLock if anything fails, as we should always commit
     * or abort any DataWriteLock we have acquired.
     *
     * @param writeLock The write lock to write to.
     * @param image The decoded image.
     * @param requestUseAlpha If to use alpha channel.
     *
     * @throws PicnicException In case of errors, the error information will be present in this exception.
     */
    private CachedImage writeThumbnailToCache(DataWriteLock writeLock, DecodedImage image, boolean requestUseAlpha) throws PicnicException {
        // The write lock obtained by the caller must end in exactly one commit or abort; every
        // failure path below aborts it.
        try {
            try {
                int compressMode = 0;
                if (requestUseAlpha) {
                    // Specify that we use alpha.
                    compressMode = 2;
                }

                // Image metadata for storage.
                Map<String, String> imageMetadata = new HashMap<String, String>();

                // Write the thumbnail to the file.
                OutputStream os = writeLock.getOutput();
                // The same map is later passed to commit, so any entries the write puts into it
                // are stored with the thumbnail.
                mImageIO.write(os, image, compressMode, imageMetadata);
                // Flushed before commit so that buffered bytes reach the output before the entry
                // is finalized.
                os.flush();
                return writeLock.commit(imageMetadata);
            } catch (IOException e) {
                throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Writing to cache.", e));
            }
        } catch (Throwable e) {
            if (writeLock != null) {
                writeLock.abort();
            }
            throw e;
        }
    }

    private static ThumbnailWriteValue getMetadataFor(ImageThumbnailRequest request, String key, DecodedImage image,
            Map<String, String> metadata, String mimeType) {
        int width = image.getWidth();
        int height = image.getHeight();
        // A new value on each call, because direct writes may run on several threads at once,
        // unlike a pooled delegate.
        ThumbnailWriteValue writeValue = new ThumbnailWriteValue();
        writeValue.reset(request.getPath(),
                         key,
                         request.getImageRequestConfig().getConfig(),
                         width,
                         height,
                         metadata,
                         image.getSourceWidth(),
                         image.getSourceHeight(),
                         mimeType);
        return writeValue;
    }

    private class WriterDelegate implements Runnable {

        /**
         * Reset for each request and reused. A delegate handles one request at a time, so this
         * value is never shared.
         */
        private final ThumbnailWriteValue mWriteValue = new ThumbnailWriteValue();

        /**
         * Set on the submitting thread and read on a writer thread.
         */
        private volatile RetrievalRequest mRequest;

        public void set(RetrievalRequest request) {
            mRequest = request;
        }

        @Override
        public void run() {
            // doWrite swallows PicnicException and OutOfMemoryError. The listener is therefore
            // notified even when the write failed or was skipped.
            try {
                doWrite(mRequest);
            } catch (RuntimeException e) {
                Log.e("PICNIC", "Got exception writing to image cache.", e);
            }
            // Notify the caller if there was a listener.
            Listener listener = mListener;
            if (listener != null) {
                // Called on the writer thread.
                listener.onCacheWriteRequestComplete(mRequest);
            }
            // Null out the local reference in order to let the request gc.
            mRequest = null;
            // Recycle the delegate.
            mWriterPool.recycle(this);
        }

        public void doWrite(RetrievalRequest request) {
            try {
                final DecodedImage decoded = request.getResultData();
                decoded.getWidth();
                decoded.getHeight();
                // Retrieve metadata
                ThumbnailWriteValue metadataToWrite = getMetadataFor(request);
                // Find thumbnail area that matches the given metadata.
                WritableThumbnailArea writableArea = mCache.findThumbnailWriteArea(metadataToWrite);
                // No area matches this size: the write is skipped without an error.
                if (writableArea == null) {
                    return;
                }
                // Acquire an area where we can write the data.
                DataWriteLock writeLock = writableArea.write(metadataToWrite);
                // Write the cache.
                writeCache(mImageIO, request, writeLock);
            } catch (PicnicException e) {
                // A failed write is skipped silently.
            } catch (OutOfMemoryError e) {
                // A failed write is skipped silently.
            } catch (RuntimeException e) {
                // Runtime exceptions propagate. run() logs them, then still notifies and recycles
                // this delegate.
                throw e;
            }
        }

        private ThumbnailWriteValue getMetadataFor(RetrievalRequest request) {
            String key = request.getRequestCacheKey();
            DecodedImage decoded = request.getResultData();
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            mWriteValue.reset(request.getRequestPath(),
                              key,
                              request.getRequestImageConfig().getConfig(),
                              width,
                              height,
                              request.getResultMetadata(),
                              decoded.getSourceWidth(),
                              decoded.getSourceHeight(),
                              request.getRequestMimeType());
            return mWriteValue;
        }

        /**
         * Same commit-or-abort rule as writeThumbnailToCache. compressMode is 2 only when alpha is
         * requested.
         */
        private void writeCache(ImageCacheIO io, RetrievalRequest request,
                DataWriteLock writeLock) throws PicnicException {
            try {
                try {
                    int compressMode = 0;
                    if (request.getRequestImageConfig().getUseThumbnailAlpha()) {
                        // Specify that we use alpha.
                        compressMode = 2;
                    }

                    // Image metadata for storage.
                    Map<String, String> imageMetadata = new HashMap<String, String>();

                    // Write the thumbnail to the file.
                    OutputStream os = writeLock.getOutput();
                    io.write(os, request.getResultData(), compressMode, imageMetadata);
                    os.flush();
                    writeLock.commit(imageMetadata);
                } catch (IOException e) {
                    throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Writing to cache.", e));
                }
            } catch (Throwable e) {
                if (writeLock != null) {
                    writeLock.abort();
                }
                throw e;
            }

        }

    }

    /**
     * Shared by every writer in the process, so thread numbers keep increasing across instances.
     */
    private static int sIndex = 1;

    /**
     * Notification that a cache write operation is done.
     */
    public static interface Listener {
        /**
         * Notification that the cache write process for a request is completed.
         *
         * @param completedRequest The request that has been completed.
         */
        public void onCacheWriteRequestComplete(RetrievalRequest completedRequest);
    }

    /**
     * The factory for creating new threads for the thread pool executor.
     */
    private static final class WriterThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            return new ImageWriterThread(r);
        }
    }

    /**
     * The thread class used for managing image writes.
     */
    private static final class ImageWriterThread extends Thread {

        public ImageWriterThread(Runnable r){
            super(r);
            StringBuilder builder = new StringBuilder();
            builder.append(ImageWriterThread.class.getSimpleName());
            builder.append("_");
            // With the counter at 1 and then 2, threads are named ImageWriterThread_1, then
            // ImageWriterThread_2.
            builder.append(sIndex++);
            setName(builder.toString());
        }

    }

}
