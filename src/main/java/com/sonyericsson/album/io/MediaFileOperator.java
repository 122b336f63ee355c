package com.sonyericsson.album.io;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.ContentResolverProxy;
import com.sonyericsson.album.aggregator.properties.AggregatorUtil;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.folders.FileTransferHelper;
import com.sonyericsson.album.folders.StorageUtil;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.MediaStoreUtil;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.StringSelectionSplitter;
import com.sonyericsson.album.util.UriSelectionSplitter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for operating media files.
 */
public class MediaFileOperator {

    /**
     * Interface for receiving progress update.
     *
     */
    public interface OnProgressListener {
        /**
         * Called by {@link MediaFileOperator} to notify operation progress.
         */
        void onProgressUpdate(OperationProgress progress);
    }

    /**
     * Interface for providing new filename for files need to be renamed on file move/copy.
     *
     * @param <T> input parameter of the desired filename.
     */
    public interface FilenameProvider<T> {
        /**
         * This method will be called by {@link MediaFileOperator} when moving/copying file.
         *
         * @param input the object required to create filename from.
         * @return The filename that will be used for the moving/copying file.
         */
        String create(T input);
    }

    /**
     * Status of each operation.
     */
    public enum OperationStatus {
        /**
         * Will be set if status is not yet updated.
         */
        UNKNOWN,
        /**
         * Will be set if operation is not started yet.
         */
        PREPARED,
        /**
         * Will be set if the operation completes.
         */
        COMPLETED,
        /**
         * Will be set if the operation is cancelled by {@link OperatorSignal}.
         */
        CANCELLED,
        /**
         * Will be set if no items are appended to the operations.
         */
        ERROR_NO_ITEM,
        /**
         * Will be set if {@link MediaFileOperator} fails to write destination file or folder.
         */
        ERROR_NOT_WRITABLE,
        /**
         * Will be set if {@link MediaFileOperator} find out there is already existing file
         * with same filename in the destination folder OR destination file already exists.
         */
        ERROR_ALREADY_EXIST,
        /**
         * Will be set if there is not enough space on destination, i.e., copy/move files would
         * exceed available space on destination.
         */
        ERROR_NO_ENOUGH_SPACE;

        /**
         * @return true if status is set to error code. false otherwise.
         */
        public boolean isError() {
            // CANCELLED counts as an error, so move and copy return at once when preparation was
            // cancelled. PREPARED does not, which lets them continue.
            switch (this) {
                case CANCELLED:
                case ERROR_NO_ITEM:
                case ERROR_NOT_WRITABLE:
                case ERROR_ALREADY_EXIST:
                case ERROR_NO_ENOUGH_SPACE:
                    return true;

                case COMPLETED:
                case UNKNOWN:
                case PREPARED:
                default:
                    return false;
            }
        }
    }

    public enum DeleteOperationStatus {
        /**
         * Will be set if status is not yet updated.
         */
        UNKNOWN,
        /**
         * Will be set if the operation completes.
         */
        COMPLETED,
        /**
         * Will be set if the operation is cancelled by {@link OperatorSignal}.
         */
        CANCELLED,
        /**
         * Will be set if no items are appended to the operations.
         */
        ERROR_NO_ITEM,
        /**
         * Will be set if at least one selected item cannot be removed.
         */
        ERROR_NOT_WRITABLE
    }

    /**
     * One step of move or copy. It is applied to each queued item in turn, records that item's
     * result and updates the counters in progress.
     */
    private abstract static class Operation {
        abstract void apply(AlbumItem item, AbstractOperationResult result,
                OperationProgress progress) throws InterruptedException;
    }

    private static class CopyOperation extends Operation {
        private final Context mContext;
        private final String mDstFilePath;
        private final FilenameProvider mFilenameProvider;

        CopyOperation(Context context, String dstFilePath, FilenameProvider filenameProvider) {
            mContext = context;
            mDstFilePath = dstFilePath;
            mFilenameProvider = filenameProvider;
        }

