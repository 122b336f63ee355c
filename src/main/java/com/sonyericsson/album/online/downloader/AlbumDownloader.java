/*
 * Drives a bulk download of every PlayMemories Online item into local storage through the system
 * DownloadManager, and tracks progress in a transaction table and a downloads table behind
 * DownloadContract. A start call writes one transaction row and one pending row per item, then
 * enqueues items one at a time. Each completion is handed back through finalizeDownload, which
 * renames the temporary file, updates metadata, may move the file to the SD card, and enqueues the
 * next pending row. All database work, cancel, pause, resume and abort run as tasks posted to one
 * dedicated handler thread, so they run one after another. Registered listeners and analytics
 * events are told about each change of transaction state.
 */
package com.sonyericsson.album.online.downloader;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorException;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import android.os.CancellationSignal;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.folders.FileTransferHelper;
import com.sonyericsson.album.folders.StorageUtil;
import com.sonyericsson.album.folders.StorageUtil.StorageState;
import com.sonyericsson.album.online.downloader.DownloaderStatus.ErrorReason;
import com.sonyericsson.album.online.downloader.content.DownloadRecord;
import com.sonyericsson.album.online.downloader.content.TransactionRecord;
import com.sonyericsson.album.online.downloader.provider.DownloadContract;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;
import com.sonyericsson.album.online.playmemories.login.AccessTokenData;
import com.sonyericsson.album.online.playmemories.login.TokenStore;
import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.QueryUtils;
import com.sonyericsson.album.rating.Ratings;
import com.sonyericsson.album.tracker.AlbumGaHelper;
import com.sonyericsson.album.tracker.Event;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class that controls download of playmemories online contents.
 */
public class AlbumDownloader {
    /**
     * Eagerly created singleton; its constructor starts the worker thread, so that thread exists
     * from the first time the class is loaded.
     */
    private static final AlbumDownloader sDownloader = new AlbumDownloader();

    private static final String DOWNLOADER_THREAD = "downloader";
    /**
     * Selections keyed by `_id` match one row of the transactions or downloads table. The
     * selection keyed by `download_id` instead matches the id that DownloadManager.enqueue
     * returned, which is how DownloadManager callbacks are mapped back to rows.
     */
    private static final String TRANSACTION_ID_SELECTION = "_id=?";
    private static final String DOWNLOAD_ID_SELECTION = "_id=?";
    private static final String DOWNLOAD_TRANSACTION_SELECTION = "transaction_id=?";
    private static final String DOWNLOAD_TRANSACTION_STATUS_SELECTION = "transaction_id=? AND download_status=?";
    private static final String DOWNLOAD_ENQUEUED_ID_SELECTION = "download_id=?";
    /**
     * Ascending order with a limit of one picks the oldest matching download, so rows are enqueued
     * in insertion order. The descending transaction order picks the newest transaction.
     */
    private static final String DOWNLOAD_SINGLE_LIMIT_ASC = "_id ASC LIMIT 1";
    private static final String TRANSACTION_SINGLE_LIMIT = "_id DESC LIMIT 1";

    /**
     * The leading dot hides the file while it is still downloading. getDownloadDestinationFile
     * strips the prefix once the download succeeds.
     */
    private static final String DOWNLOADING_FILE_PREFIX = ".tmp_";

    // Hide the system notification of the DownloadManager.
    private static final int NOTIFICATION_VISIBILITY = DownloadManager.Request.VISIBILITY_HIDDEN;
    /**
     * Together with the hidden notification, this keeps DownloadManager from showing anything to
     * the user; the app posts its own notifications through DownloaderNotificationHelper.
     */
    private static final boolean VISIBLE_IN_DOWNLOAD_UI = false;
    /**
     * Allows both Wi-Fi and mobile data, and with the next two flags lets downloads continue while
     * roaming and on metered links.
     */
    private static final int ALLOWED_NETWORK_TYPES = DownloadManager.Request.NETWORK_WIFI
            | DownloadManager.Request.NETWORK_MOBILE;
    private static final boolean ROAMING_ALLOWED = true;
    private static final boolean METERED_NETWORK_ALLOWED = true;
    /**
     * Sentinel id returned by startTransaction when the insert fails, and ignored by
     * finalizeDownload.
     */
    private static final long INVALID_ID = -1;
    private static final int DOWNLOAD_STATUS_INVALID = -1;
    private static final int DOWNLOAD_REASON_INVALID = -1;
    /**
     * HTTP status codes that DownloadManager reports in COLUMN_REASON for failed downloads.
     * finalizeDownload maps them to ErrorReason values.
     */
    private static final int DOWNLOAD_ERROR_REASON_NOT_FOUND = 404;
    private static final int DOWNLOAD_ERROR_REASON_UNAVAILABLE = 503;
    private static final int DOWNLOAD_ERROR_REASON_UNAUTHORIZED = 401;

    /**
     * onDownloadUnauthorizedError retries while the stored count is at most this value. With 2,
     * counts 0, 1 and 2 each trigger a retry, so a record is retried up to three times before the
     * transaction aborts.
     */
    public static final int MAX_RETRY_COUNT = 2;

    /**
     * A copy-on-write list lets the dispatch loops on the worker thread iterate over a snapshot
     * while other threads add or remove listeners, without a ConcurrentModificationException.
     */
    private List<AlbumDownloadListener> mListeners = new CopyOnWriteArrayList<AlbumDownloadListener>();
    /**
     * Single worker thread named "downloader". Every Runnable posted to mHandler runs on it, one
     * after another.
     */
    private HandlerThread mThread = new HandlerThread(DOWNLOADER_THREAD);
    private Handler mHandler;
    /**
     * Set from the caller's thread and read on the worker thread, hence volatile. It stops a start
     * that is still building records once a newer start or a cancel has been requested.
     */
    private volatile boolean mShouldTerminate;

