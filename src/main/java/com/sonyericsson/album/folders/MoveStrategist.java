/*
 * Moves an album item's file into one destination folder and then updates its media database
 * record. The behaviour is chosen from the item's media type and from whether its path lies under
 * the destination mount point. MoveStrategist builds one strategy per media kind at construction.
 * For each item, getMoveStrategy picks a strategy and injects a MoveCommand (a rename on the same
 * mount point, or a transfer that keeps the timestamp) plus the shared record-update command.
 * Because those commands are stored in mutable fields of reused instances, getMoveStrategy must be
 * called for each item before its move.
 */
package com.sonyericsson.album.folders;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sonyericsson.album.ContentResolverProxy;
import com.sonyericsson.album.aggregator.properties.PdcQueryHelper;
import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.common.util.MediaScannerUtil;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.io.MediaFileUtils;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Selects and holds a move behaviour based on the properties of the AlbumItem.
 */

class MoveStrategist {

    /**
     * Bounds the loop in addSuffixToFileName; if all ten suffixed names already exist, it returns
     * null and the item is not moved.
     */
    private static final int NBR_OF_ITERATIONS = 10;//number of retries with a different suffix

    private final Context mContext;
    /**
     * Command objects hold no per-move state of their own, so one instance of each is shared by
     * every strategy.
     */
    private final MoveWithinMountPoint mMoveWithinMountPoint = new MoveWithinMountPoint();
    private final MoveToOtherMountPointKeepingTimestamp mMoveToOtherMountPointKeepingTimestamp =
            new MoveToOtherMountPointKeepingTimestamp();
    private final UpdateItemRecordCommandBase mUpdateItemRecordCommandBase = new UpdateItemRecordCommandBase();
    /**
     * Compared as a plain string prefix against each source path to decide which MoveCommand a
     * strategy gets.
     */
    private final String mDestMountPoint;
    /**
     * One reusable instance per media kind, all aimed at the same destination folder given to the
     * constructor.
     */
    private final MoveStrategyBase mMoveStrategyBase;
    private final SoundPhotoStrategy mSoundPhotoStrategy;
    private final PDCStrategy mPDCStrategy;

    MoveStrategist(Context context, String folderAbsolutePath, String destMountPoint) {
        mContext = context;
        mDestMountPoint = destMountPoint;
        mMoveStrategyBase = new MoveStrategyBase(folderAbsolutePath);
        mSoundPhotoStrategy = new SoundPhotoStrategy(folderAbsolutePath);
        mPDCStrategy = new PDCStrategy(folderAbsolutePath);
    }

    /**
     * Returns a shared instance, not a fresh one, after overwriting its commands, so a strategy
     * fetched earlier takes on the commands of the latest call.
     */
    MoveStrategy getMoveStrategy(@NonNull AlbumItem item) {
        MoveCommand moveCommand = mMoveWithinMountPoint;
        // For example, with a destination mount point of "/storage/a", a source at
        // "/storage/b/x.jpg" lacks that prefix and gets the timestamp-keeping transfer instead of
        // a rename.
        if (isOtherMountPointSelected(item.getFileUri())) {
            moveCommand = mMoveToOtherMountPointKeepingTimestamp;
        }
        UpdateItemRecordCommand updateItemRecordCommand = mUpdateItemRecordCommandBase;

        MoveStrategyBase moveStrategy;
        // Sound photos and predictive capture covers get special handling; every other type uses
        // the plain base strategy.
        switch (item.getSomcMediaType()) {
            case SOUND_PHOTO:
                moveStrategy = mSoundPhotoStrategy;
                break;
            case PREDICTIVE_CAPTURE_COVER:
                moveStrategy = mPDCStrategy;
                break;
            default:
                moveStrategy = mMoveStrategyBase;
        }
        moveStrategy.setMoveCommand(moveCommand);
        moveStrategy.setUpdateItemRecordCommand(updateItemRecordCommand);
        return moveStrategy;
    }