        /**
         * Counts each item as completed or failed exactly once. If a provider is set, it gets the
         * item's file URI string and returns the destination name; without one, null is passed on
         * as the name.
         */
        @Override
        void apply(AlbumItem item, AbstractOperationResult result, OperationProgress progress)
                throws InterruptedException {
            //noinspection unchecked
            String newFileName = mFilenameProvider != null ? mFilenameProvider.create(item.getFileUri()) : null;
            MediaFileUtils.Result ret = MediaFileUtils.copyItem(
                    mContext, item, mDstFilePath, newFileName, true);
            result.addItemStatus(item, ret);
            if (ret.isSuccess()) {
                progress.incrementCompletedCountBy(1);
            } else {
                Logger.e("Failed to copy " + item.getFileName() + " to " + mDstFilePath);
                progress.incrementFailedCountBy(1);

                // Attempt to delete the partially copied file to avoid leaving an incomplete file.
                if (!TextUtils.isEmpty(ret.getFilePath())) {
                    File file = new File(ret.getFilePath());
                    if (file.exists()) {
                        if (!file.delete()) {
                            Logger.w("Could not delete file which failed to copy");
                        }
                    }
                }
            }
        }
    }

    private static class MoveOperation extends Operation {
        private final Context mContext;
        private final String mDstFilePath;
        private final FilenameProvider mFilenameProvider;
        private final Map<SomcMediaType, SomcMediaFileHandler> mHandlers;

        MoveOperation(Context context, String dstFilePath,
                Map<SomcMediaType, SomcMediaFileHandler> handlers,
                FilenameProvider filenameProvider) {
            mContext = context;
            mDstFilePath = dstFilePath;
            mHandlers = handlers;
            mFilenameProvider = filenameProvider;
        }

        /**
         * The media type handler runs only after a successful move, so it never sees an item whose
         * move failed.
         */
        @Override
        void apply(AlbumItem item, AbstractOperationResult result, OperationProgress progress)
                throws InterruptedException {
            //noinspection unchecked
            String newFileName = mFilenameProvider != null ? mFilenameProvider.create(item.getFileUri()) : null;
            MediaFileUtils.Result ret = MediaFileUtils.moveItem(
                    mContext, item, mDstFilePath, newFileName, true);
            result.addItemStatus(item, ret);
            if (ret.isSuccess()) {
                progress.incrementCompletedCountBy(1);

                // Let the handler of the item's media type process the moved item
                SomcMediaType type = item.getSomcMediaType();
                SomcMediaFileHandler handler = mHandlers.get(type);
                if (handler != null) {
                    handler.onMoveItem(mContext, item, mDstFilePath);
                }
            } else {
                Logger.e("Failed to move " + item.getFileName() + " to " + mDstFilePath);
                progress.incrementFailedCountBy(1);
            }
        }
    }

    /**
     * Holds one MediaFileUtils.Result per item, keyed by AlbumItem equality. Recording the same
     * item again replaces its earlier result.
     */
    private static class AbstractOperationResult
            extends OperationResult<OperationStatus> {
        private Map<AlbumItem, MediaFileUtils.Result> mResults =
                new HashMap<AlbumItem, MediaFileUtils.Result>();

        AbstractOperationResult(OperationType type) {
            super(type);
        }

        /**
         * Add item status.
         *
         * @param item includes filePath, contentUri and bucketId.
         * @param result of operation.
         */
        public void addItemStatus(AlbumItem item, MediaFileUtils.Result result) {
            mResults.put(item, result);
        }

        /**
         * @param item to get operation result by.
         * @return the operation result of the item.
         */
        public MediaFileUtils.Result getItemStatus(AlbumItem item) {
            return mResults.get(item);
        }
    }

    private final Context mContext;
    private final List<AlbumItem> mAlbumItems = new ArrayList<AlbumItem>();
    private final List<String> mBucketIds = new ArrayList<String>();

    private FilenameProvider mFilenameProvider;
    private OnProgressListener mOnProgressListener;
    private final Map<SomcMediaType, SomcMediaFileHandler> mHandlers =
            new HashMap<SomcMediaType, SomcMediaFileHandler>();

