package com.sonyericsson.album.io;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sonyericsson.album.ContentResolverProxy;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.common.util.IOUtils;
import com.sonyericsson.album.common.util.MediaScannerUtil;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.folders.StorageUtil;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.SelectionSplitter;
import com.sonyericsson.album.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Helpers for moving, copying and deleting media files and their media provider records.
 */
public class MediaFileUtils {

    /**
     * The buffer size of copying.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Always passed by moveFile, so a move across mount points keeps the source's modification
     * time.
     */
    private static final boolean KEEP_LAST_MODIFIED = true;

    /**
     * Polling step for getContentUriForSd. With the 1000 ms timeout this allows at most 50 queries
     * and 50 sleeps.
     */
    private static final long TIME_INTERVAL_QUERY_MILLI_SEC = 20;
    private static final long TIME_OUT_QUERY_MILLI_SEC = 1000;

    /** Hide default Constructor. */
    private MediaFileUtils() {
        // Do nothing
    }

    /**
     * Moves the specified item to the specified folder and update the media provider.
     *
     * @param context the context for executing the operation.
     * @param item the item to move.
     * @param destinationDir the path to the moving destination.
     * @param newName the file new name. Keep old name if this value is empty.
     * @param updateRecord set {@code true}
     *                     to also update the media provider record for the specified item.
     * @return a {@link MediaFileUtils.Result} object containing the moving status
     * (including the new file path).
     * @throws InterruptedException in case that the calling thread was interrupted due to IPC
     *              request. For this the parameter {@code updateRecord } must be {@code true}.
     */
    public static Result moveItem(Context context,
            final AlbumItem item, final String destinationDir,
            final String newName, final boolean updateRecord)
            throws InterruptedException {
        // The file path of the item is used as a plain file system path.
        final String sourcePathName = item.getFileUri();
        final File sourceFile = new File(sourcePathName);
        File destinationFile;

        if (TextUtils.isEmpty(newName)) {
            destinationFile = getDestinationFile(sourceFile, destinationDir);
        } else {
            destinationFile = getDestinationFile(destinationDir, newName);
        }

        Uri uri = null;

        // The file is moved first. The record is updated only if the move succeeded and the
        // destination now exists.
        boolean success = moveFile(context, sourceFile, destinationFile);
        if (success && updateRecord) {
            if (destinationFile.exists()) {
                // Removes the record of the old path and scans the new path. The result counts as
                // a failure when no uri comes back.
                uri = updateItemRecord(context, item, getDestinationFilePath(destinationFile));
                success = uri != null;
            } else {
                Logger.e("Failed to update record for " + destinationFile);
            }
        }
        // The path is reported even on failure. The uri stays null when updateRecord is false.
        return new Result(success, destinationFile.getAbsolutePath(), uri);
    }

    /**
     * Copies the specified item to the specified folder and update the media provider.
     *
     * @param context the context for executing the operation.
     * @param item the item to copy.
     * @param destinationDir the path to the copy destination.
     * @param newName the file new name. Keep old name if this value is empty.
     * @param updateRecord set {@code true}
     *                     to also update the media provider record for the specified item.
     * @return a {@link MediaFileUtils.Result} object containing the copying status
     * (including the new file path).
     * @throws InterruptedException in case that the calling thread was interrupted due to IPC
     *              request. For this the parameter {@code updateRecord} must be {@code true}.
     */
    public static Result copyItem(Context context,
            final AlbumItem item, final String destinationDir,
            final String newName, final boolean updateRecord)
            throws InterruptedException {

        final String sourcePathName = item.getFileUri();
        final File sourceFile = new File(sourcePathName);
        File destinationFile;
        if (TextUtils.isEmpty(newName)) {
            destinationFile = getDestinationFile(sourceFile, destinationDir);
        } else {
            destinationFile = getDestinationFile(destinationDir, newName);
        }

        Uri uri = null;

        // Unlike moveItem, the source record is kept and a second record is created for the copy.
        boolean success = copyFile(context, sourceFile, destinationFile);
        if (success && updateRecord) {
            if (destinationFile.exists()) {
                uri = createItemRecord(context, item, getDestinationFilePath(destinationFile));
                success = uri != null;
            } else {
                Logger.e("Failed to update record for " + destinationFile);
            }
        }
        return new Result(success, destinationFile.getAbsolutePath(), uri);
    }

