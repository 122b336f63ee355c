/*
 * Uploads queued local media files to Amazon Cloud Drive one at a time, driven by a queue table
 * read and written through the app's own content provider. uploadQueue first clears or resets rows
 * left over from earlier runs, then repeatedly takes one pending row, checks its size against the
 * remaining quota, and hands it to uploadMedia. uploadMedia either skips, blacklists or defers the
 * item, or calls uploadFile. Before sending, uploadFile mirrors the local folder path as cloud
 * folders through createParentNodes and picks a non-clashing name. Every outcome is written back
 * as an integer status on the queue row, and those statuses drive both loop termination and the
 * progress counts reported to the listener.
 */
package com.sonyericsson.album.amazon.sync;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.OperationCanceledException;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.exceptions.ConflictError;
import com.amazon.clouddrive.exceptions.RebuildRequestException;
import com.amazon.clouddrive.model.CreateNodeRequest;
import com.amazon.clouddrive.model.Node;
import com.amazon.clouddrive.model.Suppress;
import com.amazon.clouddrive.model.UpdateNodeRequest;
import com.amazon.clouddrive.model.UpdateNodeResponse;
import com.amazon.clouddrive.model.UploadFileRequest;
import com.amazon.clouddrive.model.UploadFileResponse;
import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.client.AmazonCloudDriveClientHolder;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.provider.AmazonDriveContract;
import com.sonyericsson.album.amazon.provider.UploadContract;
import com.sonyericsson.album.amazon.sync.AmazonUploadableSizeChecker.ContentsStatus;
import com.sonyericsson.album.amazon.util.AmazonFileNameUtil;
import com.sonyericsson.album.common.util.ExternalStorageUtil;
import com.sonyericsson.album.media.AlbumMediaProvider;
import com.sonyericsson.album.media.AlbumMediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LocalMediaUploader uploads local media to Amazon Cloud Drive.
 */
class LocalMediaUploader {

    /**
     * Shared by renameNodeIfConflict and createParentNodes to find child nodes whose status
     * matches the first argument and whose name matches the second.
     */
    private static final String SELECTION = "status=? AND name LIKE ? ";

    /**
     * Upper bound on attempts after RebuildRequestException: the counter is pre-incremented and
     * compared with this value, so the third failure throws instead of sleeping.
     */
    private static final int RETRY_COUNT = 3;
    /**
     * Base delay in milliseconds, multiplied by the attempt number, so waits grow as 1000 ms and
     * then 2000 ms before the final attempt.
     */
    private static final int RETRY_BACKOFF_TIME = 1000;

    private final Context mContext;
    /**
     * Used as the key under which the per-upload metadata map is stored in the request properties.
     */
    private final String mClientName;
    private final AmazonDriveContentRetriever mRetriever;
    private final AmazonQuotaManager mAmazonQuotaManager;

    /**
     * Reads the client name resource once and creates its own quota manager; the retriever is
     * shared with the caller and records local and cloud nodes as uploads progress.
     */
    LocalMediaUploader(Context context, AmazonDriveContentRetriever retriever) {
        mContext = context;
        mRetriever = retriever;
        mClientName = mContext.getString(R.string.lib_amazon_client_name);
        mAmazonQuotaManager = new AmazonQuotaManager(mContext);
    }

