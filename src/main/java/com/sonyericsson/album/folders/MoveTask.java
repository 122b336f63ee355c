/*
 * Moves a list of album items into a destination directory on a background thread and reports
 * progress and a final status to a main-thread listener. doInBackground first sorts the items into
 * three groups: items that need moving, items already in the destination, and invalid items. It
 * then checks that the destination is writable and has enough space before any file is touched.
 * Each item needing a move goes through a strategy chosen for that item, and the first successful
 * move produces the Album placed in the result. The counts decide which StatusCode the MoveResult
 * carries, and onPostExecute or onCancelled routes it to the listener; cancel() trips a
 * CancellationSignal shared by the strategies and queries.
 */
package com.sonyericsson.album.folders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.sonyericsson.album.adapter.AlbumBackupAlbum;
import com.sonyericsson.album.adapter.LocalAlbum;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.properties.PdcQueryHelper;
import com.sonyericsson.album.aggregator.properties.RootQueryHelper;
import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumActions;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.folders.MoveStrategist.MoveStrategy;
import com.sonyericsson.album.tracker.ScreenDecider;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.DeviceManufacturer;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.StoragePaths.StorageType;
import com.sonyericsson.album.util.ThreadUtil;
import com.sonyericsson.album.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Task which is responsible for performing the actual move operation.
 */
public class MoveTask extends AsyncTaskWrapper<Void, Integer, MoveResult> {

    /**
     * Count of items moved during this run, incremented on the background thread after each
     * successful move. Its value before the increment is what gets published as progress.
     */
    private volatile int mNbrOfMovedItems;

    /**
     * Size of the whole input list at construction, so it includes invalid and already-present
     * items. It is the count reported in COMPLETELY_FAILED results and in the not-writable and
     * not-enough-storage results that have no album.
     */
    private int mTotalNbrOfItems;

    /**
     * Passed to every move strategy, content query and album helper so that cancel() can stop work
     * in progress, not only between items.
     */
    private final CancellationSignal mCancellationSignal = new CancellationSignal();

    private final List<AlbumItem> mItems;

    private final Context mContext;

    private final String mDestinationDir;

    /**
     * Used by the separator to compare canonical paths against each item's folder.
     */
    private final File mDestinationDirFile;

    private final MoveStrategist mMoveStrategist;

    /**
     * Mount point of the destination. An item whose file path starts with it counts as being on
     * the same volume, which affects the space check.
     */
    private final String mDestMountPoint;

    /**
     * May be null. Callbacks are then dropped silently.
     */
    private volatile MoveToFolderListener mListener;

    /*
    * @param context application context.
    * @param items items to move.
    * @param destinationDir destination directory for the items.
    */
    public MoveTask(Context context, List<AlbumItem> items, String destinationDir) {
        // All three arguments are required; the strategist gets the application context.
        mContext = Preconditions.checkNotNull(context);
        mItems = Preconditions.checkNotNull(items);
        mDestinationDir = Preconditions.checkNotNull(destinationDir);
        mTotalNbrOfItems = mItems.size();
        mDestinationDirFile = new File(mDestinationDir);
        mDestMountPoint = StorageUtil.getMountPointFromPath(mContext, mDestinationDir);
        mMoveStrategist = new MoveStrategist(mContext.getApplicationContext(), mDestinationDir, mDestMountPoint);
    }

    /**
    * Sets the listener on this task, must be called from the main thread.
    *
    * @param listener The callback listener or {@code null}.
    */
    public void setListener(MoveToFolderListener listener) {
        ThreadUtil.throwsIfNotRunningOnMainThread();
        mListener = listener;
    }

