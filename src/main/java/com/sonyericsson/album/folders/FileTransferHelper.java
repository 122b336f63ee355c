package com.sonyericsson.album.folders;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;

import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.common.util.IOUtils;
import com.sonyericsson.album.debug.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Helper class to perform a file transfer.
 * <p>
 * Do not use this class on the UI thread.
 */
public final class FileTransferHelper {

    /**
     * Copy buffer of 1024 * 1024 = 1048576 bytes, allocated once per moveFile call.
     */
    private static final int ONE_MEBI_BYTE = 1024 * 1024;

    /**
     * Temp name used when the document provider writes the file. For destName "a.jpg" it is
     * ".tmp_a.jpg" in the destination directory.
     */
    private static final String TEMP_PREFIX = ".tmp_";

    private interface IFileForceCloser {
        /**
         * Closes streams.
         * @param inStream InputStream
         * @param outStream OutputStream
         */
        void close(InputStream inStream, OutputStream outStream);
    }

    /**
     * This runs on caller thread.
     * This is used when completes transaction or failed.
     */
    private static class CloserSameThread implements IFileForceCloser {
        @Override
        public void close(InputStream inStream, OutputStream outStream) {
            // Closes the output stream before the input stream, on the calling thread.
            IOUtils.closeSilently(outStream);
            IOUtils.closeSilently(inStream);
        }
    }

