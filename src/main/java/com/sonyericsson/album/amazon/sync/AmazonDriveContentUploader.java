/*
 * Keeps a queue of local media to upload to Amazon Cloud Drive and runs the upload on a background
 * thread. Entries reach the queue one at a time, by media id, or in batches built from a raw query
 * over local-only media that are not in the upload black list. startMediaUpload runs uploadMedia
 * on a fresh single-thread executor. uploadMedia syncs the retriever, has LocalMediaUploader work
 * through the queue, then syncs again. Every state change is posted to the Handler, so the
 * Listener is called on that Handler's thread in the order the events happened, not on the upload
 * thread.
 */
package com.sonyericsson.album.amazon.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.OperationCanceledException;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.provider.UploadContract;
import com.sonyericsson.album.common.util.ContentProviderClientHolder;
import com.sonyericsson.album.media.AlbumMediaProvider;
import com.sonyericsson.album.media.AlbumMediaStore;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Implements behaviours in order to upload local contents that owner has.
 */
public class AmazonDriveContentUploader implements IAmazonDriveContentUploader {

    /**
     * SQL expression for the date column: uses media_somc_date_taken when that is non-null and
     * falls back to media_date_taken otherwise, aliased so the query below can sort on it.
     */
    private static final String SOMC_DATE_TAKEN_MERGING_STATEMENT = "CASE "
            + "WHEN M.media_somc_date_taken IS NOT NULL THEN M.media_somc_date_taken "
            + "ELSE M.media_date_taken "
            + "END AS " + UploadableContentsColumns.DATE_TAKEN;

    /**
     * Uses a left outer join with a null check on the black-list id to keep only media_files rows
     * that have no black-list match and whose status is 'local_only', sorted from oldest to newest
     * date taken.
     */
    private static final String SQL_QUERY_LOCAL_ONLY_EXCLUDE_BLACK_LIST_CONTENTS = " SELECT "
            + "M.local_id AS " + UploadableContentsColumns.LOCAL_ID + ","
            + "M.media_size AS " + UploadableContentsColumns.MEDIA_SIZE + ","
            + "B.local_media_id AS " + UploadableContentsColumns.BLACK_LIST_ID + ", "
            + SOMC_DATE_TAKEN_MERGING_STATEMENT + " "
            + "FROM media_files M "
            + "LEFT OUTER JOIN upload_black_list B ON M.local_media_id=B.local_medias_id "
            + "AND M.local_id=B.local_id "
            + "WHERE " + UploadableContentsColumns.BLACK_LIST_ID + " IS NULL  "
            + "AND M.media_status='local_only' "
            + "ORDER BY " + UploadableContentsColumns.DATE_TAKEN + " ASC ";

    /**
     * Number of rows sent in one bulkInsert; it also caps the length of the reused ContentValues
     * array in addUploadDelta.
     */
    private static final int BULK_SIZE = 200;

    private final Listener mListener;
    private final Handler mHandler;

    private final AmazonDriveContentRetriever mRetriever;
    private final LocalMediaUploader mUploader;
    private final Context mContext;
    /**
     * The most recently started task; startMediaUpload replaces it only once it reports finished,
     * so at most one upload runs per instance.
     */
    private UploaderTask mRunningTask;

    /**
     * Can receive notifications such as {@link Listener#onProgress(long, int, long, int, int, int)}
     * when processing media upload to Amazon Cloud Drive.
     */
    public interface Listener {

        /**
         * Called when Media upload is started.
         */
        void onStarted();

        /**
         * Called when Media upload is canceled.
         */
        void onCanceled();

        /**
         * Called when Media upload is finished.
         * When there are no media to upload, this is also called.
         */
        void onFinished();

        /**
         * Called when an error occurs while uploading medias.
         */
        void onError(SyncError error);

        /**
         * Called when media upload is progressing.
         *
         * @param proceededSize media progressed size.
         * @param proceededFileNum media progressed file num.
         * @param uploadedFileNum media uploaded file num.
         * @param failedFileNum media failed file to upload num.
         */
        void onProgress(long proceededSize, int proceededFileNum, long totalFileSize,
                int totalFileNum, int uploadedFileNum, int failedFileNum);

    }

    /**
     * Instantiates media upload component.
     *
     * @param listener {@link Listener} to receive the notifications during media upload
     * processing.
     * @param handler Handler on which the listener is notified.(started, progress, finished,
     * error, canceled)
     */
    public AmazonDriveContentUploader(@NonNull Context context,
            @NonNull AmazonDriveContentRetriever retriever,
            @NonNull Listener listener,
            @NonNull Handler handler) {
        mContext = context;
        mRetriever = retriever;
        mListener = listener;
        mHandler = handler;
        mUploader = new LocalMediaUploader(mContext, mRetriever);
    }