    /**
     * Uploads local media to Amazon Cloud Drive.
     *
     * @param listener Listener that will be invoked to notify the progress.
     * @param client ContentProviderClient to access the local data.
     * @param cancellationSignal Cancellation signal that gets notified when sync is canceled.
     * @throws SyncException Thrown when there's an error on sync logic, contents network, etc.
     * @throws OperationCanceledException Thrown when this operation is canceled.
     */
    void uploadQueue(ProgressListener listener, ContentProviderClient client,
            CancellationSignal cancellationSignal) throws SyncException, OperationCanceledException {

        // The cast needs a client bound to a provider in this process, since
        // getLocalContentProvider gives no object for a remote provider.
        AlbumMediaProvider provider = (AlbumMediaProvider) client.getLocalContentProvider();

        // Rows that ended with -4 in an earlier run are removed outright, the status uploadMedia
        // and uploadFile return when the local row or file is missing.
        provider.delete(UploadContract.UploadQueue.getContentUri(mContext),
                "status=?",
                new String[] { String.valueOf(-4) });

        // Every row with a status at or below -1 (earlier failures, too-large or full-storage
        // items) goes back to 0, so each run retries them against the current quota.
        ContentValues outValues = new ContentValues();
        outValues.put("status", 0);
        provider.update(UploadContract.UploadQueue.getContentUri(mContext), outValues,
                "status<=?",
                new String[] { String.valueOf(-1) });

        // A fresh quota row is inserted for this run; its URI is later used both to read the
        // available size and to accumulate uploaded bytes.
        Uri availableSizeUri = mAmazonQuotaManager.insertAvailableSize(provider);
        long availableSize;
        SyncError latestError = null;

        // Ends only when no row with status 0 remains. Each pass moves the selected row to a
        // non-zero status (the result codes 1, 2, -2, -3, -4, or -3 and -1 in the handlers), so
        // the pending set shrinks by at least one row per pass.
        while (true) {

            cancellationSignal.throwIfCanceled();

            // Re-read on every pass so the size check uses the quota after the previous upload.
            availableSize = mAmazonQuotaManager.getAvailableSize(provider, availableSizeUri);

            long queueId = -1L;
            try {
                Cursor c = getUpdateQueue(provider);

                try {
                    if (c != null && c.moveToFirst()) {
                        queueId = getLong(c, "id");
                        long size = getLong(c, "size");
                        int updateType = getInt(c, "auto");
                        // The snapshot is taken before the current item is processed, so the
                        // reported counts exclude it; uploadFile adds its live byte count on top.
                        ProgressInfoHolder progressInfo = getProgressInfo(provider);
                        listener.onProgress(progressInfo.mProceededSize,
                                progressInfo.mProceededFileNum, progressInfo.mTotalFileSize,
                                progressInfo.mTotalFileNum, progressInfo.mUploadedFileNum,
                                progressInfo.mFailedFileNum);
                        ContentsStatus contentsStatus =
                                AmazonUploadableSizeChecker.checkContentsSize(size, availableSize);
                        // An auto value of 1 marks an automatic upload, which checks existing
                        // media status and keeps server deduplication on.
                        boolean autoUpdateFlag = updateType == 1;
                        int uploadSyncResult;
                        uploadSyncResult = uploadMedia(listener, provider, queueId,
                                cancellationSignal, contentsStatus, progressInfo, autoUpdateFlag);
                        updateQueueStatus(provider, queueId, uploadSyncResult);
                        // Runs after the status update and only adds the size when the result is
                        // 1.
                        updateUploadedSize(provider, availableSizeUri, size, uploadSyncResult);
                        // When this item could not fit, every other pending row at least as large
                        // as the available size is marked -3 too, so those rows are skipped for
                        // the rest of the run instead of being tried one by one.
                        if (ContentsStatus.LARGER_THAN_AVAILABLE_SIZE.equals(contentsStatus)) {
                            updateQueueStatusTooLargeContents(provider, availableSize, -3);
                            latestError = SyncError.STORAGE_FULL;
                        }
                    } else {
                        break;
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            } catch (SyncException ex) {
                SyncError error = ex.getError();
                // When the server reports full storage, the quota is reloaded into a new row,
                // the current item and oversized pending items are marked -3, and the loop
                // continues. Any other error aborts the whole run.
                if (error == SyncError.STORAGE_FULL) {
                    latestError = error;
                    updateQueueStatus(provider, queueId, -3);
                    availableSizeUri = mAmazonQuotaManager.insertAvailableSize(provider);
                    availableSize = mAmazonQuotaManager.getAvailableSize(provider, availableSizeUri);
                    updateQueueStatusTooLargeContents(provider, availableSize, -3);
                } else {
                    throw new SyncException(error);
                }
            } catch (InternalException ex) {
                // A per-item failure: the row is marked -1 and the loop moves on, and the run
                // still ends with an UNKNOWN error once the queue is drained.
                latestError = SyncError.UNKNOWN;
                updateQueueStatus(provider, queueId, -1);
            }
        }
        // Errors that did not abort the loop are reported only after all pending rows are handled;
        // the last one recorded wins.
        if (latestError != null) {
            throw new SyncException(latestError);
        }
    }

    /**
     * Returns the status code to store for the queue row: 2 when an auto upload already has a
     * media status row, -2 when the file exceeds the size limit, -3 when it exceeds the remaining
     * quota, -4 when no local media row exists, otherwise the result of uploadFile.
     */
    private int uploadMedia(ProgressListener listener, AlbumMediaProvider provider, long localId,
            CancellationSignal cancellationSignal, ContentsStatus contentsStatus,
            ProgressInfoHolder progressInfo, boolean isAutoUpdate)
            throws InternalException, SyncException, OperationCanceledException {

        try {
            // The retriever records the local media first, passing whether the item is within both
            // limits. Its SyncException is turned into InternalException so a failure here marks
            // just this row -1 instead of ending the whole run.
            mRetriever.addLocalMedia(localId, cancellationSignal,
                    ContentsStatus.UPLOADABLE.equals(contentsStatus));
        } catch (SyncException ex) {
            Logger.d("Error reading from upload file: " + ex.getMessage());
            throw new InternalException();
        }

        // For automatic uploads an existing media status row for this local id means nothing needs
        // to be sent, so the item is recorded as 2 without touching the network.
        if (isAutoUpdate) {
            Cursor c = getMediaStatus(provider, localId);
            try {
                if (c.getCount() > 0) {
                    return 2;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        Cursor c = getLocalMedia(provider, localId);
        try {
            if (c.moveToFirst()) {
                // Items over the hard size limit are added to the blacklist table, keyed by both
                // the local id and the local media row id, before returning -2.
                if (ContentsStatus.LARGER_THAN_LIMIT_SIZE.equals(contentsStatus)) {
                    addBlackList(provider, localId, c);
                    return -2;
                }
                // Items over the remaining quota return -3 without a blacklist entry; uploadQueue
                // then marks similar rows and records STORAGE_FULL.
                if (ContentsStatus.LARGER_THAN_AVAILABLE_SIZE.equals(contentsStatus)) {
                    return -3;
                }
                return uploadFile(listener, c, provider, cancellationSignal,
                        progressInfo.mProceededSize, progressInfo.mProceededFileNum,
                        progressInfo.mTotalFileSize, progressInfo.mTotalFileNum,
                        progressInfo.mUploadedFileNum, progressInfo.mFailedFileNum, isAutoUpdate);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Reached when the local media query has no row; the -4 status makes the next run delete
        // this queue entry.
        return -4;
    }

    /**
     * Returns 1 on success or when the server reports a conflict, -4 when the file cannot be
     * opened, and otherwise throws. Retries happen only for RebuildRequestException; every pass
     * re-opens the stream and rebuilds the request, including the parent folder lookup.
     */
    private int uploadFile(ProgressListener listener, Cursor cursor,
            AlbumMediaProvider provider, CancellationSignal cancellationSignal,
            long proceededSize, int proceededFileNum, long totalFileSize, int totalFileNum,
            int uploadedFileNum, int failedFileNum, boolean isAutoUpdate)
            throws SyncException, InternalException, OperationCanceledException {

        long localId = getLong(cursor, "local_id");
        String localPath = getString(cursor, "local_data");
        String fileName = getString(cursor, "media_name");
        // The content is opened through the media store URI for the local id, while the declared
        // length comes from the file path in the same row.
        Uri uri = MediaStore.Files.getContentUri("external", localId);

        int retryCount = 0;
        while (true) {
            cancellationSignal.throwIfCanceled();
            try (InputStream stream = mContext.getContentResolver().openInputStream(uri)) {
                UploadFileRequest request = new UploadFileRequest(fileName, stream,
                        new File(localPath).length());
                // Manual uploads ask the server not to deduplicate, so the file is stored even if
                // identical content exists; automatic uploads leave deduplication on.
                if (!isAutoUpdate) {
                    request.setSuppress(Suppress.Deduplication);
                }
                String parent = createParentNodes(cursor, provider, cancellationSignal);
                List<String> parents = new ArrayList<>();
                // If no root node is stored, createParentNodes returns null and the upload is sent
                // with an empty parent list.
                if (parent != null) {
                    parents.add(parent);
                }
                request.setParents(parents);
                // The cloud name is chosen after the parent is known, because the clash check
                // looks only at children of that parent.
                request.setName(renameNodeIfConflict(provider, fileName, parent));
                request.setProperties(new HashMap<>());
                // Media attributes from the local row are copied as string properties under the
                // client name key, so they travel with the uploaded node.
                Map<String, String> prop = new HashMap<>();
                request.getProperties().put(mClientName, prop);
                prop.put("content_modified_date",
                        getString(cursor, "media_date_modified"));
                prop.put("content_hidden",
                        getString(cursor, "media_hidden"));
                prop.put("content_rating",
                        getString(cursor, "media_rating"));
                prop.put("content_somc_type",
                        getString(cursor, "media_somc_type"));
                prop.put("content_somc_date_taken",
                        getString(cursor, "media_somc_date_taken"));
                prop.put("content_is_hdr",
                        getString(cursor, "media_is_hdr"));

                UploadFileResponse response = AmazonCloudDriveClientHolder.get(mContext)
                        .uploadFile(request, new com.amazon.clouddrive.handlers.ProgressListener() {
                            @Override
                            public void onProgress(long uploadedSize, long totalSize) {
                                // Adds the bytes of the current file to the bytes already
                                // processed in the queue; for example, 30 bytes already done and 5
                                // bytes sent now report 35.
                                listener.onProgress(uploadedSize + proceededSize, proceededFileNum,
                                        totalFileSize, totalFileNum, uploadedFileNum,
                                        failedFileNum);
                            }
                        });
                // The uploaded node is recorded with the retriever only when the client returned a
                // response; a null response is still reported as success.
                if (response != null) {
                    mRetriever.addMediaStatus(localId, response, cancellationSignal);
                }
                return 1;
            } catch (FileNotFoundException ex) {
                Logger.d("Missing upload file: " + ex.getMessage());
                return -4;
            } catch (IOException ex) {
                Logger.d("Error reading from upload file: " + ex.getMessage());
                throw new InternalException();
            } catch (ConflictError ex) {
                Logger.d("Media has already been uploaded: " + ex.getMessage());
                // This is not an error, treat as success
                return 1;
            } catch (RebuildRequestException ex) {
                Logger.d("Could'nt upload file: " + ex.getMessage());
                // Trace: the first failure makes retryCount 1 and sleeps 1000 ms, the second makes
                // it 2 and sleeps 2000 ms, the third makes it 3 and throws the mapped sync error.
                if (++retryCount == RETRY_COUNT) {
                    throw new SyncException(
                            CloudDriveExceptionUtil.toSyncError(ex), ex);
                }
                try {
                    Thread.sleep(retryCount * RETRY_BACKOFF_TIME);
                } catch (InterruptedException interruptedException) {
                    throw new OperationCanceledException();
                }
            } catch (CloudDriveException ex) {
                Logger.d("Error uploading to network: " + ex.toString());
                // Other cloud errors go up as SyncException; uploadQueue keeps going only when the
                // mapped error is STORAGE_FULL.
                throw new SyncException(CloudDriveExceptionUtil.toSyncError(ex), ex);
            } catch (SecurityException ex) {
                Logger.d("Denied to read external storage: " + ex.toString());
                // A permission failure on reading the file becomes UNKNOWN, which uploadQueue
                // rethrows and so ends the run.
                throw new SyncException(SyncError.UNKNOWN);
            } catch (InterruptedException ex) {
                Logger.d("Operation canceled.");
                throw new OperationCanceledException();
            }
        }
    }

    /**
     * These helpers look up the column index by name on each call; the cursor must already be
     * positioned on a row.
     */
    private Long getLong(Cursor c, String fieldName) {
        int index = c.getColumnIndex(fieldName);
        return c.getLong(index);
    }

    private String getString(Cursor c, String fieldName) {
        int index = c.getColumnIndex(fieldName);
        return c.getString(index);
    }

    private int getInt(Cursor c, String fieldName) {
        int index = c.getColumnIndex(fieldName);
        return c.getInt(index);
    }

    /**
     * Appends a suffix built from the current time when an available child of the parent already
     * has the same name; otherwise the original name is kept.
     */
    private String renameNodeIfConflict(AlbumMediaProvider provider, String fileName, String parent) {
        String name = fileName;
        try (Cursor c = provider.query(
                AmazonDriveContract.Nodes.getChildrenUri(mContext, parent), null, SELECTION,
                new String[] { "AVAILABLE", fileName }, null)) {
            if ((c != null) && c.moveToFirst()) {
                name = renameNode(name, new Date());
            }
        }
        return name;
    }

    /**
     * Marks a failure limited to the current item; uploadQueue catches it, marks the row -1 and
     * continues.
     */
    private static class InternalException extends Exception {
    }

    /**
     * Immutable snapshot of queue counts taken once per item, passed to uploadMedia and uploadFile
     * for progress callbacks.
     */
    private static class ProgressInfoHolder {

        private final long mProceededSize;
        private final int mProceededFileNum;
        private final long mTotalFileSize;
        private final int mTotalFileNum;
        private final int mUploadedFileNum;
        private final int mFailedFileNum;

        ProgressInfoHolder(long proceededSize, int proceededFileNum, long totalFileSize,
                int totalFileNum, int uploadedFileNum, int failedFileNum) {
            mProceededSize = proceededSize;
            mProceededFileNum = proceededFileNum;
            mTotalFileSize = totalFileSize;
            mTotalFileNum = totalFileNum;
            mUploadedFileNum = uploadedFileNum;
            mFailedFileNum = failedFileNum;
        }
    }

    /**
     * The LIMIT clause is appended to the sort order so only one pending row comes back, with
     * higher auto values first; automatic uploads are therefore taken before manual ones.
     */
    private Cursor getUpdateQueue(AlbumMediaProvider provider) {
        Cursor c = provider.query(UploadContract.UploadQueue.getContentUri(mContext),
                null, "status=?",
                new String[] { String.valueOf(0) },
                "auto DESC  LIMIT 1");
        return c;
    }

    private Cursor getLocalMedia(AlbumMediaProvider provider, long localId) {
        Cursor c = provider.query(AlbumMediaStore.LocalMedias.getContentUri(mContext), null,
                "local_id=?",
                new String[] { String.valueOf(localId) }, null);
        return c;
    }

    /**
     * The id parameter is matched against the queue row id column, not a media id.
     */
    private void updateQueueStatus(AlbumMediaProvider provider, long localId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        provider.update(UploadContract.UploadQueue.getContentUri(mContext),
                values, "id=?",
                new String[] { String.valueOf(localId) });
    }

    /**
     * Example: with 100 bytes available, pending rows of 150 and 100 bytes are marked, while a
     * 99-byte row stays pending.
     */
    private void updateQueueStatusTooLargeContents(AlbumMediaProvider provider,
            long availableSize, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        provider.update(UploadContract.UploadQueue.getContentUri(mContext),
                values,
                "status=? AND size>=?",
                new String[] { String.valueOf(0),
                        String.valueOf(availableSize) });
    }

    private void addBlackList(AlbumMediaProvider provider, long localId, Cursor c) {
        ContentValues values = new ContentValues();
        values.put("local_id", localId);
        values.put("local_medias_id",
                getLong(c, "local_media_id"));
        provider.insert(UploadContract.UploadBlackList.getContentUri(mContext), values);
    }

    private Cursor getMediaStatus(AlbumMediaProvider provider, long localId) {
        Cursor c = provider.query(AlbumMediaStore.MediaStatus.getContentUri(mContext), null,
                "local_id=?",
                new String[] { String.valueOf(localId) }, null);
        return c;
    }

    private void updateUploadedSize(AlbumMediaProvider provider, Uri availableSizeUri, long size,
            int uploadedSyncResult) {
        // Only status 1 counts; skipped, deferred and failed items leave the quota row unchanged.
        if (1 == uploadedSyncResult) {
            long uploadedSize = mAmazonQuotaManager.getUploadedSize(provider, availableSizeUri)
                    + size;
            mAmazonQuotaManager.updateUploadedSize(provider, availableSizeUri, uploadedSize);
        }
    }

    /**
     * Derives the counts from queue statuses: processed means any status other than 0, uploaded
     * means 1, failed means -1 or lower. Example: four rows of 10, 20, 30 and 40 bytes, where the
     * first is 1 and the second is -1, give 30 bytes and 2 files processed, 100 bytes and 4 files
     * total, 1 uploaded and 1 failed. A row with status 2 counts as processed but as neither
     * uploaded nor failed.
     */
    private ProgressInfoHolder getProgressInfo(AlbumMediaProvider provider) {
        long proceededSize = 0;
        long totalFileSize = 0;
        int proceededFileNum = 0;
        int totalFileNum = 0;
        int uploadedFileNum = 0;
        int failedFileNum = 0;

        try (Cursor c = provider.query(UploadContract.UploadQueue.getContentUri(mContext),
                new String[] { " SUM (size)", " COUNT(*)" },
                "status<>?",
                new String[] { String.valueOf(0) }, null)) {
            if (c != null && c.moveToFirst()) {
                proceededSize = c.getLong(0);
                proceededFileNum = c.getInt(1);
            }
        }

        try (Cursor c = provider.query(UploadContract.UploadQueue.getContentUri(mContext),
                new String[] { " SUM (size)", " COUNT(*)" }, null,
                null, null)) {
            if (c != null && c.moveToFirst()) {
                totalFileSize = c.getLong(0);
                totalFileNum = c.getInt(1);
            }
        }

        try (Cursor c = provider.query(UploadContract.UploadQueue.getContentUri(mContext),
                new String[] { " SUM (size)", " COUNT(*)" },
                "status=?",
                new String[] { String.valueOf(1) }, null)) {
            // Only the count is used here and below; the size sums are queried but ignored.
            if (c != null && c.moveToFirst()) {
                uploadedFileNum = c.getInt(1);
            }
        }

        try (Cursor c = provider.query(UploadContract.UploadQueue.getContentUri(mContext),
                new String[] { " SUM (size)", " COUNT(*)" },
                "status<=?",
                new String[] { String.valueOf(-1) }, null)) {
            if (c != null && c.moveToFirst()) {
                failedFileNum = c.getInt(1);
            }
        }
        ProgressInfoHolder holder = new ProgressInfoHolder(proceededSize, proceededFileNum,
                totalFileSize, totalFileNum, uploadedFileNum, failedFileNum);
        return holder;
    }

    /**
     * Walks the mapped path one folder at a time from the stored root node, reusing an available
     * child folder with the same name or creating a new one, and returns the id of the deepest
     * folder. Returns null when no root row exists.
     */
    private String createParentNodes(Cursor c, AlbumMediaProvider provider,
            CancellationSignal cancellationSignal) throws SyncException {
        String localPath = getString(c, "local_data");

        String replacedPath = replaceParentPath(localPath);
        // Example: "/A/B/c.jpg" splits into "", "A", "B", "c.jpg"; the loop starting at index 1
        // and ending before the last element visits only "A" and "B", skipping the leading empty
        // part and the file name.
        String[] pathArray = replacedPath.split("/");
        String parentID = null;
        try (Cursor pc = provider.query(AmazonDriveContract.Nodes.getRootUri(mContext), null,
                null, null, null)) {
            if ((pc != null) && pc.moveToFirst()) {
                String rootId = getString(pc, "node_id");
                parentID = rootId;
                // Loop to the last second of path element
                for (int i = 1; i < pathArray.length - 1; i++) {
                    String path = pathArray[i];
                    String nodeId = null;
                    try (Cursor nc = provider.query(AmazonDriveContract.Nodes
                            .getChildrenUri(mContext, parentID), null, SELECTION,
                            new String[] { "AVAILABLE", path }, null)) {
                        if ((nc != null) && nc.moveToFirst()) {
                            nodeId = getString(nc, "node_id");
                            // A file blocking a folder name is renamed on the server with a suffix
                            // from its own creation date and recorded with the retriever; nodeId
                            // is then cleared so a folder with the wanted name is created below.
                            if ("FILE".equals(getString(nc, "kind"))) {
                                UpdateNodeRequest updateNodeRequest =
                                        new UpdateNodeRequest(nodeId);
                                long createdTime =
                                        getLong(nc, "created_date");
                                String changedName = renameNode(
                                        getString(nc, "name"),
                                        new Date(createdTime));
                                updateNodeRequest.setName(changedName);
                                try {
                                    UpdateNodeResponse response =
                                            AmazonCloudDriveClientHolder.get(mContext)
                                                    .updateNode(updateNodeRequest);
                                    mRetriever.addCloudMedia(response, cancellationSignal);
                                    nodeId = null;
                                } catch (CloudDriveException ex) {
                                    throw new SyncException(CloudDriveExceptionUtil.toSyncError(ex),
                                            ex);
                                } catch (InterruptedException ex) {
                                    throw new OperationCanceledException();
                                }
                            }
                        }
                    }
                    if (nodeId == null) {
                        CreateNodeRequest request = new CreateNodeRequest(path, "FOLDER");
                        request.setParents(Collections.singletonList(parentID));
                        try {
                            Node node = AmazonCloudDriveClientHolder.get(mContext)
                                    .createNode(request);
                            // The new folder becomes the parent for the next path element, so
                            // folders are created top-down and each creation needs the previous
                            // one to succeed.
                            parentID = node.getId();
                            mRetriever.addCloudMedia(node, cancellationSignal);
                        } catch (CloudDriveException ex) {
                            Logger.d("Error uploading to network: " + ex.toString());
                            throw new SyncException(
                                    CloudDriveExceptionUtil.toSyncError(ex), ex);
                        } catch (InterruptedException ex) {
                            Logger.d("Operation canceled.");
                            throw new OperationCanceledException();
                        }
                    } else {
                        parentID = nodeId;
                    }
                }
            }
        }
        return parentID;
    }

    /**
     * The suffix is built by AmazonFileNameUtil from the given date; callers pass the current time
     * for upload names and the node creation time for blocking files.
     */
    private String renameNode(String finalPath, Date date) {
        return AmazonFileNameUtil.appendSuffix(finalPath, date);
    }

    /**
     * Maps a local path to a cloud path under a pictures folder and the device model. The primary
     * storage prefix is replaced by an internal storage label. The removable card prefix is
     * replaced by the card's UUID, or an unknown card label when no UUID is found. Any other path
     * is placed under the unknown card label plus a DCIM label and appended whole.
     */
    private String replaceParentPath(String localPath) {
        String generalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String otherStoragePath = ExternalStorageUtil.getExtCardPath(mContext);
        String pathParam = "/" + mContext.getString(R.string.album_file_path_pictures_txt) + "/"
                + Build.MODEL;
        String replacedString;
        // Example: with a primary storage root of "/storage/emulated/0", the path
        // "/storage/emulated/0/DCIM/x.jpg" keeps "/DCIM/x.jpg" after the pictures, model and
        // internal storage parts.
        if (localPath.startsWith(generalStoragePath)) {
            Pattern path = Pattern.compile(generalStoragePath);
            Matcher matcher = path.matcher(localPath);
            replacedString = matcher.replaceFirst(pathParam + "/"
                    + mContext.getString(R.string.album_folder_internal_storage_txt));
        } else if (!TextUtils.isEmpty(otherStoragePath) && localPath.startsWith(otherStoragePath)) {
            Pattern path = Pattern.compile(otherStoragePath);
            Matcher matcher = path.matcher(localPath);
            String uuid = ExternalStorageUtil.getUuid(mContext, otherStoragePath);
            if (!TextUtils.isEmpty(uuid)) {
                replacedString = matcher.replaceFirst(pathParam + "/" + uuid + "/");
            } else {
                replacedString = matcher.replaceFirst(pathParam + "/"
                        + mContext.getString(R.string.album_file_path_unknown_sd_card_txt) + "/");
            }
        } else {
            replacedString = pathParam + "/"
                    + mContext.getString(R.string.album_file_path_unknown_sd_card_txt) + "/"
                    + mContext.getString(R.string.album_file_path_dcim_txt) + localPath;
        }
        return replacedString;
    }

    /**
     * A listener which is notified about the upload progress.
     */
    public interface ProgressListener {

        /**
         * Invoked every time the progress has changed.
         *
         * @param proceededSize Total proceeded size.
         * @param proceededFileNum The total proceeded file number.
         * @param totalFileSize Total file size in queue.
         * @param totalFileNum Total file number in queue.
         * @param uploadedFileNum The total uploaded file number.
         * @param failedFileNum The total failed file number.
         */
        void onProgress(long proceededSize, int proceededFileNum, long totalFileSize,
                int totalFileNum, int uploadedFileNum, int failedFileNum);
    }
}