    private boolean isOtherMountPointSelected(@NonNull String sourceFileUri) {
        return !sourceFileUri.startsWith(mDestMountPoint);
    }

    /**
     * Every implementation here signals failure by returning null rather than throwing.
     */
    interface MoveStrategy {

        /**
         * Move specified item to specific folder based on its properties
         *
         * @param item to be moved
         * @param signal signal should be canceled.
         * @return moved content Uri
         */
        Uri move(@NonNull AlbumItem item, CancellationSignal signal);
    }

    private interface MoveCommand {

        /**
         * Moves a file into the destination folder under the given file name.
         *
         * @param destFolderAbsolutePath destination folder path.
         * @param sourceFilePath source file path of item.
         * @param destFileName destination file name of item.
         * @param signal signal should be canceled.
         * @return true if move succeeded, otherwise false.
         */
        boolean move(String destFolderAbsolutePath, String sourceFilePath, String destFileName, CancellationSignal signal);

    }

    private interface UpdateItemRecordCommand {

        /**
         * Update the MediaStore database for a specific item.
         *
         * @param item to be updated.
         * @param destFilePath destination file path of item.
         * @return updated content Uri
         */
        Uri updateItemRecord(AlbumItem item, String destFilePath);
    }

    /**
     * Treats the parent directory of the cover item's file as a folder to relocate. It creates a
     * folder of the same name under the destination, moves each child item into it through the
     * base move, and removes the old folder once it is empty.
     */
    private class PDCStrategy extends MoveStrategyBase {

        /**
         * Null outside a move; set only after the new folder exists and cleared on every return
         * after that, so base-class name and path lookups resolve inside the new folder only while
         * children are being moved.
         */
        private String mPDCDestinationDir;

        PDCStrategy(String folderAbsolutePath) {
            super(folderAbsolutePath);
        }

        @Override
        public Uri move(@NonNull AlbumItem item, CancellationSignal signal) {
            File oldPDCFolder = new File(item.getFileUri());

            //check and create PDC cover folder in destination folder
            File pdcCoverFolderFile = createNewPDCFolder(oldPDCFolder.getParent());
            // A folder with the same name already at the destination aborts the move instead of
            // merging into it; that is why the suffix method below is never needed.
            if (pdcCoverFolderFile.exists()) {
                return null;
            }

            boolean result;
            if (DocumentProviderUtils.needDocumentProcessing(pdcCoverFolderFile)) {
                // Builds path segments relative to the external card for the document API; e.g.
                // "<ext>/DCIM/Cover" becomes "/DCIM/Cover", split into "", "DCIM" and "Cover".
                // replaceFirst treats the card path as a regular expression.
                String relativePath = pdcCoverFolderFile.getAbsolutePath()
                        .replaceFirst(StoragePaths.getInstance(mContext).getExtCardPath(), "");
                String[] groupNames = relativePath.split("/");
                result = DocumentProviderUtils.createDirectories(mContext, groupNames) != null;
            } else {
                result = pdcCoverFolderFile.mkdirs();
            }
            if (!result) {
                return null;
            }

            // Must be set before any super.move call, since getAvailableFileName, moveImpl and
            // updateItemRecord all read getDestinationDir.
            mPDCDestinationDir = pdcCoverFolderFile.getAbsolutePath();

            //check and move children items
            List<AlbumItem> items = PdcQueryHelper.createAlbumItems(mContext,
                    item.getFileUri(), item.getBucketId());
            // An empty child list leaves the new folder created but moves nothing, and null is
            // returned.
            if (items.isEmpty()) {
                mPDCDestinationDir = null;
                return null;
            }
            Uri uri = null;
            // The cover's own result becomes the return value; a failure of the cover does not
            // stop the loop, but a failure of any other child ends it with null.
            for (AlbumItem i : items) {
                if (SomcMediaType.PREDICTIVE_CAPTURE_COVER.equals(i.getSomcMediaType())) {
                    uri = super.move(i, signal);
                } else {
                    if (super.move(i, signal) == null) {
                        uri = null;
                        break;
                    }
                }
            }

            //delete empty PDC cover folder and its entry in db
            File parentFolder = oldPDCFolder.getParentFile();
            // The old folder is removed only when the cover moved and nothing is left in it; the
            // scan then lets the media database drop the old folder path.
            if (uri != null && parentFolder.listFiles().length == 0) {
                if (DocumentProviderUtils.needDocumentProcessing(parentFolder)) {
                    if (!DocumentProviderUtils.deleteDocument(mContext, parentFolder)) {
                        Logger.e("Failed to delete PDC folder.");
                    }
                } else {
                    if (!parentFolder.delete()) {
                        Logger.e("Failed to delete PDC folder.");
                    }
                }
                MediaScannerUtil.scanFileAsync(mContext,
                        new String[]{parentFolder.getPath()});
                mPDCDestinationDir = null;
                return uri;
            }
            mPDCDestinationDir = null;
            return uri;
        }