    /**
     * Constructor.
     *
     * @param context used to query and delete items.
     */
    public MediaFileOperator(Context context) {
        mContext = context;
        initSomcTypeHandlers();
    }

    /**
     * The keys of this map decide which media types delete() groups and passes to a handler. Only
     * SOUND_PHOTO is registered.
     */
    private void initSomcTypeHandlers() {
        mHandlers.put(SomcMediaType.SOUND_PHOTO, new SoundPhotoFileHandler());
    }

    /**
     * Add an item to operate.
     *
     * @param albumItem to append to operation.
     * @return this.
     */
    public MediaFileOperator addAlbumItem(AlbumItem albumItem) {
        // Null items, items without a content URI, and items with a size of zero or less are
        // dropped with a warning, and the chain continues.
        if (!isValidItem(albumItem)) {
            Logger.w("Failed to add item : " + albumItem);
            return this;
        }
        // Duplicates, by AlbumItem equality, are queued once. The contains check makes each add
        // linear in the queue length.
        if (!mAlbumItems.contains(albumItem)) {
            mAlbumItems.add(albumItem);
        }
        return this;
    }

    private boolean isValidItem(AlbumItem item) {
        if (item == null) {
            return false;
        }

        Uri contentUri = item.getContentUri();

        long fileSize = item.getFileSize();

        if (contentUri == null || fileSize <= 0) {
            return false;
        }

        return true;
    }

    /**
     * Add a set of items to operate.
     *
     * @param albumItems to append to operation.
     * @return this.
     */
    public MediaFileOperator addAlbumItems(AlbumItem... albumItems) {
        return addAlbumItems(Arrays.asList(albumItems));
    }

    /**
     * Add a set of items to operate.
     *
     * @param albumItems to append to operation.
     * @return this.
     */
    public MediaFileOperator addAlbumItems(List<AlbumItem> albumItems) {
        for (AlbumItem item : albumItems) {
            addAlbumItem(item);
        }
        return this;
    }

    /**
     * Add a id of bucket to operate.
     *
     * @param bucketId includes one or more items.
     * @return this.
     */
    public MediaFileOperator addBucketId(String bucketId) {
        // Ids rejected by MediaStoreUtil.isValidId are ignored without logging, and repeats are
        // queued once.
        if (!MediaStoreUtil.isValidId(bucketId)) {
            return this;
        }
        if (!mBucketIds.contains(bucketId)) {
            mBucketIds.add(bucketId);
        }
        return this;
    }

    /**
     * Sets callback to rename items before moving/copying.
     *
     * @param filenameProvider to appoint a new filename on moving/copying item.
     * @return this.
     */
    public MediaFileOperator setFilenameProvider(FilenameProvider filenameProvider) {
        mFilenameProvider = filenameProvider;
        return this;
    }

    /**
     * Add a set of bucket-ids to operate.
     *
     * @param bucketIds to append to operation.
     * @return this.
     */
    public MediaFileOperator addBucketIds(String... bucketIds) {
        return addBucketIds(Arrays.asList(bucketIds));
    }

    /**
     * Add a set of bucket-ids to operate.
     *
     * @param bucketIds to append to operation.
     * @return this.
     */
    public MediaFileOperator addBucketIds(List<String> bucketIds) {
        for (String id : bucketIds) {
            addBucketId(id);
        }
        return this;
    }

    public MediaFileOperator setOnProgressListener(OnProgressListener listener) {
        mOnProgressListener = listener;
        return this;
    }

    /**
     * Moves queued items to destination directory specified by dstFilePath.
     *
     * @param dstFilePath Full path to destination directory.
     * @return {@link MoveOperationResult} result of this operation.
     * @throws InterruptedException
     */
    public MoveOperationResult move(String dstFilePath) throws InterruptedException {
        return move(dstFilePath, null);
    }

    /**
     * Copy queued items into destination directory specified by dstFilePath.
     *
     * @param dstFilePath Full path to destination directory.
     * @return {@link CopyOperationResult} result of this operation.
     * @throws InterruptedException
     */
    public CopyOperationResult copy(String dstFilePath) throws InterruptedException {
        return copy(dstFilePath, null);
    }