    /**
     * Only the mount point of file2 is resolved. file1 counts as on the same mount point when its
     * absolute path starts with that string.
     */
    private static boolean isFileOnSameMountPoint(Context context, File file1, File file2) {
        final String mountPoint2 =
                StorageUtil.getMountPointFromPath(context, file2.getAbsolutePath());
        return file1.getAbsolutePath().startsWith(mountPoint2);
    }

    /**
     * Uses the name of the originalFile combined with the {@code targetDirectory} to generate a
     * file for the result.
     * <br>
     * If the resolved name for the resulting file is already taken
     * the name will be suffixed with an increasing integer until
     * a name becomes available (fileName1.txt, fileName2.txt and so on).
     * @param sourceFile The original source file.
     * @param targetDirectory The target directory for the result file.
     * @return a File representing the result file.
     */
    public static File getDestinationFile(final File sourceFile, final String targetDirectory) {
        final String originalName = sourceFile.getName();
        return getDestinationFile(targetDirectory, originalName);
    }

    /**
     * Creates a new filename combining {@paramref directory} and {@paramref file}.
     * <br>
     * If the resolved name for the resulting file is already taken
     * the name will be suffixed with an increasing integer until
     * a name becomes available (fileName1.txt, fileName2.txt and so on).
     * @param directory the directory where the file will reside.
     * @param file the name of the file.
     * @return the new file.
     */
    public static File getDestinationFile(final String directory, final String file) {
        // Picks a file name in the directory that does not clash with an existing file, as
        // described above.
        final Filename target = new Filename(file);
        final File destinationDirectory = new File(directory);
        final File idealTarget = new File(destinationDirectory, target.toString());
        return Filename.suffixIfNeeded(idealTarget);
    }

    /**
     * Moves the source file to the destination file, renaming it when both are on the same
     * mount point and copying it otherwise.
     *
     * @param context the context for executing the operation.
     * @param sourceFile the file to move.
     * @param destinationFile the file containing the new name.
     * @return {@code true} if the operation finished successfully.
     */
    public static boolean moveFile(final Context context, final File sourceFile,
            final File destinationFile) {
        // A move on one mount point is a rename. Otherwise the file is copied through a temporary
        // file and the source is deleted.
        if (isFileOnSameMountPoint(context, sourceFile, destinationFile)) {
            return moveFileOnSameMountPoint(context, sourceFile, destinationFile);
        }
        return moveFileToOtherMountPoint(context, sourceFile, destinationFile,
                KEEP_LAST_MODIFIED);
    }

    /**
     * Copies the source file to the destination file, through the document provider when
     * the destination requires it, and copies the last modified time of the source.
     *
     * @param context the context for executing the operation.
     * @param sourceFile the file to copy.
     * @param destinationFile the file to copy to.
     * @return {@code true} if the operation finished successfully.
     */
    public static boolean copyFile(final Context context, final File sourceFile,
            final File destinationFile) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean isSuccess = false;
        FileChannel in = null;
        FileChannel out = null;
        try {
            inputStream = new FileInputStream(sourceFile);
            in = inputStream.getChannel();
            // Destinations that need the document provider are written through a created document
            // instead of a plain FileOutputStream.
            if (DocumentProviderUtils.needDocumentProcessing(destinationFile)) {
                final Uri documentUri =
                        DocumentProviderUtils.createDocument(context,  destinationFile);
                if (documentUri != null) {
                    final FileOutputStream documentOutputStream =
                            DocumentProviderUtils.getOutputStream(context, documentUri);
                    if (documentOutputStream != null) {
                        out = documentOutputStream.getChannel();
                    } else {
                        // If no stream could be opened, the new empty document is removed. out
                        // stays null and the copy returns false.
                        DocumentProviderUtils.deleteDocument(context, documentUri);
                    }
                }
            } else {
                outputStream = new FileOutputStream(destinationFile);
                out = outputStream.getChannel();
            }
            if (out == null) {
                // This early return skips the timestamp copy below. The finally block still closes
                // the input channel.
                return false;
            }
            final long size = in.size();
            // transferTo may move fewer bytes than requested, so offset grows by the returned
            // count until it reaches the size read before the loop.
            for (long offset = 0; offset < size; offset += in.transferTo(offset, in.size(), out)) {
                // Transfer until the whole source has been written.
            }
            isSuccess = true;
        } catch (final FileNotFoundException e) {
            Logger.e("File not found.", e);
        } catch (final IOException e) {
            Logger.e("Failed to copy.", e);
        } finally {
            IOUtils.closeSilently(in);
            IOUtils.closeSilently(out);
        }

