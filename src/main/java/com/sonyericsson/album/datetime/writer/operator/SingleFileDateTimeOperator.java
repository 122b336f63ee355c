/*
 * Rewrites the date and time of one media file through a temporary copy. write copies the source
 * to a temporary file, lets each writer chosen by the base class write the new date from source
 * into the copy, then commitAndRename applies the commit operations in one content provider batch,
 * deletes the copy and rescans the source. The copy is made as a plain file or through the
 * document provider depending on where the source lives, and the same choice decides how it is
 * deleted. Each failure is reported once to the listener and ends the call.
 */
package com.sonyericsson.album.datetime.writer.operator;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.logging.Log;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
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

/**
 * This class is used in order to apply the timestamp to a single file.
 */
public class SingleFileDateTimeOperator extends DateTimeOperator {
    private static final String TAG = "SingleFileWriteOperator";

    private static final String SUFFIX_TEMP_FILE = ".datewrite";
    private final Context mContext;
    private final TargetFileMetadata mTargetFileMetadata;
    private File mSrcFile;
    /**
     * Both set by write; mTmpFile stays non-null until success so the cleanup in write can find
     * it.
     */
    private File mTmpFile;

    public SingleFileDateTimeOperator(@NonNull Context context,
                                      @NonNull TargetFileMetadata targetFileMetadata,
                                      @NonNull DateTimeWriteOperationListener listener) {
        super(targetFileMetadata.getFilePath(), listener);
        mContext = context;
        mTargetFileMetadata = targetFileMetadata;
    }

    @Override
    public void write(DateTimeMetadata dateTimeMetadata) {
        DateTimeWriteStatus commitAndRenameResult;
        mSrcFile = new File(mTargetFileMetadata.getFilePath());
        // Decided once and passed down, so creation, commit and cleanup all use the same storage
        // path.
        final boolean needDocumentProcessing = DocumentProviderUtils.needDocumentProcessing(mSrcFile);
        // The finally block deletes the temporary file on every exit path, unless success has
        // cleared the reference.
        try {
            // create temp file #1
            if (!createTempFile(needDocumentProcessing)) {
                mListener.onWriteOperationFailed(mTargetFileMetadata.getFilePath(),
                        DateTimeWriteStatus.FAILED_NOT_RETRYABLE);
                return;
            }

            // write date info to the temp file #1
            if (mWriters.size() > 0) {
                // Writers run in order on the same source and copy; the first that fails ends the
                // call as not retryable.
                for (IDateTimeWriter writer : mWriters) {
                    if (!writer.writeDateTime(mContext, mSrcFile, mTmpFile, dateTimeMetadata)) {
                        mListener.onWriteOperationFailed(mTargetFileMetadata.getFilePath(),
                                DateTimeWriteStatus.FAILED_NOT_RETRYABLE);
                        return;
                    }
                }
            }

            // commit "mSrcFile" and "temp file #1"
            commitAndRenameResult = commitAndRename(needDocumentProcessing, dateTimeMetadata);
            // A failed batch is reported as retryable, a missing temporary file as not retryable.
            if (commitAndRenameResult != DateTimeWriteStatus.SUCCESS) {
                mListener.onWriteOperationFailed(mTargetFileMetadata.getFilePath(), commitAndRenameResult);
                return;
            }

            // commitAndRename has already deleted the copy, so clearing the reference keeps the
            // finally block from deleting it twice.
            mTmpFile = null;

            mListener.onWriteOperationCompleted(mTargetFileMetadata.getFilePath());
        } finally {
            if (mTmpFile != null) {
                if (needDocumentProcessing) {
                    DocumentProviderUtils.deleteDocument(mContext, mTmpFile);
                } else {
                    mTmpFile.delete();
                }
            }
        }
    }

    /**
     * Gathers every operation from each commit creator for the target URI into one list and
     * applies it under that URI's authority; any RemoteException, OperationApplicationException or
     * runtime error turns into false. With no creators, as for non-JPEG files, the batch is empty.
     */
    private boolean commit(DateTimeMetadata dateTimeMetadata) {
        Uri uri = mTargetFileMetadata.getUri();
        if (uri == null) {
            return false;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (IDateTimeCommitOperationCreator creator : mOperationCreators) {
            ArrayList<ContentProviderOperation> operationsFromCreator;
            // Creators get both files so their operations can refer to the source and the written
            // copy; a null result adds nothing.
            operationsFromCreator = creator.create(uri, mSrcFile, mTmpFile, dateTimeMetadata);
            if (operationsFromCreator != null) {
                for (ContentProviderOperation operation : operationsFromCreator) {
                    operations.add(operation);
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

    private boolean createTempFile(boolean needDocumentProcessing) {
        if (needDocumentProcessing) {
            // The document temporary file has a fixed name beside the source: ".datewrite" put
            // before the source's extension, which the writers choose their format by.
            mTmpFile = new File(mSrcFile.getParentFile(),
                    FileUtils.appendSuffix(SUFFIX_TEMP_FILE, mSrcFile.getName()));
            // mTmpFile is already set here, so even on this failure the cleanup in write attempts
            // to delete it through the provider.
            Uri tmpFileUri = DocumentProviderUtils.createDocument(mContext, mTmpFile);
            if (tmpFileUri == null) {
                return false;
            }
            FileOutputStream outputStream = DocumentProviderUtils.getOutputStream(mContext, tmpFileUri);
            if (outputStream == null) {
                // Removes the empty document at once, since no copy will be written to it.
                DocumentProviderUtils.deleteDocument(mContext, mTmpFile);
                return false;
            } else {
                return FileUtils.copyFile(mSrcFile, outputStream);
            }
        } else {
            try {
                // Here createTempFile inserts a unique part into the name, and the file goes in
                // the source's directory; the name keeps the source's extension.
                mTmpFile = File.createTempFile("tmp_",
                        FileUtils.appendSuffix(SUFFIX_TEMP_FILE, mSrcFile.getName()),
                        mSrcFile.getParentFile());
            } catch (IOException e) {
                Log.e(TAG, "Temp file make error: ", e);
            }
            // mTmpFile stays null only when createTempFile threw, which write reports as not
            // retryable.
            if (mTmpFile == null) {
                return false;
            }
            return FileUtils.copyFile(mSrcFile, mTmpFile);
        }
    }

    /**
     * For documents the copy is checked for null before the commit, for plain files after it. On
     * success the copy is deleted through deleteTmpFile, which picks plain delete or document
     * delete by the file's location, and the source is rescanned synchronously before SUCCESS
     * returns.
     */
    private DateTimeWriteStatus commitAndRename(boolean needDocumentProcessing, DateTimeMetadata dateTimeMetadata) {
        if (needDocumentProcessing) {
            if (mTmpFile == null) {
                return DateTimeWriteStatus.FAILED_NOT_RETRYABLE;
            }
            if (!commit(dateTimeMetadata)) {
                return DateTimeWriteStatus.FAILED_RETRYABLE;
            }
        } else {
            if (!commit(dateTimeMetadata)) {
                return DateTimeWriteStatus.FAILED_RETRYABLE;
            }
            if (mTmpFile == null) {
                return DateTimeWriteStatus.FAILED_NOT_RETRYABLE;
            }
        }
        deleteTmpFile(mContext, mTmpFile);
        MediaScannerUtil.scanFileSync(mContext, mSrcFile.getAbsolutePath());
        return DateTimeWriteStatus.SUCCESS;
    }
}