    /**
     * Moves queued items to destination directory specified by dstFilePath.
     * This method will terminate the operation if cancelled flag is flipped.
     *
     * @param dstFilePath Full path to destination directory.
     * @param signal  to send cancellation on background thread.
     * @return {@link MoveOperationResult} result of this operation.
     * @throws InterruptedException
     */
    public MoveOperationResult move(String dstFilePath, OperatorSignal signal)
            throws InterruptedException {
        MoveOperationResult result = new MoveOperationResult();
        OperationStatus prepareStatus = prepareOperation(dstFilePath, signal, OperationType.MOVE);
        if (prepareStatus.isError()) {
            result.setStatus(prepareStatus);
            return result;
        }

        MoveOperation operation =
                new MoveOperation(mContext, dstFilePath, mHandlers, mFilenameProvider);
        // Sized after prepareOperation because bucket expansion adds to mAlbumItems, so the total
        // includes the bucket items.
        OperationProgress progress = new MoveOperationProgress(mAlbumItems.size());
        OperationStatus finalStatus = doOperation(result, operation, progress, signal);
        result.setStatus(finalStatus);
        return result;
    }

    /**
     * Copy appended items into destination directory specified by dstFilePath.
     * This method will terminate the operation if cancelled flag is flipped.
     *
     * @param dstFilePath Full path to destination directory.
     * @param signal  to send cancellation on background thread.
     * @return {@link CopyOperationResult} result of this operation.
     * @throws InterruptedException
     */
    public CopyOperationResult copy(String dstFilePath, OperatorSignal signal)
            throws InterruptedException {
        CopyOperationResult result = new CopyOperationResult();
        OperationStatus prepareStatus = prepareOperation(dstFilePath, signal, OperationType.COPY);
        if (prepareStatus.isError()) {
            result.setStatus(prepareStatus);
            return result;
        }

        CopyOperation operation =
                new CopyOperation(mContext, dstFilePath, mFilenameProvider);
        // As in move, the count is taken after buckets have been expanded.
        OperationProgress progress = new CopyOperationProgress(mAlbumItems.size());
        OperationStatus finalStatus = doOperation(result, operation, progress, signal);
        result.setStatus(finalStatus);
        return result;
    }

    /**
     * The checks run in this order: bucket expansion, empty queue, destination, free space. The
     * first failure is returned before anything is copied or moved. PREPARED means every check
     * passed.
     */
    private OperationStatus prepareOperation(String dstFilePath, OperatorSignal signal,
            OperationType type) {
        // Convert bucket-ids into bucket of items
        for (String bucketId : mBucketIds) {
            List<AlbumItem> bucketItems = AggregatorUtil.getAlbumItems(mContext,
                    PropertiesCreator.getBucketPublicProperties(mContext, bucketId, 0));
            // Bucket items are appended directly, without the validity and duplicate checks of
            // addAlbumItem.
            mAlbumItems.addAll(bucketItems);
            // Cancellation is checked after each bucket is loaded.
            if (isCancelled(signal)) {
                return OperationStatus.CANCELLED;
            }
        }

        // Also reached when only empty buckets were queued.
        if (mAlbumItems.isEmpty()) {
            return OperationStatus.ERROR_NO_ITEM;
        }

        // Check if writable
        File dstFile = new File(dstFilePath);
        if (dstFile.exists()) {
            if (!dstFile.isDirectory()) {
                return OperationStatus.ERROR_NOT_WRITABLE;
            }
        } else {
            // mkdir creates only the last path segment, so a missing parent gives
            // ERROR_NOT_WRITABLE.
            if (!dstFile.mkdir()) {
                return OperationStatus.ERROR_NOT_WRITABLE;
            }
        }

        // Check if has required space at destination folder.
        if (!hasRequiredSpace(mContext, mAlbumItems, dstFilePath, type)) {
            return OperationStatus.ERROR_NO_ENOUGH_SPACE;
        }

        return OperationStatus.PREPARED;
    }