        @Override
        String getDestinationDir() {
            return mPDCDestinationDir;
        }

        @Override
        String addSuffixToFileName(String filePrefix, String fileExtension) {
            //we should never get here since we do a check for a folder with the same name
            return null;
        }

        /**
         * Reads the base destination through super, not the PDC override, because at this point
         * the override is not yet set; e.g. old folder "/a/DCIM/Cover" and destination "/b/Pics"
         * give "/b/Pics/Cover".
         */
        private File createNewPDCFolder(String oldFolderPath) {
            String oldFolderName = Utils.getFileNameFromPath(oldFolderPath, false);
            return new File(super.getDestinationDir(), oldFolderName);
        }

    }

    /**
     * Moves the main image and then a companion file with the same name but an "MPO" extension.
     */
    private class SoundPhotoStrategy extends MoveStrategyBase {
        SoundPhotoStrategy(String folderAbsolutePath) {
            super(folderAbsolutePath);
        }


        @Override
        public boolean moveImpl(@NonNull String sourceFilePath, @NonNull String destFileName, CancellationSignal signal) {
            // Only the main file's outcome is returned; the companion move is attempted even when
            // the main move failed, and its own result is ignored. Record updating still covers
            // only the main item.
            boolean result = super.moveImpl(sourceFilePath, destFileName, signal);
            sourceFilePath = getMpoFilePath(sourceFilePath);
            destFileName = getMpoFilePath(destFileName);
            super.moveImpl(sourceFilePath, destFileName, signal);

            return result;
        }

        /**
         * Replaces everything after the last dot, e.g. "IMG_1.jpg" becomes "IMG_1.MPO". A suffixed
         * destination name such as "IMG_1_42.jpg" gives "IMG_1_42.MPO", so the pair keeps matching
         * names. A name without a dot is returned unchanged.
         */
        private String getMpoFilePath(String imageFilePath) {
            int dotIndex = imageFilePath.lastIndexOf(".");
            if (dotIndex != -1) {
                imageFilePath = imageFilePath.substring(0, dotIndex + 1) + "MPO";
            }
            return imageFilePath;
        }
    }

    private class MoveStrategyBase implements MoveStrategy {
        private final String mDestinationDir;
        /**
         * Null until the strategist sets it; move relies on both commands having been injected
         * first.
         */
        MoveCommand mMoveCommand;
        UpdateItemRecordCommand mUpdateItemRecordCommand;

        MoveStrategyBase(String folderAbsolutePath) {
            mDestinationDir= folderAbsolutePath;
        }

        @Override
        public Uri move(@NonNull AlbumItem item, CancellationSignal signal) {
            // A failure to find a free name aborts the move before anything on disk changes.
            String destFileName = getAvailableFileName(item.getFileUri());
            if (destFileName == null) {
                return null;
            }

            boolean success = moveImpl(item.getFileUri(), destFileName, signal);
            if (success) {
                // Uses the final, possibly suffixed, name so the record points at where the file
                // actually went.
                return updateItemRecord(item, destFileName);
            }
            return null;
        }