    @Override
    protected MoveResult doInBackground(Void... params) {
        // Classification happens entirely in the separator's constructor, before any writability
        // or space check.
        MoveItemSeparator separator = new MoveItemSeparator(mItems, mDestinationDirFile);
        List<AlbumItem> needMoveItems = separator.getRequiredItems();
        List<AlbumItem> movedItems = separator.getAlreadyMovedItems();
        List<AlbumItem> invalidItems = separator.getInvalidItems();
        File destinationDir = new File(mDestinationDir);
        // Filtered display name of the destination folder, passed with a trailing slash on the
        // path. It is used in every result that carries a folder name.
        String destinationFolderName = Utils.getFilteredBucket(mContext,
                destinationDir.getName(), destinationDir.getPath() + "/");
        // A non-null return means a precondition failed, and that result is returned without
        // moving anything.
        MoveResult validateError = checkPreConditionToMoveFiles(needMoveItems, movedItems,
                destinationDir, destinationFolderName, invalidItems);
        if (validateError != null) {
            return validateError;
        }

        // Stays null until the first successful move; only that first success builds the album.
        Album album = null;

        for (AlbumItem item : needMoveItems) {
            // Cancellation is checked only between items. The CANCELLED count includes both the
            // items moved so far and those already present.
            if (isCancelled()) {
                return new MoveResult(StatusCode.CANCELLED,
                        mNbrOfMovedItems + movedItems.size(), destinationFolderName);
            } else {
                // A null URI means the move failed. The item is skipped and ends up in the failed
                // count below.
                Uri newUri = moveFile(item);
                if (newUri != null) {
                    if (album == null) {
                        album = createAlbum(newUri, item.getSomcMediaType());
                    }
                    // Publishes the value before incrementing it, so the listener receives 0 after
                    // the first move, 1 after the second, and so on.
                    publishProgress(mNbrOfMovedItems++);
                }
            }
        }
        // failed = items that didn't get moved + ones that was invalid to begin with.
        int failed = needMoveItems.size() - mNbrOfMovedItems + invalidItems.size();
        // Example: 5 items need moving, 3 succeed and 1 item was invalid, so failed = 5 - 3 + 1 =
        // 3 and a failed result is built. Only failed == 0 yields COMPLETED, with moved plus
        // already-present as the count.
        if (failed == 0) {
            return new MoveResult(album, StatusCode.COMPLETED,
                    mNbrOfMovedItems + movedItems.size(), destinationFolderName);
        }
        return createFailedResult(album, destinationFolderName, movedItems, failed);
    }

    @Override
    protected void onCancelled(MoveResult result) {
        // Without a listener the cancelled result is simply discarded.
        if (mListener == null) {
            return;
        }

        // A null result is replaced by a bare CANCELLED result so the listener always gets a
        // non-null one.
        if (result == null) {
            result = new MoveResult(StatusCode.CANCELLED);
        } else if (StatusCode.COMPLETED.equals(result.getStatusCode())) {
            result = new MoveResult(result.getAlbum(), StatusCode.CANCELLED,
                            result.getCompletedCount(), result.getFolderName());
        }
        mListener.onFailed(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mListener != null) {
            // Forwards the zero-based value published from the loop.
            mListener.onProgressUpdate(values[0]);
        }
    }

    @Override
    protected void onPostExecute(MoveResult result) {
        if (mListener == null) {
            return;
        }
        final StatusCode statusCode = result.getStatusCode();
        // Only COMPLETED and NO_MOVABLE_FILES count as success. Every other status,
        // PARTIALLY_FAILED included, goes to onFailed.
        switch (statusCode) {
            case COMPLETED:
            case NO_MOVABLE_FILES:
                mListener.onTaskCompleted(result);
                break;
            default:
                mListener.onFailed(result);
                break;
        }
    }

    /**
     * Sums the sizes of only those items whose path does not start with the destination mount
     * point. A predictive capture cover counts its whole group size. Example: items of 4 and 6
     * bytes on another volume plus one of 7 bytes on the destination's volume request 10 bytes.
     */
    private boolean hasRequiredSpace(List<AlbumItem> items) {
        long fileSize = 0;
        for (AlbumItem item : items) {
            if (!item.getFileUri().startsWith(mDestMountPoint)) {
                // the file isn't on the same mount point, need to move it
                if (SomcMediaType.PREDICTIVE_CAPTURE_COVER.equals(item.getSomcMediaType())) {
                    fileSize += item.getTotalSizeInGroup();
                } else {
                    fileSize += item.getFileSize();
                }
            }
        }
        return FileTransferHelper.hasRequiredSpace(mDestinationDir, fileSize);
    }