    /**
     * Counts queue rows whose status is 0 or less, which includes every entry this class inserts
     * (they all get status 0); returns 0 if the query gives no cursor or no row.
     */
    private int getNumberOfUploadMedia() {
        int num = 0;
        Cursor cursor = mContext.getContentResolver().query(
                UploadContract.UploadQueue.getContentUri(mContext),
                new String[] {
                        " COUNT(*)"
                },
                "status<=?",
                new String[] {
                        String.valueOf(0)
                },
                null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    num = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return num;
    }

    /**
     * Uploads the queued media.
     *
     * @param signal to cancel uploading.
     */
    private void uploadMedia(CancellationSignal signal) {
        // Posted before the provider client is acquired, so a cancel or error caught below always
        // follows an onStarted.
        notifyStarted();
        try (ContentProviderClientHolder holder = ContentProviderClientHolder.acquire(mContext,
                AlbumMediaStore.getContentUri(mContext))) {

            // Lets a cancel that arrived before the thread started end the run at once through the
            // OperationCanceledException handler.
            signal.throwIfCanceled();
            // An empty queue still reports onFinished, as the Listener contract says, and skips
            // both retriever syncs.
            if (getNumberOfUploadMedia() == 0) {
                //No media to upload
                notifyFinished();
                return;
            }
            // The same signal goes to the retriever and the uploader, so a cancel at any stage
            // surfaces as OperationCanceledException and is reported as onCanceled.
            mRetriever.syncAllMedias(false, signal);
            mUploader.uploadQueue(new LocalMediaUploader.ProgressListener() {
                @Override
                public void onProgress(long proceededSize, int proceededFileNum, long totalFileSize,
                        int totalFileNum, int uploadedFileNum, int failedFileNum) {
                    notifyProgress(proceededSize, proceededFileNum, totalFileSize, totalFileNum,
                            uploadedFileNum, failedFileNum);
                }
            }, holder.getClient(), signal);
            // A second sync after the queue is processed, so the retriever sees the state left by
            // the uploads before onFinished is posted.
            mRetriever.syncAllMedias(false, signal);
            notifyFinished();
        } catch (OperationCanceledException e) {
            Logger.d("Operation canceled.", e);
            notifyCanceled();
        } catch (SyncException e) {
            Logger.d("Error during upload.", e);
            notifyError(e.getError());
        }
    }

    /**
     * Queues every uploadable local-only medium as an automatic entry (auto=1, status=0) and
     * returns the resulting queue count.
     */
    @Override
    public int addUploadDelta() {
        Logger.d("#addUploadDelta");
        try (ContentProviderClientHolder holder = ContentProviderClientHolder.acquire(mContext,
                AlbumMediaStore.getContentUri(mContext))) {
            // Reaches the provider's database directly for the raw join; if the provider is not
            // loaded in this process the method falls back to returning the current count without
            // adding anything.
            AlbumMediaProvider provider = (AlbumMediaProvider) holder.getClient()
                    .getLocalContentProvider();
            if (provider == null) {
                return getNumberOfUploadMedia();
            }
            try (Cursor cursor = provider.getDatabaseHelper()
                    .getReadableDatabase().rawQuery(SQL_QUERY_LOCAL_ONLY_EXCLUDE_BLACK_LIST_CONTENTS, null)) {
                if (cursor == null) {
                    return getNumberOfUploadMedia();
                }
                final int columnIndexOfId = cursor.getColumnIndex(UploadableContentsColumns.LOCAL_ID);
                final int columnIndexOfSize = cursor.getColumnIndex(UploadableContentsColumns.MEDIA_SIZE);
                // The array holds at most BULK_SIZE entries and is reused for each batch; with 0
                // rows it is empty and the loop never runs.
                ContentValues[] contentValues = new ContentValues[Math.min(cursor.getCount(), BULK_SIZE)];
                while (cursor.moveToNext()) {
                    // Slot within the current batch. For example, with 450 rows, positions 199 and
                    // 399 fill slot 199 and send full batches of 200, and position 449 (slot 49)
                    // is the last row and sends the first 50 slots.
                    final int index = cursor.getPosition() % BULK_SIZE;
                    // Slots are created on the first batch and cleared on later ones, so no values
                    // carry over from an earlier row.
                    if (contentValues[index] == null) {
                        contentValues[index] = new ContentValues();
                    } else {
                        contentValues[index].clear();
                    }
                    contentValues[index].put("id",
                            cursor.getString(columnIndexOfId));
                    contentValues[index].put("size",
                            cursor.getLong(columnIndexOfSize));
                    contentValues[index].put("auto",
                            1);
                    contentValues[index].put("status",
                            0);
                    // A full batch is sent when slot 199 is filled; a short final batch is sent
                    // only from the last row, trimmed to the slots written in this batch. If the
                    // count is an exact multiple of 200, the first branch sends the final batch.
                    if (index == (BULK_SIZE - 1)) {
                        // bulk size reached
                        mContext.getContentResolver().bulkInsert(
                                UploadContract.UploadQueue.getContentUri(mContext),
                                contentValues);
                    } else if (cursor.getPosition() == (cursor.getCount() - 1)) {
                        // last
                        mContext.getContentResolver().bulkInsert(
                                UploadContract.UploadQueue.getContentUri(mContext),
                                Arrays.copyOf(contentValues, index + 1));
                    }
                }
            }
        }
        return getNumberOfUploadMedia();
    }

    /**
     * Queues one MediaStore item as a manual entry (auto=0); if the item is not found nothing is
     * inserted.
     */
    @Override
    public void addUploadMedia(long id) {
        Logger.d("#addUploadMedia(id=" + id + ")");
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external", id);
        try (Cursor cursor = contentResolver.query(uri,
                new String[] {
                        MediaStore.MediaColumns.SIZE
                },
                null,
                null,
                null)) {
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("size",
                        cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
                values.put("auto", 0);
                values.put("status", 0);
                contentResolver.insert(UploadContract.UploadQueue.getContentUri(mContext), values);
            }
        } catch (Exception e) {
            Logger.d(e.getMessage());
        }
    }

    @Override
    public void clearUploadMedia() {
        Logger.d("#clearUploadMedia");
        // A null selection removes every queue row, automatic and manual alike.
        mContext.getContentResolver().delete(UploadContract.UploadQueue.getContentUri(mContext),
                null, null);
    }

    @Override
    public void startMediaUpload() {
        Logger.d("#startMediaUpload");
        // A new task starts only when none exists or the previous one is done or cancelled;
        // otherwise the call does nothing.
        if (mRunningTask == null || mRunningTask.isFinished()) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            mRunningTask = new UploaderTask(this);
            mRunningTask.execute(executor);
            // shutdown still lets the submitted task finish; it only stops the executor from
            // taking more work, so its thread ends after this one upload.
            executor.shutdown();
        }
    }