        private Uri updateItemRecord(AlbumItem item, String destFileName) {
            // Goes through getDestinationDir so the PDC override places the path inside the new
            // cover folder.
            String destFilePath = new File(getDestinationDir(), destFileName).getPath();
            return mUpdateItemRecordCommand.updateItemRecord(item, destFilePath);
        }

        /**
         * Overridden by SoundPhotoStrategy to also move the MPO companion.
         */
        boolean moveImpl(@NonNull String sourceFilePath, @NonNull String destFileName, CancellationSignal signal) {
            return mMoveCommand.move(getDestinationDir(), sourceFilePath, destFileName, signal);
        }

        void setMoveCommand(MoveCommand moveWithinMountPoint) {
            mMoveCommand = moveWithinMountPoint;
        }

        void setUpdateItemRecordCommand(UpdateItemRecordCommand updateItemRecordCommandBase) {
            mUpdateItemRecordCommand = updateItemRecordCommandBase;
        }

        String getDestinationDir() {
            return mDestinationDir;
        }

        /**
         * Keeps the source's name when it is free, e.g. "/src/IMG.jpg" becomes "IMG.jpg". A source
         * with an empty name or empty extension yields null and no move.
         */
        String getAvailableFileName(String sourceFilePath) {
            String destFilePrefix = Utils.getFileNameFromPath(sourceFilePath, false);
            String destFileExtension = FileUtils.getFileExtensionFromPath(sourceFilePath);
            if (TextUtils.isEmpty(destFilePrefix) || TextUtils.isEmpty(destFileExtension)) {
                return null;
            }

            String destFileName = String.format("%s.%s", destFilePrefix, destFileExtension);
            File destFile = new File(getDestinationDir(), destFileName);
            if (!destFile.exists()) {
                return destFileName;
            }
            return addSuffixToFileName(destFilePrefix, destFileExtension);
        }

        /**
         * Appends the current time in milliseconds plus the attempt number; with a clock of 1000,
         * "IMG" and "jpg" give "IMG_1001.jpg", then "IMG_1002.jpg", up to ten tries. Only
         * existence is checked; the name is not reserved.
         */
        String addSuffixToFileName(String filePrefix, String fileExtension) {
            long suffix;
            String destFileName;
            File destFile;
            int i;
            for (i = 1; i <= NBR_OF_ITERATIONS; i++) {
                suffix = System.currentTimeMillis() + i;
                destFileName = String.format("%s_%d.%s", filePrefix, suffix, fileExtension);
                destFile = new File(getDestinationDir(), destFileName);
                if (!destFile.exists()) {
                    return destFileName;
                }
            }
            return null;
        }

    }

    /**
     * Drops the item's old record and creates one for the new path, then copies the item's stored
     * values onto it.
     */
    private class UpdateItemRecordCommandBase implements UpdateItemRecordCommand {
        @Override
        public Uri updateItemRecord(AlbumItem item, String destFilePath) {
            ContentResolver cr = mContext.getContentResolver();
            boolean success = MediaFileUtils.removeItemRecord(ContentResolverProxy.create(cr), item);
            // For document-provider sources, a failed removal of the old record is not counted as
            // a failure.
            if (DocumentProviderUtils.needDocumentProcessing(new File(item.getFileUri()))) {
                success = true;
            }
            // Update MediaStore
            Uri newUri = FileTransferHelper.scanFileSync(mContext, destFilePath);
            if (newUri != null) {
                boolean hasCopied = MediaFileUtils.copyValuesFromItem(cr, newUri, item);
                // Returns null if copying values fails or the old record could not be removed,
                // even though the file has already moved and the new record exists.
                if (!hasCopied || !success) {
                    newUri = null;
                }
            } else {
                Logger.w("Cannot copy values because record doesn't exist");
            }

            return newUri;
        }
    }