    private Uri moveFile(AlbumItem item) {
        // The strategist picks the strategy for each item separately, so items in one batch can be
        // moved in different ways.
        MoveStrategy strategy = mMoveStrategist.getMoveStrategy(item);
        return strategy.move(item, mCancellationSignal);
    }

    /**
     * Looks up the moved item by _ID (the URI's last path segment) and builds a LocalAlbum from
     * the first row. It returns null when the cursor is null, no row matches, or any exception is
     * thrown; exceptions are logged.
     */
    private Album createAlbumFromUri(Uri contentUri) {
        String lastPathSegment = contentUri.getLastPathSegment();
        try (Cursor cursor = mContext.getContentResolver().query(
                SomcMediaStoreHelper.getContentUri(),
                PROJECTION_MEDIA_BUCKET_ID,
                SELECTION,
                new String[] {lastPathSegment},
                null,
                mCancellationSignal)) {
            if (cursor == null) {
                return null;
            }
            LocalAlbum album;
            if (cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                String name = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                name = Utils.getFilteredBucket(mContext, name, path);
                String bucketId = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
                StorageType storageType = StoragePaths.getInstance(mContext).getStorageTypeForPath(path);
                // The album's folder is the DATA path up to its last slash; for example,
                // /a/b/c.jpg gives /a/b.
                final int slash = path.lastIndexOf('/');
                final String parentPath = path.substring(0, slash);
                String bucketKey = ScreenDecider.decide(parentPath, mContext);
                album = new LocalAlbum(
                        name,
                        bucketId,
                        SomcMediaStoreHelper.getContentUri(),
                        ContentTypes.LOCAL_IMAGE_BUCKET,
                        bucketKey,
                        storageType,
                        parentPath
                );
                // MOVE is offered unless the device is third-party and the album is on an external
                // card. CREATE_SHORTCUT is always offered.
                if (!DeviceManufacturer.isThirdParty() || storageType != StorageType.EXTERNAL_CARD) {
                    album.addActionSupport(AlbumActions.MOVE);
                }
                album.addActionSupport(AlbumActions.CREATE_SHORTCUT);
                // Records the moved item's URI as the album's first content.
                album.setFirstContentIdentity(LocalAlbum.CONTENT_URI_FIRST_CONTENT_IDENTITY,
                        contentUri);
                return album;
            }
        } catch (Exception e) {
            Logger.e("Failed to create album cursor",e);
        }
        return null;
    }

    /**
     * Creates an Album object
     *
     * @param contentUri URI for an AlbumItem in the album
     * @return the decided Album
     */
    private Album createAlbum(final Uri contentUri,final SomcMediaType mediaType) {
        // A destination under the backup path always yields the backup album, whatever the media
        // type.
        if (isAlbumBackupSelected()) {
            return AlbumBackupAlbum.createAlbum(mContext, mCancellationSignal);
        }
        // Predictive capture covers resolve to their parent album through the PDC helpers; every
        // other type goes through the media store bucket lookup.
        switch (mediaType) {
            case PREDICTIVE_CAPTURE_COVER:
                return createAlbumFromPDC(contentUri);
            default:
                return createAlbumFromUri(contentUri);
        }
    }

    /**
     * Checks if the Album backup folder is selected
     *
     * @return true if it's selected
     */
    private boolean isAlbumBackupSelected() {
        // A plain string prefix test against the backup path.
        return mDestinationDir.startsWith(StoragePaths.getInstance(mContext).getAmazonBackupPath());
    }

    /**
     * Trips the signal first so an in-flight move or query can abort. cancel(false) then marks the
     * task without interrupting its thread, so the loop stops at its next isCancelled check.
     */
    public void cancel() {
        mCancellationSignal.cancel();
        cancel(false);
    }

