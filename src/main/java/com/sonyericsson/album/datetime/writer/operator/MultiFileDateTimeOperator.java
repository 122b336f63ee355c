/*
 * Changes the date and time of every file in a capture group so the group keeps its spacing in
 * time. write queries the media store through the subclass's selection, checks free space, copies
 * each file to a temporary copy, runs the base class's writers on each pair, then applies the
 * commit operations for the whole group in one batch and rescans the sources.
 * mGroupFileMetadataList, mSrcFiles and mTempFiles are parallel lists matched by index; from the
 * space check on, every exit calls destroy to clear them and remove temporary files. Progress runs
 * 0, 5, up to 35, up to 95, then 100.
 */
package com.sonyericsson.album.datetime.writer.operator;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.logging.Log;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.common.util.ExternalStorageUtil;
import com.sonyericsson.album.common.util.MediaScannerUtil;
import com.sonyericsson.album.datetime.DateTimeMetadata;
import com.sonyericsson.album.datetime.DateTimeWriteStatus;
import com.sonyericsson.album.datetime.TargetFileMetadata;
import com.sonyericsson.album.datetime.writer.IDateTimeCommitOperationCreator;
import com.sonyericsson.album.datetime.writer.IDateTimeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class designed to alter the timestamp from a series of files belonging to the same group,
 * for example, Burst shot or Predictive Capture.
 */
public abstract class MultiFileDateTimeOperator extends DateTimeOperator {
    private static final String TAG = "MultiFileWriteOperator";

    /**
     * Put before the source's extension in plain temporary file names.
     */
    private static final String SUFFIX_TEMP_FILE = ".datewrite";
    /**
     * Progress shares: 5 for the query, 30 spread over copying, 60 over writing; the last 5 come
     * from the jump to 100 on success.
     */
    private static final int RETRIEVE_GROUP_PROGRESS = 5;
    private static final int CREATE_TMP_FILE_PROGRESS = 30;
    private static final int WRITE_FILE_PROGRESS = 60;
    private final Context mContext;
    private final TargetFileMetadata mTargetFileMetadata;
    /**
     * Filled by retrieveGroupFileMetadata in cursor order; index i here matches mSrcFiles and
     * mTempFiles at i.
     */
    private final List<GroupFileMetadata> mGroupFileMetadataList = new ArrayList<>();
    private List<File> mSrcFiles = new ArrayList<File>();
    private List<File> mTempFiles = new ArrayList<File>();
    /**
     * Document-provider temporary directory, created once per group beside the first source that
     * needs it and removed by destroy.
     */
    private File mTempDir;
    private Uri mUri;
    /**
     * Sum of the SIZE column over the group rows, compared with free space before any copy is
     * made.
     */
    private long mRequireStorageSize;
    private float mProgress;

    MultiFileDateTimeOperator(@NonNull Context context,
                              @NonNull TargetFileMetadata targetFileMetadata,
                              @NonNull DateTimeWriteOperationListener listener) {
        // The base class picks writers and commit creators from the target's path alone, so every
        // group file gets the same set.
        super(targetFileMetadata.getFilePath(), listener);
        mContext = context;
        mTargetFileMetadata = targetFileMetadata;
    }

