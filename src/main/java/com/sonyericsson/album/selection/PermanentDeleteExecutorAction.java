/*
 * Permanently deletes a batch of local album items, routing each one either to a MediaStore-based
 * deleter or to a document-provider-based deleter depending on where its file lives.
 * performForLocalUris looks up each Uri's AlbumItem in mInput, which prepare hands the uri list
 * to. It passes the item to the chosen deleter's addItem, which queues uris, paths, buckets and
 * directories and appends delete-tracking records to a shared list. Then it calls delete on both
 * deleters and ANDs their results. Progress goes to the listener through notifyPerformedBatchSize,
 * and a delete event is tracked only when every deleter succeeded.
 */
package com.sonyericsson.album.selection;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorException;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PdcQueryHelper;
import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.common.util.MediaScannerUtil;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.idd.IddCinemaHelper;
import com.sonyericsson.album.idd.IddDeleteContents;
import com.sonyericsson.album.idd.IddDeleteEvent;
import com.sonyericsson.album.idd.IddShowImageEvent;
import com.sonyericsson.album.idd.IddSlowMotionUtil;
import com.sonyericsson.album.idd.IddVideoPlaybackEvent;
import com.sonyericsson.album.idd.common.ContentType;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.tracker.ContentTypeResolver;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.StringSelectionSplitter;
import com.sonyericsson.album.util.UriSelectionSplitter;
import com.velnenor.album.cinema.util.CinemaContentFileHelper;
import com.velnenor.album.cinema.util.CinemaProjectDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PermanentDeleteExecutorAction extends DeleteItemExecutorAction {
    /**
     * Read by addBucketRemoveContentsList for the mime type and byte size of each row in a bucket;
     * the bucket id appears only in that query's selection, not in this projection.
     */
    private static final String[] BUCKET_ID_PROJECTION = {
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE };

    private final Context mContext;
    private final AlbumItemExecutorActionInput mInput;
    /**
     * Running progress total passed to the listener; it is only ever incremented, so it keeps
     * growing across calls on the same instance.
     */
    private int mDeletedCount = 0;
    /**
     * When true, a burst cover removes its whole bucket and parent directory; when false, only the
     * cover's own entry is deleted.
     */
    private final boolean mDeleteEntireBurstsMode;

    /**
     * Items are first queued with addItem; delete then performs all queued work and returns
     * whether the number of deletions matched what was queued.
     */
    private interface ItemDeleter {
        void addItem(Uri uri, AlbumItem item, List<IddDeleteContents> infoList);

        boolean delete();
    }

    /**
     * Queues content uris, MPO data paths, bucket ids and directories, then removes the rows in
     * bulk through bulkDelete against SomcMediaStoreHelper's content uri.
     */
    private class MediaProviderItemDeleter implements ItemDeleter {
        private final List<Uri> mItemsToDelete = new ArrayList<>();
        private final List<String> mBucketsToDelete = new ArrayList<>();
        private final List<String> mMpoFilesToDelete = new ArrayList<>();
        private final List<String> mDirectoriesToDelete = new ArrayList<>();
        private final Map<Uri, String[]> mCinemaItemsToDelete = new HashMap<>();
        /**
         * Number of items skipped because their storage is not writable; delete adds it to the
         * expected total.
         */
        private int mUndeletableContentCount;

        @Override
        public void addItem(Uri uri, AlbumItem item, List<IddDeleteContents> infoList) {
            File dir = new File(item.getFileUri()).getParentFile();
            // Items on storage that is not writable are counted and skipped, so they get no
            // tracking record.
            if (!FileUtils.isWritableStorage(mContext, dir)) {
                mUndeletableContentCount += 1;
                return;
            }
            ContentType contentType = ContentTypeResolver.resolveContentType(item);
            IddDeleteContents iddDeleteContents = createIddDeleteContents(item, contentType);
            switch (item.getSomcMediaType()) {
                case TIMESHIFT_COVER:
                    mBucketsToDelete.add(item.getBucketId());
                    addBucketRemoveContentsList(mResolver, item.getBucketId(), infoList,
                            contentType);
                    break;
                case BURST_COVER:
                    if (mDeleteEntireBurstsMode) {
                        mBucketsToDelete.add(item.getBucketId());
                        addBucketRemoveContentsList(mResolver, item.getBucketId(),
                                infoList, contentType);
                        addDeleteDirectoryList(item, mDirectoriesToDelete);
                        break;
                    }
                    // Only delete one item in the burst
                    if (uri != null) {
                        mItemsToDelete.add(uri);
                        if (iddDeleteContents != null) {
                            infoList.add(iddDeleteContents);
                        }
                    }
                    break;
                // This default arm sits between other cases, but switch matching ignores order; it
                // covers every media type not named here.
                default:
                    if (uri != null) {
                        mItemsToDelete.add(uri);
                        // Files inside a cinema project yield a split path, kept with the uri so
                        // deleteCinemaContentInfo can remove the project database entry after the
                        // media rows go.
                        String[] cinemaInfo = CinemaContentFileHelper
                                .splitContentPath(item.getFileUri());
                        if (cinemaInfo != null) {
                            mCinemaItemsToDelete.put(uri, cinemaInfo);
                        }

                        if (iddDeleteContents != null) {
                            infoList.add(iddDeleteContents);
                        }
                    }
                    break;
                case PREDICTIVE_CAPTURE_COVER:
                    addPdcDeleteList(item.getFileUri(), item.getBucketId(), mItemsToDelete,
                            infoList);
                    addDeleteDirectoryList(item, mDirectoriesToDelete);
                    break;
                case SOUND_PHOTO:
                    if (uri != null) {
                        mItemsToDelete.add(uri);
                        // Delete the soundPhoto
                        if (iddDeleteContents != null) {
                            infoList.add(iddDeleteContents);
                        }
                        // The companion MPO path swaps every "JPG" in the path for "MPO", e.g.
                        // /DCIM/IMG.JPG becomes /DCIM/IMG.MPO. That file is deleted immediately
                        // here, and only its path is queued so delete can remove the matching DATA
                        // row.
                        String mpoFile = item.getFileUri().replace("JPG", "MPO");
                        if (FileUtils.deleteFile(mpoFile)) {
                            mMpoFilesToDelete.add(mpoFile);
                        } else {
                            Logger.w("Could not delete file: " + mpoFile);
                        }
                    }
                    break;
                case MPO_IMAGE:
                    // MPO images are removed by matching their link path against the DATA column
                    // in delete.
                    mMpoFilesToDelete.add(item.getFileLinkPath());
                    if (iddDeleteContents != null) {
                        infoList.add(iddDeleteContents);
                    }
                    break;
            }
        }

        @Override
        public boolean delete() {
            // Nothing queued means nothing to verify, so the call succeeds without touching the
            // provider.
            if (isEmptyToDeleteItem()) {
                return true;
            }
            int totalDeleted = 0;
            totalDeleted += bulkDelete(
                    SomcMediaStoreHelper.getContentUri(),
                    new UriSelectionSplitter(mItemsToDelete),
                    true);
            // Runs after the uri rows are deleted, whatever count that bulkDelete reported.
            deleteCinemaContentInfo(mCinemaItemsToDelete);
            totalDeleted += bulkDelete(
                    SomcMediaStoreHelper.getContentUri(),
                    new StringSelectionSplitter(MediaStore.MediaColumns.DATA, mMpoFilesToDelete),
                    false);
            // The bucket delete count is left out of totalDeleted because buckets are not part of
            // the expected sum below.
            bulkDelete(
                    SomcMediaStoreHelper.getContentUri(),
                    new StringSelectionSplitter(MediaStore.Images.Media.BUCKET_ID, mBucketsToDelete),
                    true);
            deleteDirectories(mDirectoriesToDelete);

            // For example, 3 queued uris and 1 MPO path with no undeletable items succeed only if
            // 4 rows were reported deleted; undeletable items also raise the expected number.
            boolean success = totalDeleted == (mItemsToDelete.size()
                    + mMpoFilesToDelete.size() + mUndeletableContentCount);

            // Clearing lets the deleter be reused; the cinema map is already cleared inside
            // deleteCinemaContentInfo.
            mItemsToDelete.clear();
            mBucketsToDelete.clear();
            mMpoFilesToDelete.clear();
            mDirectoriesToDelete.clear();

            mUndeletableContentCount = 0;
            return success;
        }

        /**
         * A nonzero undeletable count alone is enough to make delete run its checks.
         */
        private boolean isEmptyToDeleteItem() {
            return mItemsToDelete.isEmpty() && mBucketsToDelete.isEmpty()
                    && mMpoFilesToDelete.isEmpty() && mDirectoriesToDelete.isEmpty()
                    && mUndeletableContentCount == 0;
        }

        /**
         * Queries the aggregator for the predictive-capture group of this file and bucket. Each
         * row's id becomes an Images external content uri, plus a tracking record whose size is
         * whole kilobytes (2,500,000 bytes gives 2441). On AggregatorException the error is logged
         * and rows added so far stay queued.
         */
        private void addPdcDeleteList(
                String filePath, String bucketId, List<Uri> itemList,
                List<IddDeleteContents> infoList) {
            try (Aggregator aggregator = AggregatorFactory.newAggregator(
                    mContext.getContentResolver(),
                    null,
                    new Properties[] {
                            PdcQueryHelper.createProperties(mContext, filePath, bucketId) });) {
                int n = aggregator.getSize();
                for (int i = 0; i < n; i++) {
                    aggregator.moveToPosition(i);
                    long id = aggregator.getLong(Indices.ID);
                    itemList.add(
                            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
                    String mimeType = aggregator.getString(Indices.MIME_TYPE);
                    long fileSize = aggregator.getLong(Indices.SIZE, 0L);
                    infoList.add(
                            new IddDeleteContents(mimeType,
                                    (int) (fileSize / 1024L),
                                    IddShowImageEvent.ImageContentType.PREDICTIVE_CAPTURE.getString(),
                                  null, null, null));
                }
            } catch (AggregatorException e) {
                Logger.e("Failed to delete pdc photos", e);
            }
        }

        private void deleteCinemaContentInfo(Map<Uri, String[]> items) {
            if (items.isEmpty()) {
                return;
            }

            for (Map.Entry<Uri, String[]> entry : items.entrySet()) {
                String[] cinemaInfo = entry.getValue();
                // Opens the project database named by the first split element; a null helper skips
                // the entry. Otherwise the row with the uri's id and the second element is
                // deleted, and try-with-resources closes the helper.
                try (CinemaProjectDatabaseHelper helper = CinemaProjectDatabaseHelper.open(
                        cinemaInfo[0], true)) {
                    if (helper != null) {
                        long id = ContentUris.parseId(entry.getKey());
                        helper.delete(id, cinemaInfo[1]);
                    }
                }
            }
            items.clear();
        }

    }

    /**
     * Deletes by file path through DocumentProviderUtils.deleteDocument and counts each success in
     * mTotalDeleted instead of relying on provider row counts.
     */
    @TargetApi(28)
    private class DocumentProviderItemItemDeleter implements ItemDeleter {
        private final List<String> mItemsToDelete = new ArrayList<>();
        private final List<String> mPdcDirectoriesToDelete = new ArrayList<>();
        private final List<String> mDirectoriesToDelete = new ArrayList<>();
        private final List<String> mMpoFilesToDelete = new ArrayList<>();
        /**
         * Never reset in delete; each performForLocalUris call builds a fresh deleter, so it
         * counts only that call's deletions.
         */
        private int mTotalDeleted = 0;

        @Override
        public void addItem(Uri uri, AlbumItem item, List<IddDeleteContents> infoList) {
            ContentType contentType = ContentTypeResolver.resolveContentType(item);
            IddDeleteContents iddDeleteContents = createIddDeleteContents(item, contentType);
            // Timeshift covers here queue only tracking records and their directory; no bucket
            // rows are queued as the MediaProvider deleter does.
            switch (item.getSomcMediaType()) {
                case TIMESHIFT_COVER:
                    addBucketRemoveContentsList(mResolver, item.getBucketId(), infoList,
                            contentType);
                    addDeleteDirectoryList(item, mDirectoriesToDelete);
                    break;
                case BURST_COVER: {
                    if (mDeleteEntireBurstsMode) {
                        addBucketRemoveContentsList(mResolver, item.getBucketId(),
                                infoList, contentType);
                        addDeleteDirectoryList(item, mDirectoriesToDelete);
                        // With whole-burst mode off, control falls into the default arm and only
                        // this item's file is queued.
                        break;
                    } // else purposely fall through, only delete one item in the burst
                } // NOCHECKSTYLE
                default:
                    if (uri != null) {
                        // The file path is queued, not the uri; the uri being null only suppresses
                        // the item.
                        mItemsToDelete.add(item.getFileUri());
                        if (iddDeleteContents != null) {
                            infoList.add(iddDeleteContents);
                        }
                    }
                    break;

                case PREDICTIVE_CAPTURE_COVER:
                    // Group members' DATA paths are queued as items, and the parent directory goes
                    // to a separate list that is removed only if it ends up empty.
                    addPdcDeleteList(item.getFileUri(), item.getBucketId(), infoList);
                    addDeleteDirectoryList(item, mPdcDirectoriesToDelete);
                    break;
                case SOUND_PHOTO:
                    if (uri == null) {
                        break;
                    }
                    if (iddDeleteContents != null) {
                        infoList.add(iddDeleteContents);
                    }
                    String filePath = item.getFileUri();
                    // Delete the Mpo files
                    String mpoFile = filePath.replace("JPG", "MPO");
                    File mpo = new File(mpoFile);
                    mItemsToDelete.add(filePath);
                    if (mpo.exists()) {
                        mMpoFilesToDelete.add(mpoFile);
                    }
                    break;

            }
        }

        @Override
        public boolean delete() {
            if (isEmptyToDeleteItem()) {
                return true;
            }
            // Items are deleted before the PDC directories so those directories can already be
            // empty when deletePdcDirectories checks them.
            deleteItems(mItemsToDelete, true);
            deleteItems(mMpoFilesToDelete, false);
            deletePdcDirectories();
            deleteDirectories();

            // Every queued path and directory must have been deleted; 4 items, 1 MPO file and 1
            // PDC directory need a count of 6.
            boolean success = mTotalDeleted == (mItemsToDelete.size() + mMpoFilesToDelete.size()
                    + mPdcDirectoriesToDelete.size() + mDirectoriesToDelete.size());

            mItemsToDelete.clear();
            mMpoFilesToDelete.clear();
            mPdcDirectoriesToDelete.clear();
            mDirectoriesToDelete.clear();

            return success;
        }

        private void addPdcDeleteList(
                String filePath, String bucketId, List<IddDeleteContents> infoList) {
            List<String> itemList = new ArrayList<>();
            try (Aggregator aggregator = AggregatorFactory.newAggregator(
                    mContext.getContentResolver(),
                    null,
                    new Properties[] {
                            PdcQueryHelper.createProperties(mContext, filePath, bucketId) });) {
                int n = aggregator.getSize();
                for (int i = 0; i < n; i++) {
                    aggregator.moveToPosition(i);
                    itemList.add(aggregator.getString(Indices.DATA));
                    String mimeType = aggregator.getString(Indices.MIME_TYPE);
                    long fileSize = aggregator.getLong(Indices.SIZE, 0L);
                    infoList.add(
                            new IddDeleteContents(
                                    mimeType,
                                    (int) (fileSize / 1024L),
                                    IddShowImageEvent.ImageContentType.PREDICTIVE_CAPTURE.getString(),
                                    null, null, null));
                }
            } catch (AggregatorException e) {
                Logger.e("Failed to delete pdc photos", e);
            }
            // Added after the aggregator closes, so paths read before an AggregatorException are
            // still queued.
            mItemsToDelete.addAll(itemList);
        }

        private void deleteDirectories() {
            if (mDirectoriesToDelete.isEmpty()) {
                return;
            }
            for (String path : mDirectoriesToDelete) {
                File directory = new File(path);
                if (DocumentProviderUtils.deleteDocument(mContext, directory)) {
                    mTotalDeleted += 1;
                }
            }
        }

        private void deletePdcDirectories() {
            if (mPdcDirectoriesToDelete.isEmpty()) {
                return;
            }
            for (String path : mPdcDirectoriesToDelete) {
                File directory = new File(path);
                // listFiles returns null for a non-directory or on an I/O error; only directories
                // that exist and have no entries left are removed and counted.
                if (directory.listFiles() != null && directory.listFiles().length == 0
                        && DocumentProviderUtils.deleteDocument(mContext, directory)) {
                    mTotalDeleted += 1;
                }
            }
        }

        private boolean isEmptyToDeleteItem() {
            return mItemsToDelete.isEmpty() && mDirectoriesToDelete.isEmpty()
                    && mMpoFilesToDelete.isEmpty() && mPdcDirectoriesToDelete.isEmpty();
        }

        /**
         * Each success raises mTotalDeleted; progress is reported one item at a time only when
         * isNotifyProgress is set.
         */
        private void deleteItems(List<String> items, boolean isNotifyProgress) {
            for (String path : items) {
                File record = new File(path);
                if (DocumentProviderUtils.deleteDocument(mContext, record)) {
                    mTotalDeleted += 1;
                    if (isNotifyProgress) {
                        notifyPerformedBatchSize(1);
                    }
                }
            }
        }
    }

    PermanentDeleteExecutorAction(
            @NonNull Context context,
            @NonNull MultiSourceExecutorAction.MultiSourceExecutorActionListener multiSourceExecutorActionListener,
            List<AlbumItem> items, boolean deleteEntirBursts) {
        super(context.getContentResolver(), multiSourceExecutorActionListener);
        mContext = context;
        mInput = new AlbumItemExecutorActionInput(items);
        mDeleteEntireBurstsMode = deleteEntirBursts;
    }

    @Override
    protected ExecutorActionResult performForLocalUris(List<Uri> uriList) {
        boolean success = true;
        String fileUri = null;
        List<IddDeleteContents> infoList = new ArrayList<>();
        ItemDeleter mediaDeleter = new MediaProviderItemDeleter();
        ItemDeleter documentDeleter = new DocumentProviderItemItemDeleter();
        List<ItemDeleter> itemDeleterList = new ArrayList<ItemDeleter>();
        itemDeleterList.add(mediaDeleter);
        itemDeleterList.add(documentDeleter);

        int fileSize = uriList.size();
        for (int i = 0; i < fileSize; i++) {
            Uri uri = uriList.get(i);
            AlbumItem item = mInput.getLocalItem(uri);
            // After the loop this holds the last item's path, which decides whether the cinema
            // helper tracks the delete event.
            fileUri = item.getFileUri();
            File deleteFile = new File(fileUri);
            ItemDeleter itemDeleter = mediaDeleter;
            // Files that need document processing go to the document deleter; all others go to the
            // MediaProvider deleter.
            if (DocumentProviderUtils.needDocumentProcessing(deleteFile)) {
                itemDeleter = documentDeleter;
            }
            itemDeleter.addItem(uri, item, infoList);
        }
        for (ItemDeleter deleter : itemDeleterList) {
            // The compound assignment always evaluates delete, so the second deleter runs even
            // when the first one failed.
            success &= deleter.delete();
        }
        // Tracking happens only when both deleters succeeded and at least one record was gathered;
        // the cinema helper takes precedence over the generic event.
        if (success && !infoList.isEmpty()) {
            if (!IddCinemaHelper.trackDeleteEventIfNeeded(fileUri)) {
                IddDeleteEvent.trackEvent(infoList);
            }
        }

        return new ExecutorActionResult(success);
    }

    @Override
    protected void notifyPerformedBatchSize(int notifyIncrementSize) {
        // The listener receives the cumulative count, not the increment.
        mDeletedCount += notifyIncrementSize;
        mMultiSourceExecutorActionListener.onProgress(mDeletedCount);
    }

    /**
     * Returns null when no content type was resolved, so callers add no record. Video types carry
     * only the capture-rate mode, while other types carry the file path and the seconds unit
     * string; size is in whole kilobytes.
     */
    private IddDeleteContents createIddDeleteContents(
            AlbumItem item, ContentType contentType) {
        if (contentType == null) {
            return null;
        }
        String filePath = null;
        String unit = null;
        String mode = null;
        if (contentType instanceof IddVideoPlaybackEvent.VideoContentType) {
            mode = IddSlowMotionUtil.getCaptureRateType(item.getFileUri());
        } else {
            unit = mContext.getString(R.string.album_seconds_unit_txt);
            filePath = item.getFileUri();
        }
        return new IddDeleteContents(
                item.getMimeType(),
                (int) (item.getFileSize() / 1024L),
                contentType.getString(),
                mode,
                filePath,
                unit);
    }

    /**
     * File.delete removes only empty directories; each one actually removed is handed to the media
     * scanner asynchronously and each failure is logged. The scan runs even when the list is
     * empty.
     */
    private void deleteDirectories(List<String> paths) {
        if (paths.isEmpty()) {
            return;
        }
        List<String> filePathToScan = new ArrayList<>();
        for (String path : paths) {
            File directory = new File(path);
            if (directory.delete()) {
                filePathToScan.add(path);
            } else {
                Logger.w("Failed to delete directory : " + path);
            }
        }
        String[] arg = new String[filePathToScan.size()];
        filePathToScan.toArray(arg);
        MediaScannerUtil.scanFileAsync(mContext, arg);
    }

    @Override
    protected void prepare(List<Uri> uriList) {
        mInput.prepare(uriList);
    }

    private void addBucketRemoveContentsList(
            ContentResolver resolver, String bucketId,
            List<IddDeleteContents> removeList, ContentType contentType) {
        // Without a bucket id or a content type there is nothing to query or record.
        if (bucketId == null || contentType == null) {
            return;
        }

        String[] arg = new String[]{ bucketId };
        Cursor cursor = null;
        try {
            cursor = QueryWrapper.query(resolver, SomcMediaStoreHelper.getContentUri(),
                    BUCKET_ID_PROJECTION,
                    MediaStore.Images.Media.BUCKET_ID + "=?",
                    arg, null, null);
            if (cursor != null) {
                // Each row in the bucket adds one record sized in whole kilobytes; any exception
                // is logged and the cursor is closed in finally.
                while (cursor.moveToNext()) {
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    String mimeType = cursor.getString(
                            cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                    removeList.add(new IddDeleteContents(mimeType,
                            (int)(size / 1024L),
                            contentType.getString(), null, null, null));
                }
            }
        } catch (Exception e) {
            Logger.e("Failed to create album cursor", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Queues the parent directory of the item's file, e.g. /DCIM/Burst/IMG_001.JPG queues
     * /DCIM/Burst.
     */
    private void addDeleteDirectoryList(AlbumItem item, List<String> itemsToDelete) {
        File directory = new File(item.getFileUri());
        String directoryName = directory.getParentFile().getAbsolutePath();
        itemsToDelete.add(directoryName);
    }

}