    /**
     * Reads only the DATA path of the moved cover, then resolves the album from the folder
     * containing that file. An empty or missing path, or a failed query, yields null.
     */
    private Album createAlbumFromPDC(Uri contentUri) {
        String lastPathSegment = contentUri.getLastPathSegment();
        String path = null;
        try (Cursor cursor = mContext.getContentResolver().query(
                SomcMediaStoreHelper.getContentUri(),
                PROJECTION_MEDIA_BUCKET_ID,
                SELECTION,
                new String[] {lastPathSegment},
                null,
                mCancellationSignal)) {
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            Logger.e("Failed to create album cursor", e);
        }
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        final File file = new File(path);
        return getPDCParentAlbum(file.getParent(), contentUri);
    }

    /**
     * A root bucket folder is built directly. Otherwise the PDC helper first looks up the bucket
     * id and parent id, and a null lookup yields null.
     */
    private Album getPDCParentAlbum(String path, Uri contentUri) {
        LocalAlbum localAlbum = null;
        if (RootQueryHelper.isRootBucket(mContext, path)) {
            localAlbum = RootQueryHelper.createRootBucketAlbum(mContext, path, mCancellationSignal);
        } else {
            Pair<Long, String> pdcRootData = PdcQueryHelper.getBucketIdAndParentId(
                    mContext,
                    path,
                    mCancellationSignal
            );
            if (pdcRootData != null) {
                localAlbum = PdcQueryHelper.getPDCParentAlbum(
                        mContext,
                        pdcRootData.first,
                        pdcRootData.second,
                        mCancellationSignal
                );
            }
        }
        if (localAlbum == null) {
            return null;
        }
        // Applies the same MOVE and CREATE_SHORTCUT rules as createAlbumFromUri.
        if (!DeviceManufacturer.isThirdParty()
                || localAlbum.getStorageType() != StorageType.EXTERNAL_CARD) {
            localAlbum.addActionSupport(AlbumActions.MOVE);
        }
        localAlbum.addActionSupport(AlbumActions.CREATE_SHORTCUT);
        localAlbum.setFirstContentIdentity(LocalAlbum.CONTENT_URI_FIRST_CONTENT_IDENTITY,
                contentUri);
        return localAlbum;
    }

    /**
     * Builds the album from the first item only. When called with the already-moved list, this is
     * the album of the destination folder.
     */
    private Album createAlbum(List<AlbumItem> items) {
        if (items.isEmpty()) {
            return null;
        }
        AlbumItem item = items.get(0);
        Uri uri = item.getContentUri();
        if (uri == null) {
            return null;
        }

        return createAlbum(uri, item.getSomcMediaType());
    }

    /**
     * With no album for the already-present items, it reports the plain status with the total
     * count. Otherwise it reports the variant status with the already-present count, and the
     * number still needing a move as the failed count.
     */
    private MoveResult createMountPointNotWritableResult(String folderName,
            List<AlbumItem> needMoveItems,
            List<AlbumItem> movedItems) {

        Album album = createAlbum(movedItems);
        if (album == null) {
            return new MoveResult(StatusCode.MOUNT_POINT_NOT_WRITABLE,
                    mTotalNbrOfItems);
        }
        return new MoveResult(album,
                StatusCode.MOUNT_POINT_NOT_WRITABLE_BUT_INCLUDE_ALREADY_MOVED_ITEMS,
                movedItems.size(),
                needMoveItems.size(),
                folderName);
    }

    /**
     * Same shape as the not-writable result: a plain status when there is no album, otherwise the
     * variant with already-present and still-to-move counts.
     */
    private MoveResult createNotEnoughStorageResult(String folderName,
            List<AlbumItem> needMoveItems,
            List<AlbumItem> movedItems) {

        Album album = createAlbum(movedItems);
        if (album == null) {
            return new MoveResult(StatusCode.NOT_ENOUGH_STORAGE,
                    mTotalNbrOfItems);
        }
        return new MoveResult(album,
                StatusCode.NOT_ENOUGH_STORAGE_BUT_INCLUDE_ALREADY_MOVED_ITEMS,
                movedItems.size(),
                needMoveItems.size(),
                folderName);
    }