    /**
     * Used when the source is on a different mount point than the destination, so a plain rename
     * is not possible.
     */
    private class MoveToOtherMountPointKeepingTimestamp implements MoveCommand {
        @Override
        public boolean move(String destFolderAbsolutePath, String sourceFilePath, String destFileName, CancellationSignal signal) {
            File destFile = new File(destFolderAbsolutePath, destFileName);
            File sourceFolder = new File(sourceFilePath);
            // If either side goes through the document provider, only the persisted URI permission
            // is checked. Otherwise both the destination folder and the source's parent must be
            // writable, since the source is removed there.
            if (DocumentProviderUtils.needDocumentProcessing(destFile)
                    || DocumentProviderUtils.needDocumentProcessing(sourceFolder)) {
                if (!DocumentProviderUtils.isPersistableUriPermissionAvailable(mContext)) {
                    return false;
                }
            } else {
                if (!FileUtils.isWritableStorage(mContext, new File(destFolderAbsolutePath))) {
                    return false;
                }
                File file = new File(sourceFilePath);
                if (!FileUtils.isWritableStorage(mContext, file.getParentFile())) {
                    return false;
                }
            }
            // Passes the destination folder both as a path string and as a File, as the helper's
            // signature requires.
            return FileTransferHelper.moveToOtherMountPointKeepingTimestamp(
                    mContext, sourceFilePath, destFileName, destFolderAbsolutePath, new File(destFolderAbsolutePath), signal);
        }
    }

    /**
     * Used when source and destination share a mount point, so a direct rename can usually move
     * the file.
     */
    private class MoveWithinMountPoint implements MoveCommand {


        @Override
        public boolean move(String destFolderAbsolutePath, String sourceFilePath, String destFileName, CancellationSignal signal) {
            return moveWithinMountPoint(destFolderAbsolutePath, sourceFilePath, destFileName, signal);
        }


        private boolean moveWithinMountPoint(String destFolderAbsolutePath, String sourceFilePath, String destFileName, CancellationSignal signal) {
            File sourceFile = new File(sourceFilePath);
            // A missing source is logged and reported as failure instead of leaving an empty
            // destination file behind.
            if (!sourceFile.exists()) {
                Logger.e(sourceFile.getName() + " file does not exist.");
                return false;
            }

            File destFile = new File(destFolderAbsolutePath, destFileName);

            // Document-backed access on either side requires the persisted URI permission before
            // any work starts.
            if ((DocumentProviderUtils.needDocumentProcessing(destFile) || DocumentProviderUtils.needDocumentProcessing(sourceFile))
                    && !DocumentProviderUtils.isPersistableUriPermissionAvailable(mContext)) {
                return false;
            }
            // A document-backed source cannot be renamed directly, so it goes through the helper's
            // move; its size must fit in the destination folder, which the log names as room for a
            // temporary file.
            if (DocumentProviderUtils.needDocumentProcessing(sourceFile)) {
                long requiredSpace = sourceFile.length();
                String freeSpaceDir = destFolderAbsolutePath;
                if (!FileTransferHelper.hasRequiredSpace(freeSpaceDir, requiredSpace)) {
                    Logger.e("There is no space to create tmp file.");
                    return false;
                }
                return FileTransferHelper.moveFile(mContext, sourceFilePath, destFileName, new File(destFolderAbsolutePath), signal);
            }

            try {
                // An empty destination file is created before the rename; only an IOException
                // stops the move here, and the result of createNewFile is not checked.
                destFile.createNewFile();
            } catch (IOException e) {
                Logger.e("Failed to create new file.", e);
                return false;
            }
            // The rename's success is the move's result; on the same mount point it relocates the
            // file without copying its data.
            return sourceFile.renameTo(destFile);
        }


    }

}