        // This also runs after a caught exception, so a partly written destination still gets the
        // source timestamp.
        if (!destinationFile.setLastModified(sourceFile.lastModified())) {
            Logger.w("Failed to update timestamp of new file.");
        }

        return isSuccess;
    }

    /**
     * Moves the source file to the destination file on the same mount point, either through
     * the document provider or by renaming the file.
     *
     * @param context the context for executing the operation.
     * @param sourceFile the file to rename.
     * @param destinationFile the file containing the new name.
     * @return {@code true} if the operation finished successfully.
     */
    private static boolean moveFileOnSameMountPoint(final Context context, final File sourceFile,
            final File destinationFile) {
        if (!sourceFile.exists()) {
            Logger.e(sourceFile.getName() + " file does not exist.");
            return false;
        }

        boolean isSuccess = false;
        if (DocumentProviderUtils.needDocumentProcessing(destinationFile)) {
            // Read before the move, since the source path stops existing afterwards.
            final long lastModified = sourceFile.lastModified();
            final String name = destinationFile.getName();
            Uri uri = null;
            // With the document provider a new name takes a rename in the source folder first. The
            // document is then moved between the two parent folders.
            if (!sourceFile.getName().equals(name)) {
                uri = DocumentProviderUtils.convertTreeUri(context, sourceFile);
                if (uri != null) {
                    uri = DocumentProviderUtils.renameDocumentUri(context, uri, name);
                }
            } else {
                uri = DocumentProviderUtils.convertTreeUri(context, sourceFile);
            }
            if (uri == null) {
                return false;
            }
            final Uri sourceParentUri =
                    DocumentProviderUtils.convertTreeUri(context, new File(sourceFile.getParent()));
            if (sourceParentUri == null) {
                return false;
            }
            final Uri parentUri =
                    DocumentProviderUtils.convertTreeUri(context,
                            new File(destinationFile.getParent()));
            if (parentUri == null) {
                return false;
            }
            final Uri newUri =
                    DocumentProviderUtils.moveDocument(context, uri, sourceParentUri, parentUri);

            isSuccess = newUri != null;
            if (isSuccess && !destinationFile.setLastModified(lastModified)) {
                Logger.w("Failed to update timestamp of new file.");
            }
        } else {
            boolean created = false;
            try {
                // Only an IOException aborts here. A false return, for example when the file
                // already exists, does not stop the rename.
                created = destinationFile.createNewFile();
            } catch (final IOException e) {
                Logger.e("Failed to create new file.", e);
                return false;
            }
            isSuccess = sourceFile.renameTo(destinationFile);
            if (!isSuccess && created && !destinationFile.delete()) {
                Logger.w("Failed to delete new file : " + destinationFile);
            }
        }
        return isSuccess;
    }

    /**
     * File.lastModified returns 0 when the time cannot be read, so 0 is never written back.
     */
    private static boolean moveFileToOtherMountPoint(final Context context, final File sourceFile,
            final File destinationFile, final boolean keepLastModified) {
        if (!keepLastModified) {
            return moveFileToOtherMountPoint(context, sourceFile, destinationFile);
        }

        final long lastModified = sourceFile.lastModified();
        final boolean isSuccess = moveFileToOtherMountPoint(context, sourceFile, destinationFile);
        if (isSuccess && lastModified != 0
                && !destinationFile.setLastModified(lastModified)) {
            Logger.w("Failed to update timestamp of new file.");
        }

        return isSuccess;
    }

    private static boolean moveFileToOtherMountPoint(final Context context, final File sourceFile,
            final File destinationFile) {
        if (DocumentProviderUtils.needDocumentProcessing(destinationFile)) {
            final boolean copied = copyFile(context, sourceFile, destinationFile);
            if (copied && !sourceFile.delete()) {
                Logger.w("Failed to delete source file.");
            }
            return copied;
        }
        // The destination name serves as the temp file prefix, so it must be at least three
        // characters long.
        final String tempFileName = destinationFile.getName();
        final File directory = destinationFile.getParentFile();
        File tempFile = null;
        boolean isSuccess = false;
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            // Copy into a temporary file next to the destination, then rename it.
            tempFile = File.createTempFile(tempFileName, null, directory);
            input = new FileInputStream(sourceFile);
            output = new FileOutputStream(tempFile);

            final byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            output.flush();
            // The destination appears only after the full copy, through the rename.
            isSuccess = moveFileOnSameMountPoint(context, tempFile, destinationFile);
            // The source is deleted only after the destination is in place. A failed delete still
            // counts as success.
            if (isSuccess && !sourceFile.delete()) {
                Logger.w("Failed to delete source file.");
            }
        } catch (final IOException e) {
            Logger.e("Failed to move file to other mount point.", e);
        } finally {
            IOUtils.closeSilently(output);
            IOUtils.closeSilently(input);
        }

        // After success the temp file has become the destination, so it is removed only on
        // failure.
        if (!isSuccess && tempFile != null && !tempFile.delete()) {
            Logger.w("Failed to delete temporary file : " + tempFile);
        }
        return isSuccess;
    }

    /**
     * Prefers the canonical path for the media scanner. Falls back to the absolute path if
     * resolving fails.
     */
    private static String getDestinationFilePath(final File destinationFile) {
        try {
            return destinationFile.getCanonicalPath();
        } catch (final IOException ex) {
            return destinationFile.getAbsolutePath();
        }
    }

    private static Uri updateItemRecord(final Context context, final AlbumItem item,
            final String newPath) throws InterruptedException {
        final ContentResolver resolver = context.getContentResolver();
        // The old record is removed before the new path is scanned.
        boolean isSuccess = removeItemRecord(ContentResolverProxy.create(resolver), item);
        final Uri uri = MediaScannerUtil.scanFileSyncOrThrow(context, newPath);
        if (uri != null) {
            // The non-short-circuit & still copies the values when the delete failed. The result
            // is then a failure.
            isSuccess = isSuccess & copyValuesFromItem(resolver, uri, item);
        } else {
            Logger.w("Cannot copy values because record doesn't exist");
        }
        return isSuccess ? uri : null;
    }

    private static Uri createItemRecord(final Context context, final AlbumItem item,
            final String newPath) throws InterruptedException {
        final  ContentResolver resolver = context.getContentResolver();
        final Uri uri;
        // From Android Q on, paths outside primary external storage are not scanned. Their record
        // is polled from the provider instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !newPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            uri = getContentUriForSd(resolver, newPath);
        } else {
            uri = MediaScannerUtil.scanFileSyncOrThrow(context, newPath);
        }
        // Starts true, so a missing uri still gives null only because uri itself is null.
        boolean isSuccess = true;
        if (uri != null) {
            isSuccess = isSuccess & copyValuesFromItem(resolver, uri, item);
        } else {
            Logger.w("Cannot create values because record doesn't exist");
        }
        return isSuccess ? uri : null;
    }

    private static Uri getContentUriForSd(final ContentResolver contentResolver,
            final String newPath) throws InterruptedException {
        // All media records are searched. The newest _ID wins when several rows share the path.
        final Uri targetUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        final String dataColumn = MediaStore.Images.Media.DATA;
        final String[] projection = new String[] {MediaStore.Images.Media._ID};
        final String selection = dataColumn + "=?";
        long timeTotal = 0;
        Uri uri = null;
        String[] selectionArgs = new String[] {newPath};
        String sortOrder = MediaStore.Images.ImageColumns._ID + " DESC ";
        // Poll until the record appears or the timeout is reached.
        while (timeTotal < TIME_OUT_QUERY_MILLI_SEC) {
            try (Cursor cursor = contentResolver.query(targetUri,
                    projection, selection, selectionArgs, sortOrder)) {

                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    uri = ContentUris.withAppendedId(targetUri, cursor.getLong(idx));
                    break;
                } else {
                    // An interrupt during the sleep leaves the method as InterruptedException. On
                    // timeout null is returned.
                    Thread.sleep(TIME_INTERVAL_QUERY_MILLI_SEC);
                    timeTotal += TIME_INTERVAL_QUERY_MILLI_SEC;
                }
            }
        }
        return uri;
    }

    /**
     * Removes item from media provider.
     *
     * @param contentResolverProxy the content resolver proxy.
     * @param item the item that will be removed.
     * @return {@code true} if the deletion was successful and {@code false} otherwise.
     */
    public static boolean removeItemRecord(final ContentResolverProxy contentResolverProxy,
            final AlbumItem item) {
        // The media id is the last path segment of the item's content uri.
        final int removedCount = contentResolverProxy.delete(SomcMediaStoreHelper.getContentUri(),
                MEDIA_ID_SELECTION,
                new String[] { item.getContentUri().getLastPathSegment() });
        return removedCount > 0;
    }

    private static final String MEDIA_ID_SELECTION = MediaStore.MediaColumns._ID + "=?";

    /**
     * Copies the item's values to the record of the given uri.
     * image/jpeg : datetaken,  images : somcdatetaken
     */
    public static boolean copyValuesFromItem(final ContentResolver contentResolver, final Uri uri,
            final AlbumItem item) {
        // Private and favorite flags are stored as 0 or 1.
        final ContentValues cValues = new ContentValues();
        cValues.put("isprivate",
                Utils.booleanToInt(item.isPrivate()));
        cValues.put("is_favorite",
                Utils.booleanToInt(item.isFavorite()));

        // Coordinates are written only for geotagged items, so an existing location is not
        // overwritten.
        if (item.hasGeoTag()) {
            cValues.put("latitude", item.getLatitude());
            cValues.put("longitude", item.getLongitude());
        }

        final String mimeType = item.getMimeType();
        // DATE_TAKEN is set only for JPEG images. somcdatetaken is set for every image type when
        // the provider supports it.
        if ("image/jpeg".equals(mimeType)) {
            cValues.put(MediaStore.Images.Media.DATE_TAKEN,
                    item.getDateTaken());
        }

        if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("image")
                && SomcMediaStoreWrapper.isSomcDateTakenAvailable()) {
            cValues.put("somcdatetaken",
                    item.getDateTaken());
        }

        cValues.put("orientation", item.getRotation());

        // Updates the row whose _ID is the last path segment of uri. The result is false when no
        // row matched.
        final int updatedCount = contentResolver.update( SomcMediaStoreHelper.getContentUri(),
                                                        cValues,
                                                        MEDIA_ID_SELECTION,
                                                        new String[] { uri.getLastPathSegment() });
        return updatedCount > 0;
    }

    /**
     * Deletes all items in the collection in bulk.
     *
     * @param contentResolverProxy the content resolver to use.
     * @param contentUri The uri for which the query will target.
     * @param queryParameters An object holding query parameters for the delete operation.
     * @return number of deleted items, 0 if no items were deleted.
     */
    public static int deleteInBulk(final ContentResolverProxy contentResolverProxy,
            final Uri contentUri, final SelectionSplitter queryParameters) {

        // Zero batches returns 0 without any query.
        final int batchCount = queryParameters.getNbrOfBatches();
        int itemsDeleted = 0;
        for (int counter = 0; counter < batchCount; counter++) {
            try {
                itemsDeleted += contentResolverProxy.delete(contentUri,
                        queryParameters.getSelectionForBatch(counter), null);
            } catch (final SQLiteException e) {
                Logger.e("Failed to remove records from media database.", e);
            }
        }
        return itemsDeleted;
    }

    /**
     * Immutable outcome of a move or copy: the success flag, destination path and record uri. The
     * uri may be null.
     */
    public static final class Result {
        private final boolean mSuccess;
        private final String mFilePath;
        private final Uri mContentUri;

        public Result(final boolean success, final String filePath, final Uri contentUri) {
            mSuccess = success;
            mFilePath = filePath;
            mContentUri = contentUri;
        }

        public boolean isSuccess() {
            return mSuccess;
        }

        public String getFilePath() {
            return mFilePath;
        }

        public Uri getContentUri() {
            return mContentUri;
        }

        @Override
        public String toString() {
            return "Result:" + mSuccess + " [Path=" + mFilePath + ", URI=" + mContentUri + "]";
        }
    }
}
