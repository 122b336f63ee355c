/*
 * Drives a bulk download of cloud media items as a state machine on its own handler thread,
 * keeping one transaction row and one download row per item in a content provider. The
 * package-private methods only post messages; handleMessage dispatches them, and DownloadTask
 * workers on a fixed thread pool report start, progress, completion and failure through a listener
 * that also posts messages, so every database update is made on this handler's thread. Up to
 * twenty items are queued at first and one more after each finished item. The transaction is
 * marked complete once no item is left outside the completed or failed states. Pause, resume,
 * restart and cancel act on the latest transaction's status. A second, lazily started handler
 * thread refreshes the progress notification from snapshots of the shared DownloadProgressManager
 * and posts the final notifications.
 */
package com.sonyericsson.album.amazon.download;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.download.DownloadProgressManager.ProgressMetadata;
import com.sonyericsson.album.amazon.download.ErrorMetadata.ErrorReason;
import com.sonyericsson.album.amazon.download.provider.AmazonDownloadContract;
import com.sonyericsson.album.amazon.download.provider.AmazonDownloadDatabaseHelper;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.amazon.util.AmazonConnectivityHandler;
import com.sonyericsson.album.amazon.util.AmazonConnectivityHandler.AmazonConnectivityState;
import com.sonyericsson.album.amazon.util.CloudContentUtil;
import com.sonyericsson.album.media.AlbumMediaStore;
import com.sonyericsson.album.settings.BooleanValue;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DownloadStateHandler extends Handler {

    /**
     * Message codes handled by handleMessage. The public entry points post START, RESTART, RESUME,
     * PAUSE, CANCEL and CHECK_DOWNLOAD_STATE, while the task listener posts STARTED, PROGRESS,
     * COMPLETED and FAILED from worker threads.
     */
    private static final int DOWNLOAD_START = 1;
    private static final int DOWNLOAD_RESTART = 2;
    private static final int DOWNLOAD_COMPLETED = 3;
    private static final int DOWNLOAD_PROGRESS = 4;
    private static final int DOWNLOAD_FAILED = 5;
    private static final int DOWNLOAD_RESUME = 6;
    private static final int DOWNLOAD_PAUSE = 7;
    private static final int DOWNLOAD_CANCEL = 8;
    private static final int CHECK_DOWNLOAD_STATE = 9;
    private static final int DOWNLOAD_STARTED = 10;

    /**
     * Returned when no transaction row exists or one could not be created; callers compare against
     * it before using an id.
     */
    private static final int INVALID_TRANSACTION_ID = -1;

    /**
     * Size of the fixed download pool. submitInitialTask queues THREAD_SIZE + THREAD_SIZE_BUFFER
     * items (20), so ten run while ten wait in the executor queue.
     */
    private static final int THREAD_SIZE = 10;
    private static final int THREAD_SIZE_BUFFER = 10;
    /**
     * Rows are inserted into the downloads table in batches of at most this many per bulkInsert
     * call.
     */
    private static final int BULK_SIZE = 200;

    // to update download progress
    private static final int PROGRESS_UPDATE_INTERVAL_MILLIS = 1000; // 1sec
    private static final String CONTENTS_COUNT_COLUMN = "contents_count";
    private static final String DOWNLOAD_TOTAL_SIZE_COLUMN = "download_total_size";

    /**
     * Used both to count bytes of completed items and to pick pending (-1) items to submit; the
     * arguments are the transaction id and the status.
     */
    private static final String DOWNLOAD_TRANSACTION_AND_STATUS_SELECTION =
            "transaction_id=? AND download_status=?";

    /**
     * Identifies one item's row; updateDownloadStatus and updateDownloadedProgress both use it.
     */
    private static final String DOWNLOAD_TRANSACTION_AND_NODE_ID_SELECTION =
            "transaction_id=? AND node_id=?";

    /**
     * Raw SQL prefix whose WHERE clause is supplied by the caller. It yields one row holding the
     * summed file_size and the item count for the matched downloads.
     */
    private static final String FILE_SIZE_AND_COUNT_SQL =
            " SELECT "
                    + " SUM (file_size) AS " + DOWNLOAD_TOTAL_SIZE_COLUMN
                    + ", COUNT(_id) AS " + CONTENTS_COUNT_COLUMN
                    + " FROM downloads"
                    + " WHERE ";

    /**
     * Created lazily by submitInitialTask and set back to null by shutDownExecutor. A non-null
     * value is what isDownloadTaskRunning reports, and submitRemainTask only queues new work while
     * it is set.
     */
    private ExecutorService mExecutor;
    /**
     * Static, so it is shared by every instance; it guards reads and writes of mExecutor between
     * the handler thread and other callers of isDownloadTaskRunning.
     */
    private final static Object sLock = new Object();

    /**
     * Columns read from the album media store when building a transaction; cloud_media_id becomes
     * node_id and media_size becomes file_size.
     */
    private final static String[] ALBUM_MEDIA_STORE_PROJECTION = {
            "cloud_media_id",
            "media_size"
    };

    /**
     * Thread for the progress notification handler. It is null while no progress updates are
     * running, and handleProgress and completeTransactionIfNeeded test it to decide whether to
     * start one.
     */
    private HandlerThread mHandlerThread;
    /**
     * Posts to ProgressStateHandler on mHandlerThread; it is set together with mHandlerThread and
     * cleared by finishProgressHandler.
     */
    private Handler mHandler;

    private final Context mContext;
    private final Service mService;
    private final AmazonConnectivityHandler mAmazonConnectivityHandler;
    private final DownloadNotificationHelper mNotificationHelper;

    /**
     * Called from DownloadTask worker threads. Each callback only wraps its arguments in a Message
     * for this handler, so state changes stay on the handler thread. The methods synchronize on
     * this listener object, which also guards mLastProgressUpdatedTime.
     */
    private final DownloadTask.DownloadTaskListener mDownloadTaskListener =
            new DownloadTask.DownloadTaskListener() {

                @Override
                public synchronized void onProgress(long transaction, String nodeId, long downloadedSize,
                        long totalSize) {
                    // Skips the update while an earlier progress message is still queued, so a
                    // slow handler thread never builds up a backlog of them.
                    if (hasMessages(DOWNLOAD_PROGRESS)) {
                        return;
                    }
                    long currentTime = System.currentTimeMillis();
                    // Throttles to one progress message per second across all tasks: with a
                    // message sent at t=0, a report at t=400 is dropped and one at t=1000 is sent.
                    if (currentTime < mLastProgressUpdatedTime + PROGRESS_UPDATE_INTERVAL_MILLIS) {
                        return;
                    }
                    ProgressMetadata progress = new ProgressMetadata(transaction, nodeId, downloadedSize);
                    Message message = Message.obtain();
                    message.what = DOWNLOAD_PROGRESS;
                    message.obj = progress;
                    sendMessage(message);
                    // Taken after sendMessage, so the next interval is measured from the moment
                    // this message was queued.
                    mLastProgressUpdatedTime = System.currentTimeMillis();
                }

                @Override
                public synchronized void onStarted(long transaction, String nodeId) {
                    Message message = Message.obtain();
                    message.what = DOWNLOAD_STARTED;
                    // The transaction id is boxed into a Pair with the node id; handleMessage
                    // unpacks it in the DOWNLOAD_STARTED case.
                    message.obj = Pair.create(Long.valueOf(transaction), nodeId);
                    sendMessage(message);
                }

                @Override
                public synchronized void onFailed(long transactionId, String nodeId, ErrorReason errorReason) {
                    Message message = Message.obtain();
                    message.what = DOWNLOAD_FAILED;
                    message.obj = new ErrorMetadata(transactionId, nodeId, errorReason);
                    sendMessage(message);
                }

                @Override
                public synchronized void onCompleted(long transaction, String nodeId) {
                    Message message = Message.obtain();
                    message.what = DOWNLOAD_COMPLETED;
                    message.obj = Pair.create(Long.valueOf(transaction), nodeId);
                    sendMessage(message);
                }
            };

    /**
     * Time of the last queued progress message, in wall-clock milliseconds, read and written only
     * inside the synchronized listener methods.
     */
    private long mLastProgressUpdatedTime = 0;
    /**
     * Running totals for the current transaction: total and completed sizes and counts, failed
     * count, and bytes in flight per node. The handler thread mutates it, and only copies are
     * handed to the progress thread.
     */
    private final DownloadProgressManager mDownloadProgressManager;
    /**
     * Set when startForeground is called and cleared by stopForeground; isDownloading reports it
     * for active transactions.
     */
    private boolean mIsServiceForeground;
    /**
     * Callback for the progress thread; it is created once in the constructor and reused each time
     * a new progress thread is started.
     */
    private ProgressStateHandler mProgressHandler;

    /**
     * Private; instances come from getInstance, which supplies the looper of a freshly started
     * thread.
     */
    private DownloadStateHandler(Looper looper, Service application) {
        super(looper);
        mDownloadProgressManager = new DownloadProgressManager();
        mIsServiceForeground = false;
        mHandlerThread = null;
        mHandler = null;
        mProgressHandler = new ProgressStateHandler();

        mService = application;
        mContext = mService.getApplicationContext();
        mAmazonConnectivityHandler = AmazonConnectivityHandler.getInstance(mContext);
        mNotificationHelper = new DownloadNotificationHelper(mContext);
    }

    /**
     * Stops notification updates and worker tasks first. It then marks the latest transaction 3,
     * but only when it is downloading (1) or pausing (2), so a finished or never-started
     * transaction is left as it is.
     */
    private void cancelDownloads() {
        finishProgressHandler();
        shutDownExecutor();
        Pair<Long, Integer> transactionStatus = getLatestTransaction();
        long transactionId = transactionStatus.first.longValue();
        int latestTransactionStatus = transactionStatus.second.intValue();
        // 1: downloading, 2: pausing
        if (latestTransactionStatus == 1
                || latestTransactionStatus == 2) {
            if (transactionId != INVALID_TRANSACTION_ID) {
                updateTransactionStatus(transactionId, 3);
            }
        }
    }

    /**
     * Delegates to DownloadStorageHelper; called after cancels, pauses and completion, once the
     * tasks are stopped.
     */
    private void cleanUpTemporaryFiles() {
        DownloadStorageHelper.cleanUpTemporaryFiles(mContext);
    }

    /**
     * Ends the transaction once none of its items has a status other than 3 (completed) or 2
     * (failed). It returns early while any item is pending, submitted or started. It then stops
     * the pool, marks the transaction 4 and shows the final notification.
     */
    private void completeTransactionIfNeeded(long transactionId) {
        ContentResolver resolver = mContext.getContentResolver();
        String whereClause = "transaction_id=? AND download_status NOT IN (?,?)";
        String[] args = { String.valueOf(transactionId),
                String.valueOf(3),
                String.valueOf(2) };
        // To check if there are downloads to be downloaded
        try (Cursor cursor = resolver.query(AmazonDownloadContract.Downloads.getContentUri(mContext), null,
                whereClause, args, null)) {
            if (cursor != null) {
                // A null cursor counts as nothing left, so the transaction is finished rather than
                // left open.
                if (cursor.getCount() != 0) {
                    return;
                }
            }
        }

        shutDownExecutor();
        updateTransactionStatus(transactionId, 4);
        cleanUpTemporaryFiles();
        // A transaction can finish before any throttled progress message has started the progress
        // thread, so the thread is started here to give the MAX_PROGRESS message a handler to run
        // on.
        if (mHandlerThread == null) {
            startProgressHandler();
            setDownloadStatus();
        }
        // Starts the closing sequence on the progress thread: the full progress bar, then after
        // 500 ms the completed notification and the end of the thread.
        mHandler.sendEmptyMessage(ProgressStateHandler.MSG_NOTIFY_MAX_PROGRESS_NOTIFICATION);
    }

    /**
     * Builds a new transaction from the media store rows that CloudContentUtil selects as
     * downloadable. It inserts one downloads row per item with status -1 and file_size taken from
     * media_size. Returns INVALID_TRANSACTION_ID when nothing matches or the insert fails.
     */
    private long createTransaction() {
        ContentResolver resolver = mContext.getContentResolver();
        Pair<String, String[]> selection = CloudContentUtil.createDownloadableSelection(mContext);
        try (Cursor cursor = resolver.query(AlbumMediaStore.MediaFiles.getContentUri(mContext),
                ALBUM_MEDIA_STORE_PROJECTION, selection.first, selection.second, null)) {
            if (cursor == null || cursor.getCount() == 0) {
                return INVALID_TRANSACTION_ID;
            }
            ContentValues downloadTransaction = new ContentValues();
            // A new transaction starts at -1; startDownload moves it to 1 once the progress totals
            // are set up.
            downloadTransaction.put("status", Integer.valueOf(-1));
            Uri transactionUri =
                    resolver.insert(AmazonDownloadContract.Transactions.getContentUri(mContext),
                            downloadTransaction);
            if (transactionUri == null) {
                return INVALID_TRANSACTION_ID;
            }
            // The new id is read back as the highest _id in the transactions table, not parsed
            // from transactionUri.
            long transactionId = getLatestTransaction().first.longValue();
            // The batch array holds at most BULK_SIZE slots, and each slot is cleared and reused
            // for later rows. Fewer rows than that give a smaller array, for example 150 slots for
            // 150 rows.
            ContentValues[] contents = new ContentValues[Math.min(cursor.getCount(), BULK_SIZE)];
            int index = 0;
            while (cursor.moveToNext()) {
                // Example with 450 rows: positions 0 to 199 fill slots 0 to 199 and are inserted
                // when slot 199 is written, and positions 200 to 399 do the same. Positions 400 to
                // 449 fill slots 0 to 49, and the last row triggers the partial branch below with
                // 50 slots.
                index = cursor.getPosition() % BULK_SIZE;
                if (contents[index] == null) {
                    contents[index] = new ContentValues();
                } else {
                    contents[index].clear();
                }
                contents[index].put("transaction_id", Long.valueOf(transactionId));
                contents[index].put("node_id",
                        cursor.getString(cursor.getColumnIndex("cloud_media_id")));
                contents[index].put("download_status", Integer.valueOf(-1));
                contents[index].put("file_size",
                        Long.valueOf(cursor.getLong(cursor.getColumnIndex("media_size"))));
                if (index == BULK_SIZE - 1) {
                    resolver.bulkInsert(AmazonDownloadContract.Downloads.getContentUri(mContext), contents);
                } else if (cursor.getPosition() == cursor.getCount() - 1) {
                    resolver.bulkInsert(AmazonDownloadContract.Downloads.getContentUri(mContext),
                            Arrays.copyOf(contents, index + 1));
                }
            }
            return transactionId;
        }
    }

    /**
     * Quitting the looper drops any pending delayed notification messages. Both fields are cleared
     * so the next progress event starts a new thread.
     */
    private void finishProgressHandler() {
        if (mHandlerThread != null) {
            mHandler.getLooper().quit();
            mHandlerThread = null;
            mHandler = null;
        }
    }

    /**
     * Each call starts a new thread for the returned handler, and every message posted to that
     * instance is processed on it in order.
     */
    static DownloadStateHandler getInstance(Service application) {
        HandlerThread thread = new HandlerThread("AmazonDownloadHandlerThread");
        thread.start();
        return new DownloadStateHandler(thread.getLooper(), application);
    }

    /**
     * Reads the row with the highest _id. The result is (INVALID_TRANSACTION_ID, -1) when the
     * table is empty or the query returns null.
     */
    private Pair<Long, Integer> getLatestTransaction() {
        ContentResolver resolver = mContext.getContentResolver();
        int latestTransactionStatus = -1;
        long transactionId = INVALID_TRANSACTION_ID;
        try (Cursor cursor =
                resolver.query(AmazonDownloadContract.Transactions.getContentUri(mContext),
                        null, null, null, "_id DESC " + " LIMIT 1")) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    transactionId =
                            cursor.getInt(cursor.getColumnIndex("_id"));
                    latestTransactionStatus =
                            cursor.getInt(cursor.getColumnIndex("status"));
                }
            }
        }
        return Pair.create(Long.valueOf(transactionId), Integer.valueOf(latestTransactionStatus));
    }

    /**
     * Runs FILE_SIZE_AND_COUNT_SQL directly on the database helper rather than through the
     * provider, appending the given clause after WHERE. Example: two matching rows of 100 and 300
     * bytes give (400, 2). Both values stay 0 when no row is returned or a column is missing.
     */
    private Pair<Long, Long> getTotalFileSizeAndContentsCount(String selectionClause, String[] selectionArgs) {
        long totalFileSize = 0;
        long totalContentsCount = 0;
        String sql = FILE_SIZE_AND_COUNT_SQL + selectionClause;
        try (Cursor cursor = AmazonDownloadDatabaseHelper.getInstance(mContext).getReadableDatabase()
                .rawQuery(sql, selectionArgs)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DOWNLOAD_TOTAL_SIZE_COLUMN);
                    if (columnIndex >= 0) {
                        totalFileSize = cursor.getLong(columnIndex);
                    }
                    columnIndex =
                            cursor.getColumnIndex(CONTENTS_COUNT_COLUMN);
                    if (columnIndex >= 0) {
                        totalContentsCount = cursor.getLong(columnIndex);
                    }
                }
            }
        }
        return Pair.create(Long.valueOf(totalFileSize), Long.valueOf(totalContentsCount));
    }

    /**
     * Returns the status column of the given transaction, or -1 if the row is not found or the
     * query returns null.
     */
    private int getTransactionStatus(long transaction) {
        ContentResolver resolver = mContext.getContentResolver();
        String whereClause = "_id=?";
        String[] args = { String.valueOf(transaction) };
        int status = -1;
        try (Cursor cursor =
                resolver.query(AmazonDownloadContract.Transactions.getContentUri(mContext),
                        null, whereClause, args, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndex("status"));
                }
            }
        }
        return status;
    }

    /**
     * User cancel: stops work and marks the transaction, deletes temporary files, then leaves the
     * foreground and removes the notification (force = true).
     */
    private void handleCancel() {
        cancelDownloads();
        cleanUpTemporaryFiles();
        stopForeground(true);
    }

    private void handleCompleted(long transaction, String nodeId) {
        // Results can still arrive after a pause or cancel, from tasks that were interrupted or
        // messages already queued. They are ignored unless the transaction is still downloading
        // (1).
        if (1 != getTransactionStatus(transaction)) {
            return;
        }
        // The item is marked completed before the progress and remaining-task steps, because
        // completeTransactionIfNeeded counts only rows outside statuses 3 and 2.
        updateDownloadStatus(transaction, nodeId, 3);
        updateDownloadedProgress(transaction, nodeId, true);
        // Replaces the finished item with one more pending item so the pool stays busy, then
        // checks whether this was the last one.
        submitRemainTask(transaction);
        completeTransactionIfNeeded(transaction);
    }

    /**
     * For errors that allow the download to go on: if the network is not fully enabled the whole
     * transaction is paused. Otherwise the item is counted as failed, and the next item is
     * submitted.
     */
    private void handleContinueError(ErrorMetadata errorMetadata) {
        AmazonConnectivityState state = mAmazonConnectivityHandler.getDeviceState();
        long transaction = errorMetadata.getTransactionId();
        String nodeId = errorMetadata.getNodeId();
        if (state != AmazonConnectivityState.NETWORK_ENABLED) {
            pauseDownload(false, state);
        } else {
            updateDownloadedProgress(transaction, nodeId, false);
            submitRemainTask(transaction);
            completeTransactionIfNeeded(transaction);
        }
    }

    /**
     * The failing item is marked 2 before the error is handled, so it no longer blocks completion
     * and is reset to pending by a later resume or restart.
     */
    private void handleFailed(ErrorMetadata metadata) {
        ErrorReason errorReason = metadata.getErrorReason();
        Logger.d("errorReason = " + metadata.getErrorReason());
        long transactionId = metadata.getTransactionId();
        if (1 != getTransactionStatus(transactionId)) {
            return;
        }
        updateDownloadStatus(transactionId, metadata.getNodeId(), 2);
        if (errorReason.isEnableContinue()) {
            handleContinueError(metadata);
        } else {
            // GENERIC and TIMEOUT are looked into further by handleGenericError; any other reason
            // that cannot continue cancels the whole transaction and shows its error.
            if (errorReason == ErrorReason.GENERIC || errorReason == ErrorReason.TIMEOUT) {
                handleGenericError(metadata);
            } else {
                cancelDownloads();
                cleanUpTemporaryFiles();
                stopForeground(true);
                mNotificationHelper.notifyError(mDownloadProgressManager, metadata);
            }
        }
    }

    /**
     * Tries to find a more exact cause for a generic or timeout error, checked in this order: a
     * logged-out account and then lack of storage for the total transaction size both cancel with
     * a more specific reason. A network that is not fully enabled pauses instead. Anything else
     * cancels with the original reason.
     */
    private void handleGenericError(ErrorMetadata errorMetadata) {
        if (!new AmazonSettings(mContext).get("is_logged_in", new BooleanValue(false)).get()) {
            Logger.d("errorReason = " + errorMetadata.getErrorReason() + " (account error)");
            cancelDownloads();
            stopForeground(true);
            errorMetadata = new ErrorMetadata(errorMetadata.getTransactionId(), errorMetadata.getNodeId(),
                    ErrorReason.ACCOUNT_ERROR);
            mNotificationHelper.notifyError(mDownloadProgressManager, errorMetadata);
        } else if (!DownloadStorageHelper.hasFreeSpace(mDownloadProgressManager.getTotalFileSize())) {
            Logger.d("errorReason = " + errorMetadata.getErrorReason() + " (storage full)");
            cancelDownloads();
            stopForeground(true);
            errorMetadata = new ErrorMetadata(errorMetadata.getTransactionId(), errorMetadata.getNodeId(),
                    ErrorReason.STORAGE_FULL);
            mNotificationHelper.notifyError(mDownloadProgressManager, errorMetadata);
        } else {
            AmazonConnectivityState state = mAmazonConnectivityHandler.getDeviceState();
            if (state != AmazonConnectivityState.NETWORK_ENABLED) {
                Logger.d("errorReason = " + errorMetadata.getErrorReason() + " (Network disconnect)");
                pauseDownload(false, state);
            } else {
                Logger.d("errorReason = " + errorMetadata.getErrorReason() + " (Other)");
                cancelDownloads();
                stopForeground(true);
                mNotificationHelper.notifyError(mDownloadProgressManager, errorMetadata);
            }
        }
    }

    /**
     * Adds the reported byte count for the node to the in-flight totals and passes a fresh
     * snapshot to the progress thread. It does this only while the transaction is downloading.
     */
    private void handleProgress(ProgressMetadata metadata) {
        if (1 != getTransactionStatus(metadata.getTransactionId())) {
            return;
        }
        mDownloadProgressManager
                .addDownloadedFileSizeInProgress(metadata.getNodeId(), metadata.getDownloadedSize());
        // The first progress event starts the progress thread and its self-repeating notification
        // message; later events only refresh the snapshot it reads.
        if (mHandlerThread == null) {
            startProgressHandler();
            setDownloadStatus();
            mHandler.sendEmptyMessage(ProgressStateHandler.MSG_NOTIFY_PROGRESS_NOTIFICATION);
        } else {
            setDownloadStatus();
        }
    }

    /**
     * Resets the progress manager and sets its totals from every downloads row of the transaction,
     * whatever their status.
     */
    private void initProgress(long transaction) {
        mDownloadProgressManager.init();
        Pair<Long, Long> downloadFileSizeAndContentsCount =
                getTotalFileSizeAndContentsCount("transaction_id"
                + "=?", new String[] { String.valueOf(transaction)});
        mDownloadProgressManager.setTotalFileSize(downloadFileSizeAndContentsCount.first.longValue());
        mDownloadProgressManager.setTotalContentsCount(downloadFileSizeAndContentsCount.second
                .longValue());
    }

    /**
     * Answers the CHECK_DOWNLOAD_STATE query. It is true only when the latest transaction is
     * downloading or pausing and the service is currently in the foreground.
     */
    private boolean isDownloading() {
        Pair<Long, Integer> latestTransaction = getLatestTransaction();
        if (latestTransaction.first.longValue() == INVALID_TRANSACTION_ID) {
            return false;
        }
        int status = latestTransaction.second.intValue();
        if (status == 1 || status == 2) {
            return mIsServiceForeground;
        } else {
            return false;
        }
    }

    /**
     * Stops notification updates and the pool, then moves a downloading transaction to pausing
     * (2). It does nothing further when there is no transaction or it is already in state 3 or 4.
     * A transaction in -1 or 2 keeps its status, but the notifications are still replaced with the
     * system pause notice for the given connectivity state.
     */
    private void pauseDownload(boolean pauseImmediately, AmazonConnectivityState state) {
        finishProgressHandler();
        shutDownExecutor();
        Pair<Long, Integer> transactionStatus = getLatestTransaction();
        long transactionId = transactionStatus.first.longValue();
        int latestTransactionStatus = transactionStatus.second.intValue();
        if (transactionId == -1
                || latestTransactionStatus == 4
                || latestTransactionStatus == 3) {
            return;
        }
        if (latestTransactionStatus == 1) {
            updateTransactionStatus(transactionId, 2);
        }
        cleanUpTemporaryFiles();
        mNotificationHelper.notifyCancel();
        mNotificationHelper.notifySystemPause(mDownloadProgressManager, state);
    }

    /**
     * Prepares a paused or interrupted transaction to run again. It returns false when no item was
     * left to download, in which case the transaction has just been finished. Otherwise it
     * rebuilds the progress totals and marks the transaction downloading (1).
     */
    private boolean resetDownloadStatus(long transactionId) {
        resetDownloadStatusIfNeeded(transactionId);
        if (getTransactionStatus(transactionId) == 4) {
            completeTransactionIfNeeded(transactionId);
            return false;
        }
        mNotificationHelper.notifyCancel();
        initProgress(transactionId);
        resumeProgress(transactionId);
        updateTransactionStatus(transactionId, 1);
        return true;
    }

    /**
     * Every item not yet completed, including failed, submitted and started ones, goes back to
     * pending (-1) so submitInitialTask picks it up again.
     */
    private void resetDownloadStatusIfNeeded(long transactionId) {
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues contents = new ContentValues();
        String[] args = { String.valueOf(transactionId) };

        contents.put("download_status", Integer.valueOf(-1));
        int count =
                resolver.update(AmazonDownloadContract.Downloads.getContentUri(mContext), contents,
                        "download_status!=3 AND transaction_id=?", args);
        // Nothing left to download, so the transaction is marked as completed
        if (count == 0) {
            contents.clear();
            contents.put("status", Integer.valueOf(4));
            resolver.update(AmazonDownloadContract.Transactions.getContentUri(mContext), contents,
                    "_id=?", args);
        }
    }

    /**
     * Called to pick up the latest transaction, for example after the service is started again.
     * The service enters the foreground before the checks, so each early exit must leave the
     * foreground and stop the service.
     */
    private void restartDownloads() {
        mService.startForeground(mNotificationHelper.getNotificationId(),
                mNotificationHelper.createDefaultNotification());
        mIsServiceForeground = true;
        Pair<Long, Integer> transactionStatus = getLatestTransaction();
        long transactionId = transactionStatus.first.longValue();
        if (transactionId == INVALID_TRANSACTION_ID) {
            stopForeground(false);
            mService.stopSelf();
            return;
        }
        int status = transactionStatus.second.intValue();
        if (status != 1
                && status != 2) {
            stopForeground(false);
            mService.stopSelf();
            return;
        }
        // resetDownloadStatus returns false when the transaction had nothing left; it has already
        // shown the final notification, so no task is submitted.
        if (!resetDownloadStatus(transactionId)) {
            return;
        }
        AmazonConnectivityState connectivityState = mAmazonConnectivityHandler.getDeviceState();
        if (connectivityState == AmazonConnectivityState.NETWORK_ENABLED) {
            submitInitialTask(transactionId);
        } else {
            pauseDownload(false, connectivityState);
        }
    }

    /**
     * Resumes only a transaction that is pausing (2). With connected true any state other than
     * NO_NETWORK is enough to start. With connected false the network must be fully enabled;
     * otherwise the transaction is paused again with the current state.
     */
    private void resumeDownload(boolean connected) {
        Pair<Long, Integer> transactionStatus = getLatestTransaction();
        long transactionId = transactionStatus.first.longValue();
        if (transactionId == INVALID_TRANSACTION_ID) {
            stopForeground(false);
            return;
        }
        int latestTransactionStatus = transactionStatus.second.intValue();
        if (latestTransactionStatus != 2) {
            return;
        }
        if (!resetDownloadStatus(transactionId)) {
            return;
        }
        AmazonConnectivityState deviceState = mAmazonConnectivityHandler.getDeviceState();
        if (connected) {
            if (deviceState != AmazonConnectivityState.NO_NETWORK) {
                submitInitialTask(transactionId);
            } else {
                pauseDownload(false, deviceState);
            }
        } else {
            if (deviceState == AmazonConnectivityState.NETWORK_ENABLED) {
                submitInitialTask(transactionId);
            } else {
                pauseDownload(false, deviceState);
            }
        }
    }

    /**
     * Sets the completed size and count from the rows already marked 3. After a resume the bar
     * then starts from the work already done instead of from zero.
     */
    private void resumeProgress(long transactionId) {
        Pair<Long, Long> downloadFileSizeAndContentsCount =
                getTotalFileSizeAndContentsCount(DOWNLOAD_TRANSACTION_AND_STATUS_SELECTION, new String[] {
                        String.valueOf(transactionId),
                        String.valueOf(3)});
        mDownloadProgressManager.setCompletedDownloadingFileSize(downloadFileSizeAndContentsCount.first
                .longValue());
        mDownloadProgressManager.setCompletedDownloadingContentsCount(downloadFileSizeAndContentsCount.second
                .longValue());
    }

    /**
     * Passes a copy, so the progress thread never reads the manager while the handler thread
     * changes it.
     */
    private void setDownloadStatus() {
        if (mProgressHandler != null) {
            mProgressHandler.updateProgressStatus(mDownloadProgressManager.copy());
        }
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones. This thread then blocks for up
     * to one minute while they stop, before the executor is released under sLock.
     */
    private void shutDownExecutor() {
        if (!isDownloadTaskRunning()) {
            return;
        }
        mExecutor.shutdownNow();
        try {
            mExecutor.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Logger.d(e.toString());
        }
        synchronized (sLock) {
            mExecutor = null;
        }
    }

    /**
     * Starts a fresh download. Any running transaction is cancelled and its temporary files
     * removed before a new one is built from the current set of downloadable media.
     */
    private void startDownload() {
        mService.startForeground(mNotificationHelper.getNotificationId(),
                mNotificationHelper.createDefaultNotification());
        mIsServiceForeground = true;
        cancelDownloads();
        cleanUpTemporaryFiles();
        long transactionId = createTransaction();
        // No downloadable media, or no transaction row: leave the foreground but keep any
        // notification (force = false).
        if (transactionId == INVALID_TRANSACTION_ID) {
            stopForeground(false);
            return;
        }
        initProgress(transactionId);
        updateTransactionStatus(transactionId, 1);
        AmazonConnectivityState connectivityState = mAmazonConnectivityHandler.getDeviceState();
        if (connectivityState == AmazonConnectivityState.NETWORK_ENABLED) {
            submitInitialTask(transactionId);
        } else {
            pauseDownload(false, connectivityState);
        }
    }

    /**
     * Creates the progress thread and its Handler. mHandler stays null if the thread's looper is
     * not available.
     */
    private void startProgressHandler() {
        mHandlerThread = new HandlerThread("AmazonDownloadProgressHandlerThread");
        mHandlerThread.start();
        Looper progressLooper = mHandlerThread.getLooper();
        if (progressLooper != null) {
            mHandler = new Handler(progressLooper, mProgressHandler);
        }
    }

    /**
     * force = true also removes the notification; false leaves it in place after the service
     * leaves the foreground.
     */
    private void stopForeground(boolean force) {
        mService.stopForeground(force);
        if (force) {
            mNotificationHelper.notifyCancel();
        }
        mIsServiceForeground = false;
    }

    /**
     * Creates the pool if needed, then marks up to 20 pending items as submitted (0) and queues a
     * DownloadTask for each. Because only -1 rows are selected, an item already handed to the pool
     * is never picked twice. A null cursor or SQLite error cancels the transaction.
     */
    private void submitInitialTask(long transactionId) {
        synchronized (sLock) {
            if (mExecutor == null) {
                mExecutor = Executors.newFixedThreadPool(THREAD_SIZE);
            }
        }
        ContentResolver resolver = mContext.getContentResolver();
        String whereClause = DOWNLOAD_TRANSACTION_AND_STATUS_SELECTION;
        String[] args = { String.valueOf(transactionId),
                String.valueOf(-1) };
        String orderBy =
                "transaction_id" + " ASC" + " LIMIT " + (THREAD_SIZE + THREAD_SIZE_BUFFER);
        try (Cursor cursor = resolver.query(AmazonDownloadContract.Downloads.getContentUri(mContext),
                null, whereClause, args, orderBy)) {
            if (cursor == null) {
                updateTransactionStatus(transactionId, 3);
                stopForeground(false);
                return;
            }
            while (cursor.moveToNext()) {
                String nodeId =
                        cursor.getString(cursor.getColumnIndex("node_id"));
                updateDownloadStatus(transactionId, nodeId, 0);
                mExecutor.execute(new DownloadTask(mContext, mDownloadTaskListener, transactionId, nodeId));
            }
        } catch (SQLiteException e) {
            updateTransactionStatus(transactionId, 3);
            stopForeground(false);
        }
    }

    /**
     * Queues the next single pending item, if any, after a finished or failed one. It does nothing
     * once the pool has been shut down by a pause, cancel or completion.
     */
    private void submitRemainTask(long transactionId) {
        if (!isDownloadTaskRunning()) {
            return;
        }
        ContentResolver resolver = mContext.getContentResolver();
        String[] args = { String.valueOf(transactionId),
                String.valueOf(-1) };
        String orderBy = "transaction_id" + " ASC " + " LIMIT 1";

        try (Cursor cursor = resolver.query(AmazonDownloadContract.Downloads.getContentUri(mContext),
                null, DOWNLOAD_TRANSACTION_AND_STATUS_SELECTION, args, orderBy)) {
            if (cursor == null) {
                updateTransactionStatus(transactionId, 3);
                stopForeground(false);
                return;
            }
            if (cursor.moveToFirst()) {
                String nodeId = cursor.getString(cursor.getColumnIndex("node_id"));
                updateDownloadStatus(transactionId, nodeId, 0);
                mExecutor.execute(new DownloadTask(mContext, mDownloadTaskListener, transactionId, nodeId));
            }
        } catch (SQLiteException e) {
            updateTransactionStatus(transactionId, 3);
            stopForeground(false);
        }
    }

    /**
     * Sets one item's download_status: 0 submitted, 1 started, 2 failed, 3 completed, -1 pending.
     */
    private void updateDownloadStatus(long transaction, String nodeId, int downloadStatus) {
        ContentValues contents = new ContentValues();
        contents.put("download_status", Integer.valueOf(downloadStatus));
        String[] args = { String.valueOf(transaction), nodeId };
        ContentResolver resolver = mContext.getContentResolver();
        resolver.update(AmazonDownloadContract.Downloads.getContentUri(mContext), contents,
                DOWNLOAD_TRANSACTION_AND_NODE_ID_SELECTION, args);
    }

    /**
     * Moves an item from in-flight to finished. Its bytes in flight are removed, and its full
     * file_size is added to the completed size on success or on failure. For example, a 5000-byte
     * file with 3000 bytes reported drops 3000 from in-flight and adds 5000 to the completed size.
     * Success raises the completed count, failure the failed count.
     */
    private void updateDownloadedProgress(long transactionId, String nodeId, boolean isSuccess) {
        mDownloadProgressManager.removeDownloadedFileSizeInProgress(nodeId);
        ContentResolver resolver = mContext.getContentResolver();
        String[] args = { String.valueOf(transactionId), String.valueOf(nodeId) };
        String[] columns = { "file_size" };

        try (Cursor cursor =
                resolver.query(AmazonDownloadContract.Downloads.getContentUri(mContext),
                        columns, DOWNLOAD_TRANSACTION_AND_NODE_ID_SELECTION, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                long size =
                        cursor.getLong(cursor.getColumnIndex("file_size"));
                long totalDownloadedFileSize = mDownloadProgressManager.getCompletedDownloadingFileSize();
                mDownloadProgressManager.setCompletedDownloadingFileSize(totalDownloadedFileSize + size);
                if (isSuccess) {
                    mDownloadProgressManager.setCompletedDownloadingContentsCount(mDownloadProgressManager
                            .getCompletedDownloadingContentsCount() + 1);
                } else {
                    mDownloadProgressManager.setFailedDownloadingContentsCount(mDownloadProgressManager
                            .getFailedDownloadingContentsCount() + 1);
                }
            }
        }
        setDownloadStatus();
    }

    /**
     * Writes the status column of one transaction row; values used here are -1, 1, 2, 3 and 4.
     */
    private void updateTransactionStatus(long transactionId, int status) {
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues contents = new ContentValues();
        contents.put("status", Integer.valueOf(status));
        String whereClause = "_id=?";
        String[] args = { String.valueOf(transactionId) };
        resolver.update(AmazonDownloadContract.Transactions.getContentUri(mContext), contents,
                whereClause, args);
    }

    /**
     * The entry points below only enqueue a message and return; the work runs later on this
     * handler's thread in posting order.
     */
    void cancel() {
        sendEmptyMessage(DOWNLOAD_CANCEL);
    }

    /**
     * The listener is called back on this handler's thread with the result of isDownloading.
     */
    void checkDownloadState(OnDownloadStateResultListener listener) {
        Message message = obtainMessage();
        message.what = CHECK_DOWNLOAD_STATE;
        message.obj = listener;
        sendMessage(message);
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs every state change on one thread, so methods such as pauseDownload and
        // handleCompleted never run at the same time.
        switch (msg.what) {
            case DOWNLOAD_START:
                Logger.d("#handleMessage: DOWNLOAD_START");
                startDownload();
                break;
            case DOWNLOAD_RESTART:
                Logger.d("#handleMessage: DOWNLOAD_RESTART");
                restartDownloads();
                break;
            case DOWNLOAD_COMPLETED:
                Logger.d("#handleMessage: DOWNLOAD_COMPLETED");
                Pair<Long, String> pair = (Pair<Long, String>) msg.obj;
                handleCompleted(pair.first.longValue(), pair.second);
                break;
            case DOWNLOAD_PROGRESS:
                Logger.d("#handleMessage: DOWNLOAD_PROGRESS");
                handleProgress((ProgressMetadata) msg.obj);
                break;
            case DOWNLOAD_FAILED:
                Logger.d("#handleMessage: DOWNLOAD_FAILED");
                handleFailed((ErrorMetadata) msg.obj);
                break;
            case DOWNLOAD_RESUME:
                Logger.d("#handleMessage: DOWNLOAD_RESUME : " + msg.arg1);
                // arg1 carries the connected flag as 1 or 0, encoded by resume.
                resumeDownload(msg.arg1 != 0);
                break;
            case DOWNLOAD_PAUSE:
                Logger.d("#handleMessage: DOWNLOAD_PAUSE : " + msg.arg1 + " : " + msg.obj);
                // arg1 carries pauseImmediately and obj the connectivity state, as packed by
                // pause.
                pauseDownload(msg.arg1 != 0, (AmazonConnectivityState) msg.obj);
                break;
            case DOWNLOAD_CANCEL:
                Logger.d("#handleMessage: DOWNLOAD_CANCEL");
                handleCancel();
                break;
            case CHECK_DOWNLOAD_STATE:
                Logger.d("#handleMessage: CHECK_DOWNLOAD_STATE");
                if (msg.obj instanceof OnDownloadStateResultListener) {
                    ((OnDownloadStateResultListener) msg.obj).onDownloadResultRetrieved(isDownloading());
                }
                break;
            case DOWNLOAD_STARTED:
                Logger.d("#handleMessage: DOWNLOAD_STARTED");
                Pair<Long, String> taskPair = (Pair<Long, String>) msg.obj;
                // Marks the item started (1) unless a later message has already changed it;
                // statuses are not checked here.
                updateDownloadStatus(taskPair.first.longValue(), taskPair.second,
                        1);
                break;
            default:
                super.handleMessage(msg);
        }
    }

    /**
     * Public to package callers; the lock makes the check consistent with shutDownExecutor and
     * submitInitialTask.
     */
    boolean isDownloadTaskRunning() {
        synchronized (sLock) {
            return mExecutor != null;
        }
    }

    void pause(boolean pauseImmediately, AmazonConnectivityState state) {
        obtainMessage(DOWNLOAD_PAUSE, pauseImmediately ? 1 : 0, 0, state).sendToTarget();
    }

    void restart() {
        sendEmptyMessage(DOWNLOAD_RESTART);
    }

    void resume(boolean connected) {
        obtainMessage(DOWNLOAD_RESUME, connected ? 1 : 0, 0).sendToTarget();
    }

    void start() {
        sendEmptyMessage(DOWNLOAD_START);
    }

    /**
     * Runs on the progress thread and shows notifications from the last snapshot handed over by
     * setDownloadStatus. It runs a self-repeating progress refresh until the closing sequence
     * replaces it.
     */
    private class ProgressStateHandler implements Callback {

        public static final int MSG_NOTIFY_PROGRESS_NOTIFICATION = 0;
        public static final int MSG_NOTIFY_MAX_PROGRESS_NOTIFICATION = 1;
        public static final int MSG_NOTIFY_COMPLETED_NOTIFICATION = 2;

        /**
         * Separate from the outer class's one-second throttle; this controls how often the
         * notification itself is redrawn.
         */
        private static final int PROGRESS_UPDATE_INTERVAL_MILLIS = 2300; // 2.3 sec
        private static final int MAX_PROGRESS_DISPLAY_MILLIS = 500;

        /**
         * Written by the download handler thread and read by the progress thread, hence volatile;
         * each value is a copy of the progress manager.
         */
        private volatile DownloadProgressManager mProgressStatus;

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY_PROGRESS_NOTIFICATION:
                    // Schedules the next refresh before drawing, so the refresh repeats every 2.3
                    // seconds until the message is removed or the looper quits.
                    mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_PROGRESS_NOTIFICATION,
                            PROGRESS_UPDATE_INTERVAL_MILLIS);
                    mNotificationHelper.notifyProgress(mProgressStatus);
                    break;
                case MSG_NOTIFY_MAX_PROGRESS_NOTIFICATION:
                    // Stops the periodic refresh so it cannot redraw partial progress over the
                    // full bar.
                    mHandler.removeMessages(MSG_NOTIFY_PROGRESS_NOTIFICATION);
                    mNotificationHelper.notifyMaxProgress(mProgressStatus);
                    mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_COMPLETED_NOTIFICATION,
                            MAX_PROGRESS_DISPLAY_MILLIS);
                    break;
                case MSG_NOTIFY_COMPLETED_NOTIFICATION:
                    // Last step: leave the foreground, show the completed notice and quit this
                    // thread, which sets mHandler to null.
                    stopForeground(true);
                    mNotificationHelper.notifyCompleted(mProgressStatus);
                    finishProgressHandler();
                    break;
                default:
                    // NOP
                    break;
            }
            return true;
        }

        /**
         * Called from the download handler thread; the next refresh or final notification uses
         * this snapshot.
         */
        public void updateProgressStatus(DownloadProgressManager progressStatus) {
            mProgressStatus = progressStatus;
        }
    }

}