    @Override
    public void stopMediaUpload() {
        Logger.d("#stopMediaUpload");
        // Cancels both the CancellationSignal seen inside uploadMedia and the Future; a task that
        // has already finished is unaffected.
        if (mRunningTask != null) {
            mRunningTask.cancel();
        }
    }

    private void notifyError(final SyncError error) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mListener.onError(error);
            }
        });
    }

    private void notifyStarted() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mListener.onStarted();
            }
        });
    }

    private void notifyCanceled() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mListener.onCanceled();
            }
        });
    }

    private void notifyFinished() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mListener.onFinished();
            }
        });
    }

    private void notifyProgress(final long proceededSize, final int proceededFileNum,
            final long totalFileSize, final int totalFileNum,
            final int uploadedFileNum, final int failedFileNum) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mListener.onProgress(proceededSize, proceededFileNum, totalFileSize,
                        totalFileNum, uploadedFileNum, failedFileNum);
            }
        });
    }

    /**
     * Links one CancellationSignal to one Future so that stopMediaUpload can reach a run in
     * progress through either of them.
     */
    private static class UploaderTask implements Runnable {
        private final AmazonDriveContentUploader mUploader;
        private final CancellationSignal mSignal;
        private Future<?> mFuture;

        private UploaderTask(AmazonDriveContentUploader uploader) {
            mUploader = uploader;
            mSignal = new CancellationSignal();
        }

        /**
         * mFuture.cancel(true) interrupts the worker thread, and the signal covers code that
         * checks throwIfCanceled. If the Future is cancelled before run starts, uploadMedia never
         * runs and no Listener callback is posted.
         */
        void cancel() {
            mSignal.cancel();
            if (mFuture != null) {
                mFuture.cancel(true);
            }
        }

        void execute(ExecutorService executor) {
            mFuture = executor.submit(this);
        }

        /**
         * Returns false before execute sets mFuture, so a task that was created but never
         * submitted still blocks a new start.
         */
        boolean isFinished() {
            return mFuture != null && (mFuture.isDone() || mFuture.isCancelled());
        }

        @Override
        public void run() {
            mUploader.uploadMedia(mSignal);
        }
    }

    /**
     * Column aliases shared by the raw query and the cursor lookups in addUploadDelta; a name
     * changed here changes both.
     */
    private final static class UploadableContentsColumns {
        /**
         * Contents ID.
         */
        private static String LOCAL_ID = "_id";

        /**
         * Contents size.
         */
        private static String MEDIA_SIZE = "size";

        /**
         * Column to exclude items in the upload black list.
         */
        private static String BLACK_LIST_ID = "black_list_id";

        /**
         * Contents's date taken.
         */
        private static String DATE_TAKEN = "date_taken";
    }
}