    /**
     * @return An error result if Folder errors occurred, or {@code null} if OK.
     */
    private MoveResult checkPreConditionToMoveFiles(List<AlbumItem> needMoveItems,
            List<AlbumItem> movedItems,
            File destinationDir,
            String destinationFolderName,
            List<AlbumItem> invalidItems) {

        // create the destination directory through the document provider if needed
        boolean documentExists = DocumentProviderUtils.createDir(mContext, destinationDir);

        // The destination directory creation above runs even when nothing needs moving.
        if (needMoveItems.isEmpty()) {
            // Reached when every item was invalid, since valid items are either required or
            // already present.
            if (movedItems.isEmpty()) {
                // if nothing to move and also nothing already in the destination directory => fail
                return new MoveResult(StatusCode.COMPLETELY_FAILED, mItems.size());
            }
            Album success = createAlbum(movedItems);
            MoveResult result;
            // Already-present items plus invalid ones give PARTIALLY_FAILED, with the invalid
            // count as failed. With no invalid items the result is NO_MOVABLE_FILES, which is
            // reported as success.
            if (!invalidItems.isEmpty()) {
                result = new MoveResult(success, StatusCode.PARTIALLY_FAILED,
                            movedItems.size(), invalidItems.size(), destinationFolderName);
            } else {
                result = new MoveResult(success, StatusCode.NO_MOVABLE_FILES,
                            movedItems.size(), destinationFolderName);
            }
            return result;
        }

        // The destination fails only when FileUtils reports it not writable and the document
        // provider call did not report the directory.
        if (!FileUtils.isWritableStorage(mContext, destinationDir) && !documentExists) {
            return createMountPointNotWritableResult(destinationFolderName, needMoveItems, movedItems);
        }

        // The space check runs only once the destination is known to be writable.
        if (!hasRequiredSpace(needMoveItems)) {
            return createNotEnoughStorageResult(destinationFolderName, needMoveItems, movedItems);
        }

        return null;
    }

    private MoveResult createFailedResult(Album album,
            String destinationFolderName,
            List<AlbumItem> movedItems,
            int failed) {

        // The album is null when no move succeeded. It then falls back to an album built from the
        // items already in the destination.
        if (album == null && !movedItems.isEmpty()) {
            album = createAlbum(movedItems);
        }

        if (album != null) {
            // Example: 3 items moved now and 2 already present give a completed count of 5,
            // reported alongside the failed count.
            int totalCount = mNbrOfMovedItems + movedItems.size();
            return new MoveResult(album, StatusCode.PARTIALLY_FAILED,
                    totalCount, failed, destinationFolderName);
        }
        // With no album from either source, the result is COMPLETELY_FAILED with the total input
        // size.
        return new MoveResult(StatusCode.COMPLETELY_FAILED, mTotalNbrOfItems);
    }

    /**
     * This class separates from the needed items to move.
     */
    private static class MoveItemSeparator {

        /**
         * Valid items whose folder differs from the destination; sorted newest first before
         * moving.
         */
        private final List<AlbumItem> mRequiredItems = new ArrayList<>();

        /**
         * Valid items whose folder already equals the destination; they are counted as moved
         * without being touched.
         */
        private final List<AlbumItem> mAlreadyMovedItems = new ArrayList<>();

        /**
         * Items without a content URI or with a non-positive size. They are never moved and each
         * one counts as a failure.
         */
        private final List<AlbumItem> mInvalidItems = new ArrayList<>();

        private final File mDestinationDirFile;

        /**
         * All classification is done here, so the getters return finished lists.
         */
        MoveItemSeparator(List<AlbumItem> items, File destinationDirFile) {
            mDestinationDirFile = destinationDirFile;
            divideTargetItemsToMove(items);
        }

        private void divideTargetItemsToMove(List<AlbumItem> items) {
            for (AlbumItem item : items) {
                // Validity is tested first, so an invalid item sitting in the destination still
                // counts as invalid.
                if (!isValidAlbumItem(item)) {
                    // add invalid items to track in the task.
                    mInvalidItems.add(item);
                } else if (!isSameDestinationDir(item)) {
                    mRequiredItems.add(item);
                } else {
                    mAlreadyMovedItems.add(item);
                }
            }
            // Orders items by date taken, descending (rhs before lhs), so the newest items are
            // moved first.
            Collections.sort(mRequiredItems, new Comparator<AlbumItem>() {
                @Override
                public int compare(AlbumItem lhs, AlbumItem rhs) {
                    return Long.compare(rhs.getDateTaken(), lhs.getDateTaken());
                }
            });
        }