    /**
     * The thread must be started before getLooper is called, otherwise there is no Looper to bind
     * the Handler to.
     */
    private AlbumDownloader() {
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    /**
     * Gets the instance of the downloader.
     *
     * @return The downloader instance.
     */
    public static AlbumDownloader getInstance() {
        return sDownloader;
    }

    /**
     * Add download listener.
     *
     * @param listener the listener to add
     * @see #removeDownloadListener
     */
    public void addDownloadListener(AlbumDownloadListener listener) {
        // Duplicate registrations are ignored, so a listener is called at most once per event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Remove download listener. The listener is not updated with status any more.
     *
     * @param listener the listener to remove
     */
    public void removeDownloadListener(AlbumDownloadListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * Get transaction that is running or paused.
     *
     * @param context {@link android.content.Context}.
     * @return ongoing transaction or null if not found.
     */
    TransactionRecord getActiveTransaction(Context context) {
        // transaction status: 2 = paused, 1 = running
        return getLastTransaction(context, 2, 1);
    }

    private TransactionRecord getPausedTransaction(Context context) {
        return getLastTransaction(context, 2);
    }

    private TransactionRecord getRunningTransaction(Context context) {
        return getLastTransaction(context, 1);
    }

    /**
     * Queries transactions whose status is any of the given values and returns the one with the
     * highest `_id`, or null if the query fails or nothing matches. For statuses (2, 1) the
     * selection becomes "status IN (?,?)" with arguments "2" and "1". The order of the statuses
     * does not matter.
     */
    private TransactionRecord getLastTransaction(Context context, int... statuses) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            String selection = createStatusSelection(statuses);
            String[] selectionArgs = createStatusSelectionArgs(statuses);
            cursor = resolver.query(DownloadContract.Transactions.CONTENT_URI, null, selection, selectionArgs,
                    TRANSACTION_SINGLE_LIMIT);

            if (cursor == null) {
                return null;
            }

            if (!cursor.moveToNext()) {
                return null;
            }

            return TransactionRecord.fromCursor(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds one placeholder per status and closes the parenthesis after the last one, so callers
     * must pass at least one status. For three statuses the result is "status IN (?,?,?)".
     */
    private String createStatusSelection(int... statuses) {
        StringBuilder builder = new StringBuilder();
        builder.append("status").append(" IN (");

        int size = statuses.length;
        for (int i = 0; i < size; i++) {
            builder.append("?");
            if (i != size - 1) {
                builder.append(",");
            } else {
                builder.append(")");
            }
        }
        return builder.toString();
    }

    /**
     * Produces arguments in the same order as the placeholders made by createStatusSelection.
     */
    private String[] createStatusSelectionArgs(int... statuses) {
        int size = statuses.length;
        String[] args = new String[size];
        for (int i = 0; i < size; i++) {
            args[i] = String.valueOf(statuses[i]);
        }
        return args;
    }

    /**
     * Start transaction of downloading all PlayMemories Online contents.
     *
     * @param context An Application Context for using DownloadManager service.
     */
    public void startDownloadAllPmoContents(final Context context, final String destinationPath) {
        // Set before posting, so a start task that is still queued or running sees the flag and
        // stops building records. The new task clears it as soon as it begins.
        mShouldTerminate = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mShouldTerminate = false;
                // Any running or paused transaction is canceled first, so at most one transaction
                // per start is left active. A previous start that stopped early because of
                // mShouldTerminate is cleaned up here.
                TransactionRecord running = getActiveTransaction(context);
                if (running != null) {
                    Logger.d("Already running");
                    cancelTransaction(context, running.getId());
                    cancelDownloads(context, running.getId());
                    dispatchTransactionCancel(context, running.getId());
                }

                // The notification and the prepare event go out before the item list is read,
                // which can take a while. The throttle service is started here and stopped on
                // every exit path that follows.
                DownloaderNotificationHelper.showPrepare(context);
                dispatchTransactionPrepare();
                startDownloaderThrottle(context);

                // INVALID_ID means the insert failed or returned a URI whose last segment is not a
                // number. Nothing else was written, so only the throttle service needs stopping.
                long transactionId = startTransaction(context, destinationPath);
                if (transactionId == INVALID_ID) {
                    Logger.e("Failed to start download");
                    stopDownloaderThrottle(context);
                    return;
                }

                // The count is the size the aggregator reported, not the number of rows inserted.
                // Zero covers both an empty library and an AggregatorException.
                int contentCount = createAllPmoContentsDownloadRecord(context, transactionId);
                // do not start download when there is no valid content
                if (contentCount <= 0) {
                    Logger.d("Downloadable contents are not existed");
                    // No DownloadManager entries exist yet, so no downloads need canceling.
                    cancelTransaction(context, transactionId);
                    DownloaderNotificationHelper.showCanceled(context);
                    dispatchTransactionCancel(context, transactionId);
                    stopDownloaderThrottle(context);
                    return;
                }

                // A newer start or a cancel was requested while records were being built. The
                // transaction is left running for the task posted by that request, which finds it
                // through getActiveTransaction and cancels it.
                if (mShouldTerminate) {
                    mShouldTerminate = false;
                    return;
                }

                DownloaderNotificationHelper.showProgress(context, contentCount, 0);
                dispatchTransactionStart(transactionId, contentCount);

                // Only the first pending record is enqueued here. The rest follow one at a time as
                // finalizeDownload handles each completion.
                DownloadRecord record = getPendingDownloadRecord(context, transactionId);
                startDownload(context, record);
            }
        });
        // Shown right away on the caller's thread, before the posted work runs. Toast needs a
        // thread with a Looper, so callers are expected to call this from the UI thread.
        Toast.makeText(context, R.string.album_downloading_txt, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null record, meaning nothing is left pending, is a no-op. A space check that fails aborts
     * the whole transaction rather than skipping the item.
     */
    private void startDownload(Context context, DownloadRecord record) {
        if (record == null) {
            return;
        }

        // If the download storage doesn't have enough space, do not start downloading.
        if (!hasRequiredSpace(context, record)) {
            // abort posts a task, so when this runs on the worker thread the cancel happens after
            // the current task returns.
            abort(context, ErrorReason.STORAGE_FULL);
            return;
        }

        DownloadManager.Request request = createRequest(context, record);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The row is matched by its own `_id`, because a record being started for the first time
        // has no DownloadManager id yet. Storing the returned id makes later `download_id` lookups
        // find the row. Status 1 marks it as running.
        long downloadId = downloadManager.enqueue(request);

        // get id of enqueued record and then update its status as running.
        long id = record.getId();
        ContentValues values = new ContentValues();
        values.put("download_id", downloadId);
        values.put("download_status", 1);
        context.getContentResolver().update(DownloadContract.Downloads.CONTENT_URI, values, DOWNLOAD_ID_SELECTION,
                new String[]{String.valueOf(id)});
    }

    /**
     * Fails when the internal download directory does not exist. Otherwise it needs the file size
     * plus a 64 MB margin. For a 10,000,000-byte file that is 77,108,864 free bytes.
     */
    private boolean hasRequiredSpace(Context context, DownloadRecord record) {
        File internalDir = DownloaderStorageUtil.getInternalDownloadDirectory(context);
        if (!internalDir.exists()) {
            return false;
        }

        // file size plus 64 MB of operational space
        long requiredSpace = record.getFileSize() + 67108864L;
        long availableSpace = internalDir.getFreeSpace();

        return requiredSpace <= availableSpace;
    }

    /**
     * Builds the DownloadManager request for one record. The target is a public external directory
     * whose name comes from DownloaderStorageUtil, and the file name carries the temporary prefix,
     * so "IMG_1.jpg" downloads as ".tmp_IMG_1.jpg".
     */
    private DownloadManager.Request createRequest(Context context, DownloadRecord record) {
        Uri baseUri = record.getDownloadUri();
        String mimeType = record.getMimeType();
        String fileName = DOWNLOADING_FILE_PREFIX + record.getFileName();
        String title = record.getTitle();
        String description = record.getDescription();

        Uri downloadUri = DownloadUtil.appendPmoRedirectParameter(baseUri);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri)
                .setMimeType(mimeType)
                .setAllowedNetworkTypes(ALLOWED_NETWORK_TYPES)
                .setAllowedOverMetered(METERED_NETWORK_ALLOWED)
                .setAllowedOverRoaming(ROAMING_ALLOWED)
                .setDestinationInExternalPublicDir(DownloaderStorageUtil.getDownloadDirectoryName(context), fileName)
                .setNotificationVisibility(NOTIFICATION_VISIBILITY)
                .setVisibleInDownloadsUi(VISIBLE_IN_DOWNLOAD_UI);
        // An empty title or description is not set, which leaves DownloadManager's own default in
        // place.
        if (!TextUtils.isEmpty(title)) {
            request.setTitle(title);
        }
        if (!TextUtils.isEmpty(description)) {
            request.setDescription(description);
        }

        // The access-token header is added only when the URL points at the PlayMemories API, so
        // the token is not sent to other hosts such as redirect targets.
        if (PlayMemoriesServer.isApiUrl(context, downloadUri.toString())) {
            request.addRequestHeader("X-Pmo-Authorization", TokenStore.INSTANCE.getTokenHeaderValue(context));
        }

        DownloadUtil.addAlbumUserAgent(context, request);
        return request;
    }

    /**
     * Reads every PlayMemories item through an aggregator and inserts one download row per item
     * for the given transaction. The aggregator is always closed in the finally block, including
     * when an AggregatorException ends the loop.
     */
    private int createAllPmoContentsDownloadRecord(Context context, long transactionId) {
        ContentResolver resolver = context.getContentResolver();
        Aggregator aggregator = null;
        DownloadRecord.Builder builder = new DownloadRecord.Builder();
        int size = 0;
        try {
            aggregator = AggregatorFactory.newAggregator(resolver, new CancellationSignal(),
                    PropertiesCreator.getPlayMemoriesDownloadProperties());
            size = aggregator.getSize();
            for (int i = 0; i < size; i++) {
                // Checked on every item, so a newer start or a cancel stops record creation part
                // way. Rows already inserted remain and are handled by that request's cancel path.
                if (mShouldTerminate) {
                    break;
                }
                if (!aggregator.moveToPosition(i)) {
                    break;
                }
                // Each field below falls back to a default when the aggregator has no value: an
                // empty string for the MIME type, name, title and hash, a non-favorite rating, a
                // date of 0, an orientation of -1 and a size of 0.
                Uri uri = Uri.parse(aggregator.getString(Indices.CONTENT_URL));
                String mimeType = aggregator.getString(Indices.MIME_TYPE, "");
                String fileName = aggregator.getString(Indices.FILE_NAME, "");
                // Reserved characters are removed before the name is stored, because it later
                // becomes part of the downloaded file's path.
                fileName = Filename.removeReservedChars(fileName);
                String title = aggregator.getString(Indices.TITLE, "");
                int rating = aggregator.getInt(Indices.USER_RATING, Ratings.NON_FAVORITE.getScore());
                long dateTaken = aggregator.getLong(Indices.DATE_TAKEN, 0);
                String fileHash = aggregator.getString(Indices.FILE_HASH, "");
                Uri contentUri = ContentUris.withAppendedId(Items.CONTENT_URI, aggregator.getLong(Indices.ID));
                int orientation = aggregator.getInt(Indices.ORIENTATION, -1);
                // For JPEG items, the aggregator's orientation is replaced by the one QueryUtils
                // reads for the item's content URI.
                if ("image/jpeg".equalsIgnoreCase(mimeType)) {
                    orientation = QueryUtils.getSourceOrientation(resolver, contentUri);
                }
                long fileSize = aggregator.getLong(Indices.SIZE, 0);
                // The builder is reused for every item. Every field it is given is set again on
                // each pass, so values from the previous item do not carry over.
                builder.setTransactionId(transactionId)
                        .setDownloadUri(uri)
                        .setMimeType(mimeType)
                        .setTitle(title)
                        .setFileName(fileName)
                        .setOrientation(orientation)
                        .setRating(rating)
                        .setDateTaken(dateTaken)
                        .setFileHash(fileHash)
                        .setFileSize(fileSize);
                DownloadRecord record = builder.build();
                ContentValues downloadValues = record.toContentValues();
                resolver.insert(DownloadContract.Downloads.CONTENT_URI, downloadValues);
            }
        } catch (AggregatorException e) {
            Logger.e("Failed to create download request!", e);
        } finally {
            if (aggregator != null) {
                aggregator.close();
            }
        }
        return size;
    }

    /**
     * Inserts a new transaction row with status 1 and the destination path. The new id is parsed
     * from the last path segment of the returned URI, for example ".../transactions/42" gives 42.
     * A null URI or a segment that is not a number gives -1.
     */
    private long startTransaction(Context context, String destinationPath) {
        ContentResolver resolver = context.getContentResolver();
        // transaction status 1 = running
        TransactionRecord transaction = new TransactionRecord(1, destinationPath);
        ContentValues transactionValues = transaction.toContentValues();
        Uri uri = resolver.insert(DownloadContract.Transactions.CONTENT_URI, transactionValues);
        if (uri == null) {
            return -1;
        }

        String transactionIdString = uri.getLastPathSegment();
        try {
            return Long.parseLong(transactionIdString);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Both helpers return the oldest record of the transaction in the given state, or null.
     * finalizeDownload uses the paused lookup to avoid starting a new item while one is paused.
     */
    DownloadRecord getPausedDownloadRecord(Context context, long transactionId) {
        // download status 2 = paused
        return getDownloadRecord(context, transactionId, 2);
    }

    DownloadRecord getPendingDownloadRecord(Context context, long transactionId) {
        // download status 0 = pending
        return getDownloadRecord(context, transactionId, 0);
    }

    /**
     * Matches by transaction id and download status together, and takes the smallest `_id` because
     * of the ascending limit-one sort. This overload is distinct from the one that looks a row up
     * by DownloadManager id.
     */
    private DownloadRecord getDownloadRecord(Context context, long transactionId, int status) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        DownloadRecord record = null;
        try {
            cursor = resolver.query(DownloadContract.Downloads.CONTENT_URI, null, DOWNLOAD_TRANSACTION_STATUS_SELECTION,
                    new String[]{String.valueOf(transactionId), String.valueOf(status)}, DOWNLOAD_SINGLE_LIMIT_ASC);
            if (cursor == null) {
                return null;
            }

            if (cursor.moveToFirst()) {
                record = DownloadRecord.fromCursor(cursor);
            }
            return record;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finalize the download.
     *
     * @param context {@link android.content.Context}.
     * @param downloadId Id of enqueued record in DownloadManager.
     */
    void finalizeDownload(final Context context, final long downloadId) {
        // Entry point for DownloadManager completion ids. INVALID_ID is dropped before anything is
        // posted.
        if (downloadId == INVALID_ID) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ContentResolver resolver = context.getContentResolver();
                // A completion whose id matches no row, for example one that was not enqueued by
                // this class, is ignored.
                DownloadRecord record = getDownloadRecord(resolver, downloadId);
                if (record == null) {
                    return;
                }

                long transactionId = record.getTransactionId();

                // Completions that arrive after a pause, cancel or abort find the transaction no
                // longer at status 1 and are ignored. Their rows keep whatever state the cancel or
                // pause left them in.
                TransactionRecord transaction = getTransactionRecord(resolver, transactionId);
                if (transaction == null) {
                    Logger.d("Not running");
                    return;
                }

                int transactionStatus = transaction.getStatus();
                // transaction status 1 = running
                if (transactionStatus != 1) {
                    Logger.d("Not running: TransactionId = " + transactionId + ": status = " + transactionStatus);
                    return;
                }

                DownloadManager downloadManager
                        = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // A DownloadManager entry that cannot be found yields the default result (status
                // and reason -1). That is not a success, so it goes to onDownloadFailed and,
                // through the default branch, aborts with NETWORK_ERROR.
                DownloadResult result = getDownloadResult(downloadManager, downloadId);
                if (!result.isSuccess()) {
                    onDownloadFailed(record, result);
                    return;
                }

                // Null unless DownloadManager reports the entry as successful and gives a local
                // URI with a non-empty path.
                String tmpFilePath = getDownloadedContentPath(downloadManager, downloadId);
                if (TextUtils.isEmpty(tmpFilePath)) {
                    abort(context, ErrorReason.OTHER);
                    return;
                }

                File tmpFile = new File(tmpFilePath);
                File downloadDestinationFile = getDownloadDestinationFile(tmpFile);
                // The rename strips the temporary prefix within the same directory. It must come
                // before downloadManager.remove, because removing an entry deletes its downloaded
                // file if that file still exists at the recorded path.
                boolean success = tmpFile.renameTo(downloadDestinationFile);
                if (!success) {
                    abort(context, ErrorReason.OTHER);
                    return;
                }

                downloadManager.remove(downloadId);

                String downloadFilePath = downloadDestinationFile.getAbsolutePath();
                // The MIME type comes from DownloadManager, not from the record, and is passed
                // with the new path to the metadata update.
                String mimeType = downloadManager.getMimeTypeForDownloadedFile(downloadId);
                syncOnlineContentsInfo(context, record, downloadFilePath, mimeType);
                // Marks the row completed (download status 3) so it no longer counts as pending in
                // finalizeTransactionIfNeeded.
                finalizeDownload(resolver, downloadId);
                String destinationDirPath = transaction.getDestinationPath();
                // When the destination needs the SD card and the checks fail, canMoveToSDCard has
                // already posted an abort. Returning here keeps the next item from being enqueued.
                if (DownloaderStorageUtil.isSdCardTransferRequired(context, destinationDirPath)) {
                    if (!canMoveToSDCard(context, downloadFilePath, record.getFileSize())) {
                        return;
                    }
                    moveToSDCard(context, downloadId, downloadFilePath);
                }
                // When items remain, the next pending record is started only if none is paused, so
                // a paused record is left for resume to restart. When nothing is pending,
                // startDownload receives null and does nothing.
                if (!finalizeTransactionIfNeeded(context, transactionId, destinationDirPath)) {
                    DownloadRecord paused = getPausedDownloadRecord(context, transactionId);
                    if (paused == null) {
                        DownloadRecord next = getPendingDownloadRecord(context, transactionId);
                        startDownload(context, next);
                    }
                }
            }

            // HTTP 401 goes through the token check and retry. Every other reason aborts the
            // transaction with a mapped ErrorReason.
            private void onDownloadFailed(DownloadRecord record, DownloadResult result) {
                int reason = result.getReason();
                switch (reason) {
                    case DOWNLOAD_ERROR_REASON_UNAUTHORIZED:
                        onDownloadUnauthorizedError(record);
                        break;
                    default:
                        abort(context, convertToNetworkErrorReason(reason));
                }
            }

            // Maps DownloadManager's reason to an ErrorReason: 503 gives PMO_SERVER_UNAVAILABLE,
            // 401 gives PMO_SIGN_OUT, 404 gives OTHER, and anything else, including -1 and
            // DownloadManager's own error codes, gives NETWORK_ERROR.
            private ErrorReason convertToNetworkErrorReason(int reason) {
                switch (reason) {
                    case DOWNLOAD_ERROR_REASON_UNAVAILABLE:
                        return ErrorReason.PMO_SERVER_UNAVAILABLE;
                    case DOWNLOAD_ERROR_REASON_UNAUTHORIZED:
                        return ErrorReason.PMO_SIGN_OUT;
                    case DOWNLOAD_ERROR_REASON_NOT_FOUND:
                        return ErrorReason.OTHER;
                    default:
                        return ErrorReason.NETWORK_ERROR;
                }
            }

            // A missing or expired token means the user must sign in again, so there is no retry.
            // With a valid token, the request is retried until the stored retry count passes
            // MAX_RETRY_COUNT.
            private void onDownloadUnauthorizedError(DownloadRecord record) {
                AccessTokenData token = TokenStore.INSTANCE.getToken(context);
                if (token == null || token.isExpired()) {
                    abort(context, ErrorReason.PMO_SIGN_OUT);
                    return;
                }
                if (record.getRetryCount() <= MAX_RETRY_COUNT) {
                    retryDownload(record);
                } else {
                    abort(context, ErrorReason.PMO_SIGN_OUT);
                }
            }

            // Removes the failed entry and stores the incremented count against the old
            // DownloadManager id before re-enqueueing, because startDownload then replaces
            // download_id with the new one. The record object still holds the old count, but
            // startDownload only uses its id, size and request fields.
            private void retryDownload(DownloadRecord record) {
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.remove(record.getDownloadId());
                int currentCount = record.getRetryCount() + 1;
                updateRetryCount(context, record.getDownloadId(), currentCount);
                startDownload(context, record);
            }

            // Matches the row by DownloadManager id, so it must run before startDownload rewrites
            // that column.
            private void updateRetryCount(Context context, long downloadId, int retryCount) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("retry_count", retryCount);
                resolver.update(DownloadContract.Downloads.CONTENT_URI, values, DOWNLOAD_ENQUEUED_ID_SELECTION,
                        new String[]{String.valueOf(downloadId)});
            }
        });
    }

    /**
     * replaceFirst takes a regular expression, but the prefix sits at the start of the name, so
     * the first match is the prefix itself. For example ".tmp_IMG_1.jpg" becomes "IMG_1.jpg" in
     * the same directory before Filename.suffixIfNeeded is applied.
     */
    private File getDownloadDestinationFile(File tmpFile) {
        String filename = tmpFile.getName().replaceFirst(DOWNLOADING_FILE_PREFIX, "");
        File directory = tmpFile.getParentFile();
        File file = new File(directory.getAbsolutePath(), filename);
        return Filename.suffixIfNeeded(file);
    }

    /**
     * The cursor is always closed, whichever branch is taken. The column indices are looked up by
     * name, not assumed.
     */
    private String getDownloadedContentPath(DownloadManager downloadManager, long downloadId) {
        Cursor cursor = downloadManager.query(new Query().setFilterById(downloadId));
        if (cursor == null) {
            return null;
        }

        String filePath = null;
        try {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {
                    columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    filePath = Uri.parse(cursor.getString(columnIndex)).getPath();
                }
            }
        } finally {
            cursor.close();
        }

        // An empty path is turned into null so callers need only one check.
        if (TextUtils.isEmpty(filePath)) {
            filePath = null;
        }

        return filePath;
    }