    /**
     * Items are processed in queue order. Cancellation is checked only after an item finishes and
     * its progress is sent. The current item is never cut off, and items already done stay done.
     */
    private OperationStatus doOperation(
            AbstractOperationResult result,
            Operation operation, OperationProgress progress, OperatorSignal signal) throws InterruptedException {
        for (AlbumItem item : mAlbumItems) {
            operation.apply(item, result, progress);
            dispatchProgressUpdate(progress);

            if (isCancelled(signal)) {
                return OperationStatus.CANCELLED;
            }
        }

        // A single failed item makes the overall status ERROR_NOT_WRITABLE even if others
        // succeeded. The per-item results still show which ones failed.
        if (progress.getFailedCount() > 0) {
            return OperationStatus.ERROR_NOT_WRITABLE;
        }

        return OperationStatus.COMPLETED;
    }

    private boolean isCancelled(OperatorSignal signal) {
        if (signal == null) {
            return false;
        }
        if (signal.isCancelled()) {
            return true;
        }
        return false;
    }

    private void dispatchProgressUpdate(OperationProgress progress) {
        if (mOnProgressListener != null) {
            mOnProgressListener.onProgressUpdate(progress);
        }
    }

    /**
     * Sums the bytes the destination must take. Copy counts every item. Move counts only items
     * whose file URI does not start with the destination's mount point. Example: three 2 MB items
     * moved, one already on the target mount, need 4 MB.
     */
    private boolean hasRequiredSpace(Context context, List<AlbumItem> items,
            String dstFilePath, OperationType operationType) {
        String targetMountPount = StorageUtil.getMountPointFromPath(context, dstFilePath);
        long requiredSize = 0;
        for (AlbumItem item : items) {
            String fileUri = item.getFileUri();
            if (operationType == OperationType.MOVE) {
                // Moving within the same mount point needs no extra space
                if (!fileUri.startsWith(targetMountPount)) {
                    requiredSize += item.getFileSize();
                }
            } else if (operationType == OperationType.COPY) {
                requiredSize += item.getFileSize();
            }
        }
        return FileTransferHelper.hasRequiredSpace(dstFilePath, requiredSize);
    }

    /**
     * Delete all items passed to this instance.
     *
     * @return {@link DeleteOperationResult} result of this operation.
     */
    public DeleteOperationResult delete() {
        return delete(null);
    }