    /**
     * This runs on other thread.
     * This is used to interrupt file transferring.
     */
    private static class CloserOtherThread implements IFileForceCloser {
        @Override
        public void close(final InputStream mInStream, final OutputStream mOutStream) {
            // Both closes run on a new thread, so the caller returns without waiting for them.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    IOUtils.closeSilently(mInStream);
                    IOUtils.closeSilently(mOutStream);
                }
            }).start();
        }
    }

    /**
     * Closes the input stream when the cancellation signal is canceled.
     */
    private static class ForceCloseListener implements CancellationSignal.OnCancelListener {
        /**
         * Only the source stream is closed on cancel. The pending or next read in the copy loop
         * then fails with IOException and takes the failure path.
         */
        private final InputStream mInStream;
        /**
         * Creates a new close listener for the specified input stream
         * @param inStream {@code InputStream}
         */
        ForceCloseListener(InputStream inStream) {
            mInStream = inStream;
        }

        @Override
        public void onCancel() {
            // Close on a separate thread so the canceling thread is not blocked.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    IOUtils.closeSilently(mInStream);
                }
            }).start();
        }
    }

    private FileTransferHelper() {
    }

    /**
     * Moves the specified file to another mount point (usually from the Internal Memory to the
     * External SD).
     * This command will not alter the timestamp if the move fails.
     *
     * @param context A {@code Context} used for document provider access.
     * @param src The source file to move.
     * @param dstName The name of the destination file.
     * @param dstDirPath The absolute path of the destination directory.
     * @param dstDir The destination directory.
     * @param cancellationSignal The cancellation signal that will be used to cancel the
     *            transaction.
     * @return {@code true} if this move transfer succeeded, otherwise {@code false}.
     */
    public static boolean moveToOtherMountPointKeepingTimestamp(Context context, String src,
            String dstName, String dstDirPath, File dstDir, CancellationSignal cancellationSignal) {
        // The timestamp is read before the move because a successful move deletes the source.
        // lastModified() gives 0 when the source cannot be read, and then no timestamp is set. A
        // failed setLastModified is only logged, and the move still reports true.
        File temp = new File(src);
        long timestamp = temp.lastModified();
        boolean result = moveFile(context, src, dstName, dstDir, cancellationSignal);
        if (result && timestamp != 0 && !new File(dstDirPath, dstName).setLastModified(timestamp)) {
            Logger.w("Failed to update file timestamp.");
        }

        return result;
    }

    /**
     * Moves the specified file to another mount point.
     *
     * @param context A {@code Context} used for document provider access.
     * @param src The source file to move.
     * @param destName The name of the destination file.
     * @param destDir The destination directory.
     * @param signal The cancellation signal that will be used to cancel the transaction.
     * @return {@code true} if this move transfer succeeded, otherwise {@code false}.
     */
    public static boolean moveFile(Context context, String src,
            String destName, File destDir, CancellationSignal signal) {

        // Closing happens on this thread unless an IOException switches the closer to
        // CloserOtherThread.
        IFileForceCloser closer = new CloserSameThread();
        /** tmp file of destination. */
        File tmpFile = null;
        /** inputStream of source. */
        InputStream inStream = null;
        /** Uri of destination tmp file. */
        Uri destFile = null;
        /** outputStream of destination. */
        FileOutputStream outStream = null;
        File sourceFile = null;
        try {
            // The temp file is always created inside destDir, so the final rename stays within one
            // directory. createTempFile picks a unique name ending in ".tmp". The fixed ".tmp_"
            // name in the document case can collide with an existing file.
            boolean isDocumentProcessing = DocumentProviderUtils.needDocumentProcessing(destDir);
            if (isDocumentProcessing) {
                tmpFile = new File(destDir, TEMP_PREFIX + destName);
            } else {
                tmpFile = File.createTempFile(destName, null, destDir);
            }
            if (isDocumentProcessing) {
                destFile = DocumentProviderUtils.createDocument(context, tmpFile);
                if (destFile != null) {
                    outStream = DocumentProviderUtils.getOutputStream(context, destFile);
                } else {
                    Logger.e("Failed to create new file.");
                    return false;
                }
            } else {
                outStream = new FileOutputStream(tmpFile);
            }
            // Only the document branch can leave outStream null. In that branch destFile is
            // non-null here, so the created document is removed.
            if (outStream == null) {
                DocumentProviderUtils.deleteDocument(context, destFile);
                return false;
            }
            sourceFile = new File(src);
            inStream = new FileInputStream(sourceFile);

            // Cancelling before this point never reaches the listener. It goes to abortTransfer
            // instead.
            if (!signal.isCanceled()) {
                signal.setOnCancelListener(new ForceCloseListener(inStream));

                int size;
                byte[] buffer = new byte[ONE_MEBI_BYTE];
                // Each 1 MiB chunk is synced to storage before the next read, so the data is on
                // disk before the source is deleted.
                while ((size = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, size);
                    outStream.getFD().sync();
                }
                // The source is deleted only after the rename succeeds, so a failed rename leaves
                // the source in place. If the delete fails, false is returned even though the
                // destination already exists.
                boolean result = renameFile(context, new File(destDir, destName), tmpFile, destFile);
                if (result) {
                    result &= deleteFile(context, sourceFile);
                } else {
                    deleteTmpFile(context, destFile, tmpFile);
                }
                return result;
            } else {
                // After aborting, control falls through to the final return false.
                abortTransfer(context, destFile, tmpFile, inStream, outStream);
            }
        } catch (IOException e) {
            // Transfer failed: remove the incomplete destination and close streams on another thread.
            if (FileUtils.isWritableStorage(context, destDir)) {
                if (tmpFile != null) {
                    deleteTmpFile(context, destFile, tmpFile);
                }
            }
            closer = new CloserOtherThread();
        } finally {
            // Runs on every path, including the successful return and after abortTransfer.
            // Clearing the listener keeps a later cancel from closing a stream it no longer owns.
            closer.close(inStream, outStream);
            signal.setOnCancelListener(null);
        }
        return false;
    }

    /**
     * Checks if the specified path has the requested amount of usable free space (in bytes)
     * available.
     *
     * @param path The path to check the free space for.
     * @param requiredSpace The amount of space (in bytes) required.
     * @return {@code true} if the required amount of space is available, {@code false} otherwise.
     */
    public static boolean hasRequiredSpace(String path, long requiredSpace) {
        return hasRequiredSpace(new File(path), requiredSpace);
    }

    /**
     * Checks if the specified path has the requested amount of usable free space (in bytes)
     * available.
     *
     * @param path The path to check the free space for.
     * @param requiredSpace The amount of space (in bytes) required.
     * @return {@code true} if the required amount of space is available, {@code false} otherwise.
     */
    public static boolean hasRequiredSpace(File path, long requiredSpace) {
        // getUsableSpace() reports 0 for a missing path, so a missing path fails here even when
        // requiredSpace is 0.
        if (!path.exists()) {
            return false;
        }
        return path.getUsableSpace() >= requiredSpace;
    }

    /**
     * Points the media store row of a moved file at its new path. A moved file the media store
     * does not know yet is scanned at its new path instead.
     *
     * @param context Context used.
     * @param oldPath the path the file had before the move.
     * @param newPath the path of the file after the move.
     */
    public static void updateMediaStore(Context context, String oldPath, String newPath) {
        if (!new File(newPath).exists()) {
            return;
        }
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.MediaStore.MediaColumns.DATA, newPath);
        int count = context.getContentResolver().update(
                android.provider.MediaStore.Files.getContentUri("external"), values,
                android.provider.MediaStore.MediaColumns.DATA + "=?", new String[] {oldPath});
        if (count == 0) {
            scanFileSync(context, newPath);
        }
    }

    /**
     * Scans the specific file
     * @param context Context used.
     * @param filePathString path of the file to be scanned
     * @return Uri of the file after scanned.
     */
    public static Uri scanFileSync(Context context, @NonNull String filePathString) {
        // Blocks the caller until the scan callback fires. The one-slot array lets the callback
        // hand the Uri back.
        final CountDownLatch latch = new CountDownLatch(1);
        final Uri[] result = new Uri[1];
        MediaScannerConnection.scanFile(
                context,
                new String[]{filePathString},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String data, Uri uri) {
                        if (uri == null) {
                            Logger.w("Error : file scan failed. data=" + data);
                        }
                        result[0] = uri;
                        latch.countDown();
                    }
                });
        try {
            latch.await();
        } catch (InterruptedException e) {
            // On interrupt, the interrupt flag is restored and the method returns whatever was
            // stored so far, possibly null.
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    /**
     * Runs asynchronously. The caller never learns the outcome, and a failure is only logged.
     */
    private static void deleteTmpFile(final Context context, final Uri tmpFileUri, final File tmpFile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (DocumentProviderUtils.needDocumentProcessing(tmpFile)) {
                    // With a null Uri, nothing is deleted in the document case.
                    if (tmpFileUri != null && !DocumentProviderUtils.deleteDocument(context, tmpFileUri)) {
                        Logger.w("Unable to delete temp file.");
                    }
                } else if (!tmpFile.delete()) {
                    Logger.w("Unable to delete temp file.");
                }
            }
        }).start();
    }

    /**
     * Aborts file transfer on the incomplete destination file.
     * @param destFile A Uri of incomplete destination file.
     * @param tmpFile A incomplete destination file.
     * @param inStream InputStream of source file.
     * @param outStream OutputStream of destination file.
     */
    private static void abortTransfer(Context context, Uri destFile, File tmpFile, InputStream inStream, OutputStream outStream) {
        // Closing and deleting start on separate threads, with no order between them.
        new CloserOtherThread().close(inStream, outStream);
        deleteTmpFile(context, destFile, tmpFile);
    }

    /**
     * Rename the file.
     * @param context Context
     * @param dstFile The destination file path.
     * @param tmpFile A temporary renamed-file from source.
     * @param tmpFileUri A uri of the temporary destination file, if any.
     * @return true when success. Otherwise false.
     */
    private static boolean renameFile(Context context, File dstFile, File tmpFile, Uri tmpFileUri) {
        boolean renameResult = false;
        // The document path needs the temp file's Uri. Without it the rename fails and the source
        // is kept.
        if (DocumentProviderUtils.needDocumentProcessing(dstFile)) {
            if (tmpFileUri == null) {
                return false;
            }
            renameResult = DocumentProviderUtils.renameDocument(context, tmpFileUri, dstFile.getName());
        } else {
            renameResult = tmpFile.renameTo(dstFile);
        }
        return renameResult;
    }

    private static boolean deleteFile(Context context, File src) {
        if (DocumentProviderUtils.needDocumentProcessing(src)) {
            return DocumentProviderUtils.deleteDocument(context, src);
        }
        return src.delete();
    }
}