    @Override
    public void write(DateTimeMetadata dateTimeMetadata) {
        boolean canSaveDate;
        mProgress = 0;
        mListener.onWriteOperationProgress(mProgress);
        if (mWriters == null || mOperationCreators == null) {
            mListener.onWriteOperationFailed(mTargetFileMetadata.getFilePath(),
                    DateTimeWriteStatus.FAILED_NOT_RETRYABLE);
            return;
        }

        // Empty when the target file did not exist at construction, since the base constructor
        // then adds no writers.
        if (mWriters.isEmpty()) {
            mListener.onWriteOperationFailed(mTargetFileMetadata.getFilePath(),
                    DateTimeWriteStatus.FAILED_NOT_RETRYABLE);
            return;
        }

        // Retrieve file group metadata
        retrieveGroupFileMetadata(mTargetFileMetadata);
        mProgress += RETRIEVE_GROUP_PROGRESS;
        mListener.onWriteOperationProgress(mProgress);

        // Empty when the files URI or cursor is null or the query matched no rows.
        if (mGroupFileMetadataList.isEmpty()) {
            mListener.onWriteOperationFailed(mTargetFileMetadata.getFilePath(),
                    DateTimeWriteStatus.FAILED_NOT_RETRYABLE);
            return;
        }

        // For example, three rows of 4 MB each need more than 12 MB free in the target's
        // directory.
        canSaveDate = hasRequiredSpace(mTargetFileMetadata.getFilePath());
        if (!canSaveDate) {
            destroy();
            mListener.onWriteOperationFailed(mTargetFileMetadata.getFilePath(),
                    DateTimeWriteStatus.FAILED_NOT_RETRYABLE);
            return;
        }

        // Convert Source List
        for (GroupFileMetadata data : mGroupFileMetadataList) {
            // Built in list order so each source sits at the index of its metadata.
            mSrcFiles.add(new File(data.mFilePath));
        }

        if (mSrcFiles.isEmpty()) {
            destroy();
            mListener.onWriteOperationFailed(mTargetFileMetadata.getFilePath(),
                    DateTimeWriteStatus.FAILED_NOT_RETRYABLE);
            return;
        }

        // Make temporary files
        canSaveDate = true;
        int size = mSrcFiles.size();
        // Taken from the first file only; the whole group is then copied, committed and cleaned up
        // the same way.
        boolean needDocumentProcessing = DocumentProviderUtils.needDocumentProcessing(mSrcFiles.get(0));
        for (int i = 0; i < size; i++) {
            if (!createTempFile(mSrcFiles.get(i), needDocumentProcessing)) {
                canSaveDate = false;
                break;
            }
            // For example, with 4 files, after the second copy: 5 + (int) (2 / 4 * 30) = 20.
            int percent = i + 1;
            mListener.onWriteOperationProgress(
                    mProgress + ((int) (((float) percent / (float) size) * CREATE_TMP_FILE_PROGRESS)));
        }
        // A copy that fails after creation still leaves its entry in mTempFiles, because
        // createTempFile adds it before copying; destroy then deletes what was made.
        if (!canSaveDate || mTempFiles.isEmpty() || mSrcFiles.size() != mTempFiles.size()) {
            destroy();
            mListener.onWriteOperationFailed(mTargetFileMetadata.getFilePath(),
                    DateTimeWriteStatus.FAILED_NOT_RETRYABLE);
            return;
        }

        // Only completed stages are stored; the write loop adds its own share on top.
        mProgress += CREATE_TMP_FILE_PROGRESS;
        if (!writeDateTimeIntoFile(mTargetFileMetadata, dateTimeMetadata)) {
            destroy();
            mListener.onWriteOperationFailed(mTargetFileMetadata.getFilePath(),
                    DateTimeWriteStatus.FAILED_NOT_RETRYABLE);
            return;
        }
        // Failed commits come back as retryable and are passed to the listener as they are.
        DateTimeWriteStatus status = commitAndRename(needDocumentProcessing, dateTimeMetadata);
        if (status != DateTimeWriteStatus.SUCCESS) {
            destroy();
            mListener.onWriteOperationFailed(mTargetFileMetadata.getFilePath(), status);
            return;
        }

        // Success also ends with destroy, which removes the temporary copies after the batch has
        // been applied.
        destroy();
        mListener.onWriteOperationProgress(100);
        mListener.onWriteOperationCompleted(mTargetFileMetadata.getFilePath());
    }

    /**
     * True only if free space in the file's parent directory is strictly greater than the summed
     * group size.
     */
    private boolean hasRequiredSpace(String filePath) {
        long storageSize = new File(filePath).getParentFile().getFreeSpace();
        return (storageSize > mRequireStorageSize);
    }

    /**
     * Adds the new copy to mTempFiles before copying, so the lists stay aligned and destroy can
     * find it; returns false when the copy cannot be made or filled.
     */
    private boolean createTempFile(File srcFile, boolean needDocumentProcessing) {
        if (needDocumentProcessing) {
            // Create temporary directory if it doesn't exist.
            if (mTempDir == null || !mTempDir.exists()) {
                // Made on the first call, or again if it has since disappeared; later files reuse
                // it.
                mTempDir = createTmpDirectory(srcFile);
            }
            if (mTempDir == null) {
                return false;
            }

            // Create temporary file to the directory
            File destFile = new File(mTempDir, "tmp_" + srcFile.getName());
            Uri destUri = DocumentProviderUtils.createDocument(mContext, destFile);
            if (destUri == null) {
                return false;
            }
            FileOutputStream outputStream = DocumentProviderUtils.getOutputStream(mContext, destUri);
            if (outputStream == null) {
                // The document exists but cannot be written, so it is removed before failing; it
                // was never added to mTempFiles.
                DocumentProviderUtils.deleteDocument(mContext, destFile);
                return false;
            }
            mTempFiles.add(destFile);
            return FileUtils.copyFile(srcFile, outputStream);
        } else {
            File destFile = null;
            try {
                // createTempFile inserts a unique part between prefix and suffix; the name keeps
                // the source's extension, which the writers choose their format by.
                destFile = File.createTempFile("tmp_",
                        FileUtils.appendSuffix(SUFFIX_TEMP_FILE, srcFile.getName()),
                        srcFile.getParentFile());
            } catch (IOException e) {
                Log.e(TAG, "Temp file make error: ", e);
            }
            if (destFile == null) {
                return false;
            }
            mTempFiles.add(destFile);
            return FileUtils.copyFile(srcFile, destFile);
        }
    }