        private boolean isSameDestinationDir(AlbumItem item) {
            // The item's file path from getFileUri is the basis of the comparison.
            final File file = new File(item.getFileUri());
            final File dir;
            // For predictive capture covers the grandparent directory is compared rather than the
            // parent.
            if (SomcMediaType.PREDICTIVE_CAPTURE_COVER.equals(item.getSomcMediaType())) {
                dir = file.getParentFile().getParentFile();
            } else {
                dir = file.getParentFile();
            }
            try {
                // Canonical paths let equivalent spellings of the same folder match. An
                // IOException is treated as a different folder, so the item is moved.
                return dir != null && mDestinationDirFile.getCanonicalPath()
                        .equals(dir.getCanonicalPath());
            } catch (IOException e) {
                Logger.e("Failed to get canonical path.", e);
                return false;
            }
        }

        private boolean isValidAlbumItem(AlbumItem item) {
            // Both a content URI and a positive size are required; zero-byte files are treated as
            // invalid.
            return item.getContentUri() != null && item.getFileSize() > 0;
        }

        List<AlbumItem> getRequiredItems() {
            return mRequiredItems;
        }

        List<AlbumItem> getAlreadyMovedItems() {
            return mAlreadyMovedItems;
        }

        List<AlbumItem> getInvalidItems() {
            return mInvalidItems;
        }
    }

    /**
     * The super set of different status codes which can occur from the MoveTask.
     */
    public enum StatusCode {
        /** Moving was cancelled. */
        CANCELLED,
        /** Moving was successfully completed. */
        COMPLETED,
        /** No movable items. Possibly Items already exist in destination dir. */
        NO_MOVABLE_FILES,
        /** Moving could not complete due to lack of space. */
        NOT_ENOUGH_STORAGE,
        /** The folder cannot be moved to as it is not writable. */
        MOUNT_POINT_NOT_WRITABLE,
        /**
         * Moving completely failed. This can only occur if no items were moved. If there were
         * already moved items since before then the status would have been
         * {@link StatusCode#NO_MOVABLE_FILES} instead.
         */
        COMPLETELY_FAILED,
        /** Moving could not complete due to lack of space but some files were moved. */
        NOT_ENOUGH_STORAGE_BUT_INCLUDE_ALREADY_MOVED_ITEMS,
        /** The folder cannot be moved to as it is not writable but some files were moved. */
        MOUNT_POINT_NOT_WRITABLE_BUT_INCLUDE_ALREADY_MOVED_ITEMS,
        /**
         * Moving partially completed. If this occurs then there exists items in the destination
         * dir. The total number of moved items = completeCount + alreadyMovedFiles
         */
        PARTIALLY_FAILED,
    }

    /**
     * Listener interface for the move to folder task. All methods are invoked on the main thread.
     */
    public interface MoveToFolderListener {

        /**
         * Called when a move was completed.
         *
         * @param moveResult Contains information about the move.
         */
        void onTaskCompleted(MoveResult moveResult);

        /**
         * Called on progress update when moving a file.
         *
         * @param fileIndex The progress of the move.
         */
        void onProgressUpdate(int fileIndex);

        /**
         * Called when the move failed or was cancelled.
         *
         * @param moveResult Contains information about the move.
         */
        void onFailed(MoveResult moveResult);
    }

    /**
     * Columns read by both album lookups: the bucket id, display name and file path of the moved
     * row.
     */
    private static final String[] PROJECTION_MEDIA_BUCKET_ID = {
            MediaStore.MediaColumns._ID,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATA,
    };

    /**
     * Matches a single row by _ID, bound to the last path segment of the moved item's URI.
     */
    private static final String SELECTION = MediaStore.MediaColumns._ID + "=?";

}
