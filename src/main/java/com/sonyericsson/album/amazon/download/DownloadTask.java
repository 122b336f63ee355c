/*
 * Downloads one cloud drive node per run. run first checks the stored download status, then calls
 * downloadFile up to three times while the failure is a timeout, sleeping longer before each new
 * attempt. downloadFile resolves the file name and destination directory and streams the node into
 * a temporary directory named after the node id. Its finally block then either moves the file to
 * the destination or deletes it, and removes the temporary directory. On success,
 * registerMediaStore sets the file's modification time, scans the file synchronously and copies
 * hidden, rating and date-taken values from the cloud media row into the new media store row. The
 * listener gets onStarted followed by exactly one of onCompleted or onFailed, or only onFailed
 * when the status check rejects the task.
 */
package com.sonyericsson.album.amazon.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.amazon.clouddrive.AmazonCloudDrive;
import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.exceptions.ResourceNotFound;
import com.amazon.clouddrive.handlers.ProgressListener;
import com.amazon.clouddrive.model.DownloadFileRequest;
import com.amazon.clouddrive.model.GetNodeRequest;
import com.amazon.clouddrive.model.GetNodeResponse;
import com.sonyericsson.album.amazon.client.AmazonCloudDriveClientHolder;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.download.DownloadResultHolder.DownloadResult;
import com.sonyericsson.album.amazon.download.ErrorMetadata.ErrorReason;
import com.sonyericsson.album.amazon.download.provider.AmazonDownloadContract;
import com.sonyericsson.album.amazon.util.CloudContentUtil;
import com.sonyericsson.album.amazon.util.SomcMediaStoreUtils;
import com.sonyericsson.album.common.util.MediaScannerUtil;
import com.sonyericsson.album.media.AlbumMediaStore;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;

/**
 * Download task class.
 * Downloads a file from Amazon Cloud Drive into a temporary folder, moves it to its
 * destination and registers it in the media store.
 *
 */
public class DownloadTask implements Runnable {
    /**
     * Caps the number of download attempts in run; later attempts are made only after a TIMEOUT
     * result.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Backoff step in milliseconds; the wait grows linearly with the attempt count (1000, 2000,
     * 3000).
     */
    private static final int RETRY_BACKOFF_TIME = 1000;

    private final Context mContext;
    private final long mTransactionId;
    private final String mNodeId;
    private final DownloadTaskListener mListener;
    /**
     * Forwards transfer progress to the task listener, tagged with this task's transaction and
     * node id.
     */
    private ProgressListener mProgressListener = new ProgressListener() {
        @Override
        public void onProgress(long bytesTransferred, long totalBytes) {
            mListener.onProgress(mTransactionId, mNodeId, bytesTransferred, totalBytes);
        }
    };

    /**
     * Listener about download task state.
     */
    interface DownloadTaskListener {
        /**
         * Callback on starting download task.
         * @param transactionId The transaction Id
         * @param nodeId The Node Id.
         */
        void onStarted(long transactionId, String nodeId);

        /**
         * Callback on progress download result.
         * @param transactionId The transaction Id
         * @param nodeId The Node Id.
         * @param bytesTransferred The bytes transferred.
         * @param totalBytes The total size of download file size.
         */
        void onProgress(long transactionId, String nodeId, long bytesTransferred, long totalBytes);

        /**
         * Callback of downloading file.
         * @param transactionId The transaction Id
         * @param nodeId The Node Id.
         */
        void onCompleted(long transactionId, String nodeId);

        /**
         * Error callback of downloading file.
         * @param transactionId The transaction Id
         * @param nodeId The Node Id.
         * @param reason The error Reason.
         */
        void onFailed(long transactionId, String nodeId, ErrorReason reason);
    }

    /**
     * Constructor
     * @param context The context
     * @param listener The listener that will be called.
     * @param transactionId The Id of the transaction this task is related to.
     * @param nodeId The Id of the file to download from Amazon Cloud Drive.
     */
    DownloadTask(@NonNull Context context, @NonNull DownloadTaskListener listener,
            long transactionId, @NonNull String nodeId) {
        mContext = context;
        mListener = listener;
        mTransactionId = transactionId;
        mNodeId = nodeId;
    }