    /**
     * Looks a row up by the id DownloadManager assigned, not by its own `_id`. It returns the
     * first match, or null when the query fails or nothing matches.
     */
    private DownloadRecord getDownloadRecord(ContentResolver resolver, long downloadId) {
        Cursor cursor = null;
        DownloadRecord downloadRecord = null;
        try {
            cursor = resolver.query(DownloadContract.Downloads.CONTENT_URI, null, DOWNLOAD_ENQUEUED_ID_SELECTION,
                    new String[]{String.valueOf(downloadId)}, null);
            if (cursor == null) {
                return null;
            }

            if (cursor.moveToFirst()) {
                downloadRecord = DownloadRecord.fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadRecord;
    }

    /**
     * Writes the date taken, orientation and rating captured from the online item into the
     * downloaded file's metadata. It does nothing for an empty path or a null record.
     */
    private void syncOnlineContentsInfo(Context context, DownloadRecord record, String path, String mimeType) {
        if (TextUtils.isEmpty(path) || record == null) {
            return;
        }

        // Update metadata from the download record
        int orientation = record.getOrientation();
        int rating = record.getRating();
        long dateTaken = record.getDateTaken();
        DownloadUtil.updateMetadata(context, path, dateTaken, orientation, rating, mimeType);
    }

    /**
     * Each failure posts an abort with its own reason before returning false: OTHER for an empty
     * path or a missing transfer directory, SD_CARD_UNAVAILABLE unless storage is MIXED_MOUNTED,
     * and STORAGE_FULL when the SD card lacks the file size plus 64 MB.
     */
    private boolean canMoveToSDCard(Context context, String downloadedContentPath, long size) {
        if (TextUtils.isEmpty(downloadedContentPath)) {
            abort(context, ErrorReason.OTHER);
            return false;
        }

        StorageState state = StorageUtil.getStorageState(context);
        if (!StorageState.MIXED_MOUNTED.equals(state)) {
            abort(context, ErrorReason.SD_CARD_UNAVAILABLE);
            return false;
        }

        File sdCardDirectory = DownloaderStorageUtil.getSdCardTransferDirectory(context);
        if (!sdCardDirectory.exists()) {
            abort(context, ErrorReason.OTHER);
            return false;
        }

        // file size plus 64 MB of operational space
        if (!FileTransferHelper.hasRequiredSpace(sdCardDirectory, 67108864L + size)) {
            abort(context, ErrorReason.STORAGE_FULL);
            return false;
        }
        return true;
    }

    /**
     * Records transfer status 1 first, then moves the file to the SD card transfer directory,
     * creating the directory if needed. Status 3 or 2 is recorded depending on the result. Only a
     * successful move updates the media store from the old path to the new one.
     */
    private void moveToSDCard(Context context, long downloadId, String downloadFilePath) {
        // transfer status 1 = moving
        updateTransferStatus(context, downloadId, 1);

        File transferDir = DownloaderStorageUtil.getSdCardTransferDirectory(context);
        if (!transferDir.isDirectory()) {
            if (!transferDir.mkdirs()) {
                // todo: error handling.
                return;
            }
        }
        // The target name is passed through Filename.suffixIfNeeded in the transfer directory, and
        // the same name is used both for the move and for the media store update.
        File downloadFile = new File(downloadFilePath);
        String transferDirPath = transferDir.getAbsolutePath();
        File transferDestinationFile
                = Filename.suffixIfNeeded(new File(transferDirPath, downloadFile.getName()));
        String transferFilename = transferDestinationFile.getName();
        boolean isSuccess = FileTransferHelper.moveToOtherMountPointKeepingTimestamp(context,
                downloadFilePath, transferFilename, transferDirPath, transferDir,
                new CancellationSignal());

        // transfer status 3 = finished, 2 = error
        updateTransferStatus(context, downloadId, isSuccess ? 3 : 2);

        if (isSuccess) {
            String newFilePath = transferDestinationFile.getAbsolutePath();
            FileTransferHelper.updateMediaStore(context.getApplicationContext(), downloadFilePath, newFilePath);
        }
    }

    /**
     * Matches by DownloadManager id, the same id the row got when it was enqueued.
     */
    private void updateTransferStatus(Context context, long downloadId, int status) {
        ContentValues values = new ContentValues();
        values.put("transfer_status", status);
        context.getContentResolver().update(DownloadContract.Downloads.CONTENT_URI, values,
                DOWNLOAD_ENQUEUED_ID_SELECTION, new String[]{String.valueOf(downloadId)});
    }

    /**
     * Private overload, separate from the public finalizeDownload that takes a Context. It only
     * sets download status 3 on the row matching the DownloadManager id.
     */
    private void finalizeDownload(ContentResolver resolver, long downloadId) {
        ContentValues values = new ContentValues();
        // download status 3 = completed
        values.put("download_status", 3);
        resolver.update(DownloadContract.Downloads.CONTENT_URI, values, DOWNLOAD_ENQUEUED_ID_SELECTION,
                new String[]{String.valueOf(downloadId)});
    }

    /**
     * Progress counts rows that are neither pending nor paused as done. With 10 rows and 3 still
     * pending or paused, it reports 7 of 10. When none remain, it sets transaction status 4, shows
     * the completed notification, dispatches completion with the total row count, stops the
     * throttle service and returns true.
     */
    private boolean finalizeTransactionIfNeeded(Context context, long transactionId, String destinationPath) {
        ContentResolver resolver = context.getContentResolver();
        int pendingCount = getPendingDownloadsCount(resolver, transactionId);
        int downloadsCount = getDownloadsCount(resolver, transactionId);

        DownloaderNotificationHelper.showProgress(context, downloadsCount, downloadsCount - pendingCount);
        dispatchTransactionProgress(transactionId, downloadsCount - pendingCount, downloadsCount);
        if (pendingCount <= 0) {
            // transaction status 4 = completed
            TransactionRecord transaction = new TransactionRecord(4);
            ContentValues values = transaction.toContentValues();
            resolver.update(DownloadContract.Transactions.CONTENT_URI, values, TRANSACTION_ID_SELECTION,
                    new String[]{String.valueOf(transactionId)});
            DownloaderNotificationHelper.showCompleted(context, destinationPath);
            dispatchTransactionComplete(context, transactionId, downloadsCount, destinationPath);
            stopDownloaderThrottle(context);
            return true;
        }
        return false;
    }

    /**
     * Counts rows with status 0 or 2, so a paused item still counts as outstanding. A failed query
     * counts as 0, which finalizeTransactionIfNeeded treats as complete.
     */
    private int getPendingDownloadsCount(ContentResolver resolver, long transactionId) {
        Cursor cursor = null;
        try {
            // download status 0 = pending, 2 = paused
            String selection = createTransactionAndStatusSelection(transactionId, 0, 2);
            String[] selectionArgs = createTransactionAndStatusSelectionArgs(transactionId, 0, 2);
            cursor = resolver.query(DownloadContract.Downloads.CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor == null) {
                return 0;
            }
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts every row of the transaction whatever its status. A failed query gives 0.
     */
    private int getDownloadsCount(ContentResolver resolver, long transactionId) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(DownloadContract.Downloads.CONTENT_URI, null, DOWNLOAD_TRANSACTION_SELECTION,
                    new String[]{String.valueOf(transactionId)}, null);
            if (cursor == null) {
                return 0;
            }
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Cancel downloading transaction.
     *
     * @param context {@link android.content.Context}.
     */
    public void cancel(final Context context) {
        // Set before posting, so a start task that is still building records stops early and
        // leaves cleanup to this task.
        mShouldTerminate = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Acts on the newest running or paused transaction. The listener and notification
                // are updated before the database rows are changed.
                TransactionRecord active = getActiveTransaction(context);
                if (active == null) {
                    Logger.d("Not running");
                    return;
                }

                long transactionId = active.getId();
                DownloaderNotificationHelper.showCanceled(context);
                dispatchTransactionCancel(context, transactionId);
                cancelTransaction(context, transactionId);
                cancelDownloads(context, transactionId);
                stopDownloaderThrottle(context);
            }
        });
    }

    /**
     * Same teardown as cancel, but with an error notification and error event carrying the reason.
     * It is posted, so when called from the worker thread it runs after the current task finishes.
     * It does not touch mShouldTerminate.
     */
    void abort(final Context context, final ErrorReason errorReason) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                TransactionRecord active = getActiveTransaction(context);
                if (active == null) {
                    Logger.d("Not running");
                    return;
                }

                long transactionId = active.getId();
                cancelTransaction(context, transactionId);
                cancelDownloads(context, transactionId);
                DownloaderNotificationHelper.showError(context, errorReason);
                dispatchTransactionError(context, transactionId, errorReason);
                stopDownloaderThrottle(context);
            }
        });
    }

    /**
     * Sets transaction status 3. finalizeDownload then ignores any later completion for this
     * transaction, because it is no longer at status 1.
     */
    private void cancelTransaction(Context context, long transactionId) {
        // transaction status 3 = canceled
        TransactionRecord transaction = new TransactionRecord(3);
        ContentValues values = transaction.toContentValues();
        context.getContentResolver().update(DownloadContract.Transactions.CONTENT_URI, values, TRANSACTION_ID_SELECTION,
                new String[]{String.valueOf(transactionId)});
    }

    /**
     * For running and paused rows, removes the DownloadManager entry unless it already succeeded,
     * so a finished file stays on disk. Then it deletes only the pending rows. Running and paused
     * rows are kept in the table with their current status.
     */
    private void cancelDownloads(Context context, long transactionId) {
        ContentResolver resolver = context.getContentResolver();
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = null;
        try {
            // download status 1 = running, 2 = paused
            String selection = createTransactionAndStatusSelection(transactionId, 1, 2);
            String[] selectionArgs = createTransactionAndStatusSelectionArgs(transactionId, 1, 2);
            cursor = resolver.query(DownloadContract.Downloads.CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor == null) {
                return;
            }

            DownloadRecord record;
            long downloadId;
            int status;
            while (cursor.moveToNext()) {
                record = DownloadRecord.fromCursor(cursor);
                downloadId = record.getDownloadId();
                // An entry DownloadManager no longer knows returns -1, which is not
                // STATUS_SUCCESSFUL, so remove is still called for it.
                status = getDownloadStatus(downloadManager, downloadId);
                // Do not remove completed file from DownloadManager.
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    downloadManager.remove(downloadId);
                }
            }
            // remove pending (status 0) records
            resolver.delete(DownloadContract.Downloads.CONTENT_URI, DOWNLOAD_TRANSACTION_STATUS_SELECTION,
                    new String[]{String.valueOf(transactionId), String.valueOf(0)});
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same pattern as createStatusSelection, with a transaction clause in front. For statuses (0,
     * 2) it builds "transaction_id=? AND download_status IN (?,?)". At least one status is needed
     * for the parenthesis to close.
     */
    private String createTransactionAndStatusSelection(long transactionId, int... statuses) {
        StringBuilder builder = new StringBuilder();
        builder.append("transaction_id").append("=?")
                .append(" AND ").append("download_status").append(" IN (");

        int size = statuses.length;
        for (int i = 0; i < size; i++) {
            builder.append("?");
            if (i != size - 1) {
                builder.append(",");
            } else {
                builder.append(")");
            }
        }
        return builder.toString();
    }

    /**
     * The transaction id fills the first slot and the statuses are shifted one place right. For
     * transaction 7 with (0, 2) the result is ["7","0","2"].
     */
    private String[] createTransactionAndStatusSelectionArgs(long transactionId, int... statuses) {
        int size = statuses.length;
        String[] args = new String[size + 1];
        args[0] = String.valueOf(transactionId);
        for (int i = 1; i < size + 1; i++) {
            args[i] = String.valueOf(statuses[i - 1]);
        }
        return args;
    }

    /**
     * Pause transaction.
     *
     * @param context {@link android.content.Context}.
     */
    void pause(final Context context) {
        // Only a running transaction can be paused. It sets transaction status 2, removes the
        // running DownloadManager entry, then reports progress with the paused item still counted
        // as outstanding.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                TransactionRecord running = getRunningTransaction(context);
                if (running == null) {
                    Logger.d("Not running or already paused");
                    return;
                }

                long transactionId = running.getId();
                pauseTransaction(context, transactionId);
                pauseEnqueuedDownload(context, transactionId);
                ContentResolver resolver = context.getContentResolver();
                int pendingCount = getPendingDownloadsCount(resolver, transactionId);
                int downloadsCount = getDownloadsCount(resolver, transactionId);

                DownloaderNotificationHelper.showPaused(context, downloadsCount, downloadsCount - pendingCount);
                dispatchTransactionPaused(transactionId, downloadsCount - pendingCount, downloadsCount);
            }
        });
    }

    private void pauseTransaction(Context context, long transactionId) {
        // transaction status 2 = paused
        TransactionRecord transaction = new TransactionRecord(2);
        ContentValues values = transaction.toContentValues();
        context.getContentResolver().update(DownloadContract.Transactions.CONTENT_URI, values, TRANSACTION_ID_SELECTION,
                new String[]{String.valueOf(transactionId)});
    }

    /**
     * Handles only the first running row of the transaction, since items are enqueued one at a
     * time. Its DownloadManager entry is removed, so the partial download is discarded and resume
     * starts that item over.
     */
    private void pauseEnqueuedDownload(Context context, long transactionId) {
        ContentResolver resolver = context.getContentResolver();
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = null;
        try {
            // download status 1 = running
            int[] statuses = new int[]{1};
            String selection = createTransactionAndStatusSelection(transactionId, statuses);
            String[] selectionArgs = createTransactionAndStatusSelectionArgs(transactionId, statuses);
            cursor = resolver.query(DownloadContract.Downloads.CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor == null) {
                return;
            }

            if (cursor.moveToNext()) {
                DownloadRecord enqueued = DownloadRecord.fromCursor(cursor);
                long downloadId = enqueued.getDownloadId();
                downloadManager.remove(downloadId);
                ContentValues values = enqueued.toContentValues();
                // Dropping download_id from the values, if present, leaves that column unchanged,
                // so the update still matches the row by its old id and only writes status 2 and
                // the other fields.
                values.remove("download_id");
                // download status 2 = paused
                values.put("download_status", 2);
                resolver.update(DownloadContract.Downloads.CONTENT_URI, values, DOWNLOAD_ENQUEUED_ID_SELECTION,
                        new String[]{String.valueOf(downloadId)});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Resume transaction.
     *
     * @param context {@link android.content.Context}.
     */
    void resume(final Context context) {
        // Only a paused transaction can be resumed. Progress is reported before the status is set
        // back to 1 and the paused item is re-enqueued.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                TransactionRecord paused = getPausedTransaction(context);
                if (paused == null) {
                    Logger.d("Not running or already resumed");
                    return;
                }

                long transactionId = paused.getId();
                ContentResolver resolver = context.getContentResolver();
                int pendingCount = getPendingDownloadsCount(resolver, transactionId);
                int downloadsCount = getDownloadsCount(resolver, transactionId);

                DownloaderNotificationHelper.showProgress(context, downloadsCount, downloadsCount - pendingCount);
                dispatchTransactionProgress(transactionId, downloadsCount - pendingCount, downloadsCount);
                resumeTransaction(context, transactionId);
                resumePausedDownload(context, transactionId);
            }
        });
    }

    private void resumeTransaction(Context context, long transactionId) {
        // transaction status 1 = running
        TransactionRecord transaction = new TransactionRecord(1);
        ContentValues values = transaction.toContentValues();
        context.getContentResolver().update(DownloadContract.Transactions.CONTENT_URI, values, TRANSACTION_ID_SELECTION,
                new String[]{String.valueOf(transactionId)});

    }

    /**
     * Restarts the first paused row, if any. startDownload enqueues it again, stores the new
     * DownloadManager id and sets download status 1. With no paused row, nothing is enqueued until
     * the next completion.
     */
    private void resumePausedDownload(Context context, long transactionId) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // download status 2 = paused
            cursor = resolver.query(DownloadContract.Downloads.CONTENT_URI, null, DOWNLOAD_TRANSACTION_STATUS_SELECTION,
                    new String[]{String.valueOf(transactionId), String.valueOf(2)},
                    null);
            if (cursor == null) {
                return;
            }

            if (cursor.moveToNext()) {
                DownloadRecord paused = DownloadRecord.fromCursor(cursor);
                startDownload(context, paused);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns DownloadManager's COLUMN_STATUS for the id, or -1 when the query fails or finds no
     * entry.
     */
    private int getDownloadStatus(DownloadManager downloadManager, long downloadId) {
        DownloadManager.Query filterById = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(filterById);
            if (cursor == null || !cursor.moveToNext()) {
                return DOWNLOAD_STATUS_INVALID;
            }
            int statusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            return cursor.getInt(statusColumnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Every dispatch method is called from tasks on the worker thread, so listener callbacks run
     * there and not on the UI thread.
     */
    private void dispatchTransactionPrepare() {
        for (AlbumDownloadListener listener : mListeners) {
            listener.onTransactionPrepare();
        }
    }

    private void dispatchTransactionStart(long transactionId, int totalCount) {
        for (AlbumDownloadListener listener : mListeners) {
            listener.onTransactionStart(transactionId, totalCount);
        }
        // Unlike the other events, this is tracked without the init and destroy pair used in
        // sendDownloadStateEvent.
        AlbumGaHelper.trackEvent((Event.DOWNLOADER_STARTED));
    }

    private void dispatchTransactionProgress(long transactionId, int completedCount, int totalCount) {
        for (AlbumDownloadListener listener : mListeners) {
            listener.onTransactionProgress(transactionId, completedCount, totalCount);
        }
    }

    private void dispatchTransactionPaused(long transactionId, int completedCount, int totalCount) {
        for (AlbumDownloadListener listener : mListeners) {
            listener.onTransactionPaused(transactionId, completedCount, totalCount);
        }
    }

    /**
     * completedCount is the total row count of the transaction, passed into the listener's
     * totalCount parameter.
     */
    private void dispatchTransactionComplete(Context context, long transactionId,
            int completedCount, String destinationPath) {
        for (AlbumDownloadListener listener : mListeners) {
            listener.onTransactionComplete(transactionId, completedCount, destinationPath);
        }
        sendDownloadStateEvent(context, Event.DOWNLOADER_COMPLETED, null);
    }

    private void dispatchTransactionCancel(Context context, long transactionId) {
        for (AlbumDownloadListener listener : mListeners) {
            listener.onTransactionCancel(transactionId);
        }
        sendDownloadStateEvent(context, Event.DOWNLOADER_CANCELED, null);
    }

    private void dispatchTransactionError(Context context, long transactionId, ErrorReason errorReason) {
        for (AlbumDownloadListener listener : mListeners) {
            listener.onTransactionError(transactionId, errorReason);
        }
        // The error reason's enum name is sent as the event value.
        sendDownloadStateEvent(context, Event.DOWNLOADER_FAILED, errorReason.name());
    }

    /**
     * Returns the transaction with the given `_id`, or null when the query fails or finds nothing.
     */
    private TransactionRecord getTransactionRecord(ContentResolver resolver, long transactionId) {
        Cursor cursor = null;
        TransactionRecord transactionRecord = null;
        try {
            cursor = resolver.query(DownloadContract.Transactions.CONTENT_URI, null, TRANSACTION_ID_SELECTION,
                    new String[]{String.valueOf(transactionId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                transactionRecord = TransactionRecord.fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return transactionRecord;
    }

    /**
     * Reads status and reason from DownloadManager for one id. When there is no cursor or no row,
     * it returns the default result with both fields at -1.
     */
    private DownloadResult getDownloadResult(DownloadManager manager, long downloadId) {
        Query filter = new Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = manager.query(filter);
            if (cursor != null && cursor.moveToNext()) {
                int statusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int reasonColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);

                int status = cursor.getInt(statusColumnIndex);
                int reason = cursor.getInt(reasonColumnIndex);
                return new DownloadResult(status, reason);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new DownloadResult();
    }

    /**
     * Started when a transaction begins and stopped on completion, cancel, abort and the early
     * exits of a start. The paths that start and stop it run on the worker thread.
     */
    private void startDownloaderThrottle(Context context) {
        Intent intent = new Intent(context, AlbumDownloaderThrottleService.class);
        context.startService(intent);
    }

    private void stopDownloaderThrottle(Context context) {
        Intent intent = new Intent(context, AlbumDownloaderThrottleService.class);
        context.stopService(intent);
    }

    /**
     * Initializes the tracker, sends one event and releases it again, so each call stands alone.
     */
    private void sendDownloadStateEvent(Context context, Event event, String valueStr) {
        AlbumGaHelper.init(context);
        AlbumGaHelper.trackEvent(event, valueStr);
        AlbumGaHelper.destroy();
    }

    /**
     * Callbacks for transaction state changes, all invoked on the worker thread. Completed and
     * total counts come from the downloads table, as computed in finalizeTransactionIfNeeded and
     * pause.
     */
    public interface AlbumDownloadListener {
        void onTransactionPrepare();
        void onTransactionStart(long transactionId, int totalCount);
        void onTransactionProgress(long transactionId, int completedCount, int totalCount);
        void onTransactionPaused(long transactionId, int completedCount, int totalCount);
        void onTransactionComplete(long transactionId, int totalCount, String destinationPath);
        void onTransactionCancel(long transactionId);
        void onTransactionError(long transactionId, ErrorReason errorReason);
    }

    /**
     * Pairs DownloadManager's COLUMN_STATUS and COLUMN_REASON for one entry. For failed downloads
     * the reason may hold an HTTP status code, which onDownloadFailed checks.
     */
    private static final class DownloadResult {
        private int mStatus;
        private int mReason;

        public DownloadResult() {
            // The default marks an entry that could not be found, with status and reason both -1.
            this(DOWNLOAD_STATUS_INVALID, DOWNLOAD_REASON_INVALID);
        }

        public DownloadResult(int status, int reason) {
            mStatus = status;
            mReason = reason;
        }

        public int getStatus() {
            return mStatus;
        }

        public int getReason() {
            return mReason;
        }

        /**
         * Success is STATUS_SUCCESSFUL alone. Pending, running, paused and failed states, and the
         * -1 default, all count as failure.
         */
        public boolean isSuccess() {
            return (mStatus == DownloadManager.STATUS_SUCCESSFUL);
        }
    }
}
