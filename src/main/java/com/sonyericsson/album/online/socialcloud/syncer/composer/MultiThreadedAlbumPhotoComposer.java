/*
 * Queries the album rows for the service id in the composer args and runs an AlbumPhotoComposer
 * for each album, merging every per-album Result into one. The albums are handled either one by
 * one on the calling thread (SEQUENTIAL) or on a fixed pool of up to four threads (MULTI). The
 * AtomicBoolean cancel flag is shared with the pool tasks, and each task checks it before
 * starting. It is set by cancel(), by a task whose album result reports isError(1), and when the
 * waiting thread is interrupted. A null cursor yields an OK result.
 */
package com.sonyericsson.album.online.socialcloud.syncer.composer;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.socialcloud.provider.Albums;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProviderFacade;
import com.sonyericsson.album.online.socialcloud.syncer.Album;
import com.sonyericsson.album.provider.Composable;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.QueryWrapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultiThreadedAlbumPhotoComposer implements Composable {

    /**
     * Caps the pool size: 10 albums give min(10, 4) = 4 threads, while 2 albums give 2 threads.
     */
    private static final int MAX_THREADS = 4;

    enum ExecutionType {
        MULTI,
        SEQUENTIAL
    }

    private final Context mContext;
    private final ComposerArgs mArgs;
    private final ExecutionType mExecutionType;
    /**
     * Only ever set to true, so once cancelled, pool tasks in later runOnExecutor calls on this
     * instance also return at once.
     */
    private final AtomicBoolean mIsCancelled = new AtomicBoolean(false);

    private static final String SERVICE_ID_SELECTION = "service_id=?";

    public MultiThreadedAlbumPhotoComposer(Context context, ComposerArgs args, ExecutionType executionType) {
        mContext = Preconditions.checkNotNull(context);
        mArgs = Preconditions.checkNotNull(args);
        mExecutionType = Preconditions.checkNotNull(executionType);
    }

    @Override
    public boolean isCancelled() {
        return mIsCancelled.get();
    }

    @Override
    public void cancel() {
        mIsCancelled.set(true);
    }

    @Override
    public Result compose() {
        Result result = Result.newOk();
        // Bound to the "service_id=?" placeholder so only this service's albums are returned.
        String[] arg = { Long.toString(mArgs.getServiceId()) };
        Cursor cursor = QueryWrapper.query(mContext.getContentResolver(), Albums.CONTENT_URI, null, SERVICE_ID_SELECTION, arg);
        if (cursor != null) {
            try {
                // The two cases cover both enum values; the default branch leaves the initial OK
                // result.
                switch (mExecutionType) {
                    case MULTI:
                        result = runOnExecutor(cursor);
                        break;
                    case SEQUENTIAL:
                        result = runOnCurrentThread(cursor);
                        break;
                    default:
                        break;
                }
            } finally {
                // Closed in finally so the cursor is released even if a composer throws; the pool
                // tasks never touch it.
                cursor.close();
            }
        }
        return result;
    }

    private Result runOnCurrentThread(Cursor cursor) {
        Result result = Result.newOk();
        // The cancel flag is not checked here; the loop stops once the accumulated result is no
        // longer OK.
        while (cursor.moveToNext() && result.isOk()) {
            Album album = SocialCloudProviderFacade.getAlbum(cursor);
            result.append(new AlbumPhotoComposer(mContext, album, mArgs).compose());
        }
        return result;
    }

    private Result runOnExecutor(Cursor cursor) {
        final Result result = Result.newOk();
        int albumCount = cursor.getCount();
        // No albums counts as failure on this path, whereas SEQUENTIAL returns OK for an empty
        // cursor.
        if (albumCount <= 0) {
            return Result.newFailed();
        }
        // One count per album; each task counts down once on either of its return paths, so await
        // returns once every task has run.
        final CountDownLatch latch = new CountDownLatch(albumCount);
        // Limit the number of threads to have a maximum
        int threadCount = Math.min(albumCount, MAX_THREADS);
        // Allocate a thread pool for all Albums
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        while (cursor.moveToNext()) {
            // The Album is read on this thread while the cursor is positioned on its row, so each
            // task holds its own Album and never uses the cursor.
            final Album album = SocialCloudProviderFacade.getAlbum(cursor);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Make sure that this task takes as little time as possible if already canceled.
                    if (mIsCancelled.get()) {
                        // Count down only this task's share so await still waits for running tasks.
                        latch.countDown();
                        return;
                    }
                    AlbumPhotoComposer photoComposer = new AlbumPhotoComposer(mContext, album, mArgs);
                    Result photoSyncResult = photoComposer.compose();
                    result.append(photoSyncResult);
                    // Tasks already running finish normally; tasks not yet started see the flag,
                    // count down and return.
                    if (photoSyncResult.isError(1)) {
                        // Cancel the NONE started Runnables
                        cancel();
                    }
                    latch.countDown();
                }
            });
        }
        try {
            // Wait for all threads to finish
            latch.await();
        } catch (InterruptedException e) {
            // On interrupt the method stops waiting, cancels the remaining work and reports failure.
            Logger.w("Got exception while fetching photos: " + e.getMessage());
            // Restores the interrupt status that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            cancel();
            // Interrupts running tasks and drops queued ones; this is safe here because the latch
            // is no longer awaited.
            executor.shutdownNow();
            return Result.newFailed();
        }
        // Let the pool threads end once the queued tasks are done
        executor.shutdown();
        return result;
    }
}