    /**
     * Delete all items passed to this instance.
     * This method will terminate the operation if cancelled flag is flipped.
     *
     * @param signal to send cancellation on background thread.
     * @return {@link DeleteOperationResult} result of this operation.
     */
    public DeleteOperationResult delete(OperatorSignal signal) {
        // Queued items are deleted by content URI and buckets by a bucket_id selection. Unlike
        // move and copy, buckets are not expanded into items here.
        DeleteOperationResult resultStatus = new DeleteOperationResult();

        // See if we have anything to delete
        if (mAlbumItems.isEmpty() && mBucketIds.isEmpty()) {
            resultStatus.setStatus(DeleteOperationStatus.ERROR_NO_ITEM);
            return resultStatus;
        }

        // Initialize group of deleting items of each type
        // The handler is called for each type after the others
        Map<SomcMediaType, List<AlbumItem>> typedItems =
                new HashMap<SomcMediaType, List<AlbumItem>>();
        // Every registered type gets a list up front, so typedItems.get(type) below never returns
        // null for those types.
        Set<SomcMediaType> types = mHandlers.keySet();
        for (SomcMediaType type : types) {
            typedItems.put(type, new ArrayList<AlbumItem>());
        }

        // List of content URIs to be deleted from MediaStore
        List<Uri> mediaStoreUris = new ArrayList<Uri>();
        for (AlbumItem item : mAlbumItems) {

            // Delete items that need processing through the document provider
            if (DocumentProviderUtils.needDocumentProcessing(new File(item.getFileUri()))) {
                // Document-provider files are deleted one at a time, before anything is removed
                // from MediaStore. The first failure ends the call with ERROR_NOT_WRITABLE, and
                // earlier deletions stay done.
                if (!DocumentProviderUtils.deleteDocument(mContext, new File(item.getFileUri()))) {
                    resultStatus.setStatus(DeleteOperationStatus.ERROR_NOT_WRITABLE);
                    return resultStatus;
                }

                if (isCancelled(signal)) {
                    resultStatus.setStatus(DeleteOperationStatus.CANCELLED);
                    return resultStatus;
                }
                // Such items never join the MediaStore batch or a handler group.
                continue;
            }

            Uri contentUri = item.getContentUri();
            // An item without a content URI cannot be removed from MediaStore. It is skipped
            // without changing the status.
            if (contentUri == null) {
                continue;
            }

            // Add item's URI to removal from MediaStore
            mediaStoreUris.add(contentUri);

            // Add item to the deleting group of its media type
            List<AlbumItem> group = typedItems.get(item.getSomcMediaType());
            // An item whose type has no handler stays in the MediaStore batch; only the grouping
            // is skipped.
            if (group != null) {
                group.add(item);
            }

            // A cancel here comes before any MediaStore deletion, so only document-provider
            // deletions have happened.
            if (isCancelled(signal)) {
                resultStatus.setStatus(DeleteOperationStatus.CANCELLED);
                return resultStatus;
            }
        }

        // Send notification to start deleting items
        int totalCount = mAlbumItems.size();
        // The total starts at the queued item count, and each handler adds the extra files it will
        // delete for its group.
        for (SomcMediaType type : types) {
            SomcMediaFileHandler handler = mHandlers.get(type);
            if (handler != null) {
                totalCount += handler.onPrepareToDeleteItems(typedItems.get(type));
            }
        }
        OperationProgress progress = new DeleteOperationProgress(totalCount);
        dispatchProgressUpdate(progress);

        ContentResolverProxy cr = ContentResolverProxy.create(mContext);
        Uri ur = SomcMediaStoreHelper.getContentUri();
        // result counts the rows deleted for the queued item URIs; handler deletions are added to
        // it below.
        int result = MediaFileUtils.deleteInBulk(cr, ur, new UriSelectionSplitter(mediaStoreUris));

        for (SomcMediaType type : types) {

            // Other special media files
            List<AlbumItem> items = typedItems.get(type);
            SomcMediaFileHandler handler = mHandlers.get(type);
            if (handler != null) {
                result += handler.onDeleteItems(mContext, items);
            }
        }

        // Delete buckets from database in bulk
        MediaFileUtils
                .deleteInBulk(
                        cr,
                        ur,
                        new StringSelectionSplitter(
                                "bucket_id", mBucketIds));

        // The completed count covers queued items and handler deletions only. Rows removed by
        // bucket_id are not counted, and COMPLETED is set whatever the counts are.
        progress.setCompletedCount(result);
        dispatchProgressUpdate(progress);
        resultStatus.setStatus(DeleteOperationStatus.COMPLETED);
        return resultStatus;
    }

    public static class MoveOperationResult extends AbstractOperationResult {

        public MoveOperationResult() {
            super(OperationType.MOVE);
        }
    }

    public static class CopyOperationResult extends AbstractOperationResult {

        public CopyOperationResult() {
            super(OperationType.COPY);
        }
    }

    public static class DeleteOperationResult
            extends OperationResult<DeleteOperationStatus> {

        public DeleteOperationResult() {
            super(OperationType.DELETE);
        }
    }

    public static class MoveOperationProgress extends OperationProgress {

        public MoveOperationProgress(int albumItemCount) {
            super(OperationType.MOVE, albumItemCount);
        }
    }

    public static class CopyOperationProgress extends OperationProgress {

        public CopyOperationProgress(int albumItemCount) {
            super(OperationType.COPY, albumItemCount);
        }
    }

    public static class DeleteOperationProgress extends OperationProgress {

        public DeleteOperationProgress(int albumItemCount) {
            super(OperationType.DELETE, albumItemCount);
        }
    }
}