    /**
     * Swallows close failures so that closing in a finally block never replaces the download
     * result already chosen.
     */
    private void close(@NonNull Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing we can do
        }
    }

    private OutputStream createOutputStream(File file) throws IOException {
        return new FileOutputStream(file);
    }

    /**
     * new File(name).getName() keeps only the last path segment, so any name with a separator
     * fails the equality check, e.g. "a/b.jpg" gives "b.jpg". Rejecting these names, together with
     * "." and "..", keeps the file inside the temporary and destination directories.
     */
    private static boolean isSinglePathComponent(String name) {
        return !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.equals(new File(name).getName());
    }

    @SuppressWarnings("MissingPermission")
    private DownloadResultHolder downloadFile(Context context) {
        File tmpDirectory = null;
        File tmpFile = null;
        String tmpFileName = null;
        File parentDirectory = null;
        OutputStream outputStream = null;
        boolean downloaded = false;
        LinkedHashMap<String, String> treeStructure = new LinkedHashMap<>();
        // Kept as the result when the download finishes but the temporary file is missing or the
        // rename fails. Exceptions not caught below propagate out of the method.
        DownloadResultHolder downloadResult = new DownloadResultHolder(
                DownloadResult.FAIL, null, ErrorReason.GENERIC);

        try {
            tmpFileName = CloudContentUtil.getFileName(context, mNodeId);
            if (tmpFileName == null || !isSinglePathComponent(tmpFileName)) {
                return new DownloadResultHolder(
                        DownloadResult.FAIL, null, ErrorReason.GENERIC);
            }
            // One subdirectory per node id, so tasks for different nodes never write to the same
            // temporary file.
            tmpDirectory = getTemporaryDirectory();
            tmpFile = new File(tmpDirectory, tmpFileName);

            // Clears a leftover file from an earlier attempt before writing.
            if (tmpFile.exists()) {
                if (!tmpFile.delete()) {
                    Logger.w("Could not delete temporary file :" + tmpFile);
                }
            }

            // Passed to getParentDirectory with the node to work out the destination directory.
            String itemPath = "Album backup";

            AmazonCloudDrive driveClient = AmazonCloudDriveClientHolder.get(context);
            GetNodeResponse node = driveClient.getNode(new GetNodeRequest(mNodeId));
            if (node != null && !"AVAILABLE".equals(node.getStatus())) {
                throw new ResourceNotFound();
            }
            parentDirectory = CloudContentUtil.getParentDirectory(driveClient, node, itemPath, treeStructure);
            // The stream is opened only after the destination is resolved, so a failure before
            // this point leaves no temporary file behind.
            outputStream = createOutputStream(tmpFile);
            DownloadFileRequest fileRequest = new DownloadFileRequest(mNodeId, outputStream);
            driveClient.downloadFile(fileRequest, mProgressListener);
            // Set only when downloadFile returns normally; the finally block uses it to choose
            // between moving and deleting the temporary file.
            downloaded = true;

        } catch (InterruptedException e) {
            // An interrupted transfer becomes CANCEL. run then reports it through onFailed.
            downloadResult = new DownloadResultHolder(DownloadResult.CANCEL,
                    null, ErrorReason.GENERIC);
        } catch (SecurityException e) {
            downloadResult = new DownloadResultHolder(DownloadResult.FAIL,
                    null, ErrorReason.PERMISSION_DENIED);
        } catch (IOException e) {
            downloadResult = new DownloadResultHolder(DownloadResult.FAIL,
                    null, ErrorReason.INTERNAL_ERROR);
        } catch (CloudDriveException e) {
            downloadResult = DownloadResultHolder.toDownloadResult(e);
        } finally {
            // Closed before the rename so all written bytes are flushed to the temporary file
            // first.
            if (outputStream != null) {
                close(outputStream);
            }

            if (downloaded) {
                // Move the downloaded file out of the temporary directory
                if (tmpFile != null && tmpFile.exists()) {
                    // getStoreFilePath also creates the destination directory if it does not exist
                    // yet.
                    File storeFilePath = getStoreFilePath(parentDirectory, tmpFileName);
                    // Any existing file at the destination is removed so the rename can take its
                    // place.
                    if (storeFilePath.exists()) {
                        if (!storeFilePath.delete()) {
                            Logger.w("Could not clean temp file destination :" + storeFilePath);
                        }
                    }
                    // Success is reported only when the rename succeeds, and the result carries
                    // the final path used for media scanning.
                    if (tmpFile.renameTo(storeFilePath)) {
                        downloadResult = new DownloadResultHolder(DownloadResult.SUCCESS,
                                storeFilePath.getPath(), ErrorReason.NONE);
                    }
                }
            } else if (tmpFile != null && tmpFile.exists()) {
                if (!tmpFile.delete()) {
                    Logger.w("Could not delete temporary file :" + tmpFile);
                }
            }

            // File.delete removes only an empty directory, so this succeeds only after the
            // temporary file has been moved or deleted.
            if (tmpDirectory != null && tmpDirectory.exists()) {
                if (!tmpDirectory.delete()) {
                    Logger.w("Could not delete temporary directory :" + tmpDirectory);
                }
            }
            treeStructure.clear();
        }
        return downloadResult;
    }

    /**
     * Returns the stored download_status for this transaction and node, or -1 when the cursor is
     * null, no row matches or more than one row matches.
     */
    private int getStatus() {
        String selection = "transaction_id=? AND node_id=?";
        String[] selectionArgs = new String[]{
                String.valueOf(mTransactionId),
                mNodeId
        };
        String[] projection = new String[]{
                "download_status"
        };
        Cursor cursor = mContext.getContentResolver().query(
                AmazonDownloadContract.Downloads.getContentUri(mContext),
                projection, selection, selectionArgs, null, null);
        int status = -1;
        if (cursor != null) {
            // The count check means duplicate rows also yield -1, which run accepts as a startable
            // status.
            if (cursor.moveToFirst()
                    && cursor.getCount() == 1) {
                status = cursor.getInt(0);
            }
            cursor.close();
        }
        return status;
    }

    private File getStoreFilePath(File parentDirectory, String fileName) {
        File saveFile = parentDirectory;
        if(!saveFile.exists()) {
            if(!saveFile.mkdirs()) {
                Logger.w("Could not create download file directories :" + saveFile);
            }
        }
        return new File(saveFile, fileName);
    }

    private File getTemporaryDirectory() {
        File tempDirectory = DownloadStorageHelper.getTemporaryDirectory(mContext);
        File file = new File(tempDirectory, mNodeId);
        if (!file.exists()) {
            if(!file.mkdirs()) {
                Logger.w("Could not create temporary file directories :" + file);
            }
        }
        return file;
    }

    /**
     * Copies media_hidden, media_rating and media_somc_date_taken from the cloud media row for
     * mNodeId into the media store row with the given _ID. A null rating or date is written as
     * null. Nothing is updated when no cloud row exists.
     */
    private void registerContentDetail(Context context, long id) throws SecurityException {
        ContentResolver cr = context.getContentResolver();
        String selection;
        String[] args;
        Cursor c;

        selection = "cloud_media_id=?";
        args = new String[] {
                String.valueOf(mNodeId)
        };
        c = cr.query(AlbumMediaStore.CloudMedias.getContentUri(mContext), null, selection, args, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex("media_hidden");
                    int mediaHidden = c.getInt(columnIndex);

                    columnIndex = c.getColumnIndex("media_rating");
                    Integer mediaRating = c.isNull(columnIndex) ? null :
                            c.getInt(columnIndex);

                    columnIndex = c.getColumnIndex("media_somc_date_taken");
                    Long somcDateTaken = c.isNull(columnIndex) ? null :
                            c.getLong(columnIndex);

                    selection = BaseColumns._ID + "=?";
                    args = new String[] {
                            String.valueOf(id)
                    };
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("isprivate", mediaHidden);
                    Uri uri = SomcMediaStoreUtils.getContentUri(mContext);
                    // The rating and date-taken columns are written only when the SOMC media store
                    // reports them as available.
                    if (uri != null) {
                        if (SomcMediaStoreUtils.isUserRatingAvailable(mContext)) {
                            contentValues.put("userrating", mediaRating);
                        }
                        if (SomcMediaStoreUtils.isSomcDateTakenAvailable(mContext)) {
                            contentValues.put("somcdatetaken", somcDateTaken);
                        }
                    } else {
                        // Without the SOMC media store only the private flag is updated
                        uri = MediaStore.Files.getContentUri("external");
                    }
                    // Matches on _ID, so only the row just created by the scan is changed.
                    cr.update(uri, contentValues, selection, args);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Sets the downloaded file's timestamp from the cloud row's media_date_modified, treated as
     * seconds and multiplied by 1000 because setLastModified takes milliseconds, e.g. 1500000000
     * becomes 1500000000000.
     */
    private void registerFileLastModified(Context context, String path) throws SecurityException {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(AlbumMediaStore.CloudMedias.getContentUri(mContext, mNodeId), null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    final String columnDateModified = "media_date_modified";
                    long modified = c.getLong(c.getColumnIndex(columnDateModified));
                    if (!new File(path).setLastModified(modified * 1000)) {
                        Logger.e("Failure to set the last modified timestamp");
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * The timestamp is set before scanning so that the scan records the cloud modification time. A
     * null scan uri returns false, which run reports as GENERIC.
     */
    private boolean registerMediaStore(Context context, String filePath) throws SecurityException {
        registerFileLastModified(context, filePath);

        Uri uri = MediaScannerUtil.scanFileSync(context, filePath);
        if (uri == null) {
            Logger.e("Failure to add media database");
            return false;
        }

        // parseId takes the trailing numeric id from the scanned uri, which is then used as the
        // media store _ID.
        registerContentDetail(context, ContentUris.parseId(uri));
        return true;
    }

    @Override
    public void run() {

        // Only -1 (no single matching row) or stored values 0 and 2 let the task start. Any other
        // value fails with ILLEGAL_STATUS without calling onStarted.
        int status = getStatus();
        if (status == -1 || status == 0 || status == 2) {
            mListener.onStarted(mTransactionId, mNodeId);
        } else {
            mListener.onFailed(mTransactionId, mNodeId, ErrorReason.ILLEGAL_STATUS);
            return;
        }

        DownloadResultHolder result = null;
        int count = 0;
        // The loop always runs at least once, so result is non-null afterwards. With three
        // timeouts the waits are 1000, 2000 and 3000 ms, and the loop ends with count 3 still
        // holding the TIMEOUT result.
        while (count < MAX_RETRY_COUNT) {
            result = downloadFile(mContext);
            if (result.getDownloadError() == ErrorReason.TIMEOUT) {
                long waitTime = ++count * RETRY_BACKOFF_TIME;
                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                    // An interrupt during the backoff ends retrying and is reported as a cancel.
                    result = new DownloadResultHolder(DownloadResult.CANCEL,
                            null, ErrorReason.GENERIC);
                    break;
                }
            } else {
                break;
            }
        }

        // CANCEL falls into the default case and is reported through onFailed with its stored
        // reason.
        switch (result.getResult()) {
            case SUCCESS:
                boolean registered;
                try {
                    // A SecurityException during media store registration is reported as
                    // PERMISSION_DENIED. The downloaded file stays at its destination.
                    registered = registerMediaStore(mContext, result.getFilePath());
                } catch (SecurityException e) {
                    mListener.onFailed(mTransactionId, mNodeId, ErrorReason.PERMISSION_DENIED);
                    return;
                }
                if (!registered) {
                    mListener.onFailed(mTransactionId, mNodeId, ErrorReason.GENERIC);
                    return;
                }
                mListener.onCompleted(mTransactionId, mNodeId);
                break;
            case FAIL:
                mListener.onFailed(mTransactionId, mNodeId, result.getDownloadError());
                break;
            default:
                mListener.onFailed(mTransactionId, mNodeId, result.getDownloadError());
                break;
        }
    }
}