    /**
     * Reads path, date taken, size, id and volume for every matching row, adding each to the group
     * list and its size to mRequireStorageSize. A null URI or cursor leaves the list empty, which
     * write reports as a failure.
     */
    private void retrieveGroupFileMetadata(TargetFileMetadata targetFileMetadata) {
        Uri uri;
        uri = MediaStore.Files.getContentUri("external");

        if (uri == null) {
            return;
        }
        String[] projection = {
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_TAKEN,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.VOLUME_NAME
        };
        Cursor cursor = mContext.getContentResolver().query(uri,
                projection,
                getSelection(),
                getSelectionArgs(targetFileMetadata), null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                final int dataIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                final int dateTakenIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_TAKEN);
                final int fileSizeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
                final String filePath = cursor.getString(dataIndex);
                final long dateTaken = cursor.getLong(dateTakenIndex);
                final long targetFileId = cursor
                        .getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                final String volume_name = cursor
                        .getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.VOLUME_NAME));

                // Each row gets its own item URI in the Images collection of its volume, which the
                // commit creators receive.
                final Uri filesUri = MediaStore.Images.Media.getContentUri(volume_name, targetFileId);
                mRequireStorageSize += cursor.getLong(fileSizeIndex);
                mGroupFileMetadataList.add(new GroupFileMetadata(filesUri, filePath, dateTaken));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * For each index, derives the file's own date from the master date, then runs every writer
     * from source to temporary copy. All writers run for a file even after one fails; the loop
     * stops after that file and returns false.
     */
    private boolean writeDateTimeIntoFile(TargetFileMetadata masterTargetFileMetadata,
                                          DateTimeMetadata masterDateTimeMetadata) {
        boolean callSuccess = true;
        int size = mSrcFiles.size();
        for (int i = 0; i < size; i++) {
            File srcFile = mSrcFiles.get(i);
            File dstFile = mTempFiles.get(i);
            GroupFileMetadata groupFileMetadata = mGroupFileMetadataList.get(i);
            DateTimeMetadata fileDateTimeMetadata = getDateTimeMetadataForGroupFile(
                    masterTargetFileMetadata, masterDateTimeMetadata, groupFileMetadata);

            for (IDateTimeWriter writer : mWriters) {
                if (!writer.writeDateTime(mContext, srcFile, dstFile, fileDateTimeMetadata)) {
                    callSuccess = false;
                }
            }
            if (!callSuccess) {
                break;
            }

            int percent = i + 1;
            // For example, with mProgress at 35 and four files, finishing the third reports 35 +
            // (int) (3 / 4 * 60) = 80.
            mListener.onWriteOperationProgress(
                    mProgress + ((int) (((float) percent / (float) size) * WRITE_FILE_PROGRESS)));
        }
        return callSuccess;
    }

    /**
     * Collects the operations from every creator for every group file into a single batch, applied
     * under the authority of the target's URI. Any RemoteException, OperationApplicationException
     * or runtime error gives false; with no creators, as for non-JPEG targets, the batch is empty.
     */
    private boolean commit(TargetFileMetadata masterTargetFileMetadata,
                           DateTimeMetadata masterDateTimeMetadata) {
        int size = mSrcFiles.size();
        Uri uri = mTargetFileMetadata.getUri();
        if (uri == null) {
            return false;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            GroupFileMetadata groupFileMetadata = mGroupFileMetadataList.get(i);
            DateTimeMetadata fileDateTimeMetadata = getDateTimeMetadataForGroupFile(
                    masterTargetFileMetadata, masterDateTimeMetadata, groupFileMetadata);
            for (IDateTimeCommitOperationCreator creator : mOperationCreators) {
                ArrayList<ContentProviderOperation> operationsFromCreator;
                operationsFromCreator = creator.create(groupFileMetadata.mUri,
                        mSrcFiles.get(i), mTempFiles.get(i), fileDateTimeMetadata);
                if (operationsFromCreator != null) {
                    for (ContentProviderOperation operation : operationsFromCreator) {
                        operations.add(operation);
                    }
                }
            }
        }
        ContentResolver resolver = mContext.getContentResolver();
        try {
            resolver.applyBatch(uri.getAuthority(), operations);
        } catch (RemoteException | OperationApplicationException | RuntimeException e) {
            return false;
        }
        return true;
    }

    /**
     * Shifts the master time by the gap in date taken, so each file keeps its distance from the
     * target. For example, target taken at 10000, file at 9000, new master time 50000: the gap is
     * 1000 and the file gets 49000. Date type and time offset are copied from the master.
     */
    private DateTimeMetadata getDateTimeMetadataForGroupFile(
            TargetFileMetadata masterTargetFileMetadata,
            DateTimeMetadata masterDateTimeMetadata,
            GroupFileMetadata groupFileMetadata) {

        long dateTakenTimeDifference = masterTargetFileMetadata.getDateTaken()
                - groupFileMetadata.mDateTaken;
        long utcTime = masterDateTimeMetadata.getUtcTime() - dateTakenTimeDifference;
        return new DateTimeMetadata(
                masterDateTimeMetadata.getDateType(),
                utcTime,
                masterDateTimeMetadata.getTimeOffset());
    }

    /**
     * Tries every pair even after a failure; &= makes the result false if any rename failed.
     */
    private boolean rename() {
        int size = mSrcFiles.size();
        boolean renameResult = true;
        for (int i = 0; i < size; i++) {
            renameResult &= rename(mContext, mSrcFiles.get(i), mTempFiles.get(i));
        }
        return renameResult;
    }

    /**
     * Clears all three lists and deletes plain temporary files one by one; document temporary
     * files are not deleted here individually, only the shared temporary directory through
     * deleteTmpFile.
     */
    private void destroy() {
        mGroupFileMetadataList.clear();
        mSrcFiles.clear();
        if (!mTempFiles.isEmpty()) {
            for (File file : mTempFiles) {
                if (!DocumentProviderUtils.needDocumentProcessing(file)) {
                    file.delete();
                }
            }
        }
        mTempFiles.clear();
        if (mTempDir != null) {
            deleteTmpFile(mContext, mTempDir);
        }
    }

    /**
     * Both branches commit the same way, and a failed batch returns retryable. On success every
     * source is rescanned synchronously, one by one, before SUCCESS returns.
     */
    private DateTimeWriteStatus commitAndRename(boolean needDocumentProcessing, DateTimeMetadata dateTimeMetadata) {
        boolean commitResult = true;
        if (needDocumentProcessing) {
            commitResult = commit(mTargetFileMetadata, dateTimeMetadata);
            if (commitResult == false) {
                return DateTimeWriteStatus.FAILED_RETRYABLE;
            }
        } else {
            commitResult = commit(mTargetFileMetadata, dateTimeMetadata);
            if (commitResult == false) {
                return DateTimeWriteStatus.FAILED_RETRYABLE;
            }
        }
        int size = mSrcFiles.size();
        for (int i = 0; i < size; i++) {
            MediaScannerUtil.scanFileSync(mContext, mSrcFiles.get(i).getAbsolutePath());
        }
        return DateTimeWriteStatus.SUCCESS;
    }

    abstract String[] getSelectionArgs(TargetFileMetadata targetFileMetadata);

    abstract String getSelection();

    /**
     * Builds the path of a tmp directory beside the source, strips the storage root and the
     * external card's volume UUID to get the relative directory names, and asks the document
     * provider to create them. For example, /storage/1234-ABCD/DCIM/Burst/tmp gives DCIM, Burst,
     * tmp. Returns null when creation fails.
     */
    private File createTmpDirectory(File srcFile) {
        // remove storage directory
        File tmpDir = new File(srcFile.getParentFile() + "/tmp");
        String tempDirPath = tmpDir.getAbsolutePath();
        String uuid = ExternalStorageUtil.getUuid(mContext, ExternalStorageUtil.getExtCardPath(mContext));
        String[] pathDirectories;
        pathDirectories = tempDirPath.replaceFirst(Environment.getStorageDirectory() + "/" + uuid + "/", "").split("/");
        Uri uri = DocumentProviderUtils.createDirectories(mContext, pathDirectories);
        if (uri == null) {
            return null;
        }
        return tmpDir;
    }

    /**
     * Per-row data from the query: the item URI for commit, the path to copy, and the date taken
     * for the time shift.
     */
    private static class GroupFileMetadata {
        private final Uri mUri;
        private final String mFilePath;
        private final long mDateTaken;

        GroupFileMetadata(final Uri uri, final String filePath, final long dateTaken) {
            mUri = uri;
            mFilePath = filePath;
            mDateTaken = dateTaken;
        }
    }
}
