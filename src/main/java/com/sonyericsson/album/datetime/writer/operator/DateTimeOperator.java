package com.sonyericsson.album.datetime.writer.operator;

import android.content.Context;
import android.media.ExifInterface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.logging.Log;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.common.util.exif.ExifManager;
import com.sonyericsson.album.datetime.DateTimeMetadata;
import com.sonyericsson.album.datetime.DateTimeWriteStatus;
import com.sonyericsson.album.datetime.writer.DateModifiedCommitOperationCreator;
import com.sonyericsson.album.datetime.writer.ExifDateTimeWriter;
import com.sonyericsson.album.datetime.writer.FileModifiedTimeWriter;
import com.sonyericsson.album.datetime.writer.IDateTimeCommitOperationCreator;
import com.sonyericsson.album.datetime.writer.IDateTimeWriter;
import com.sonyericsson.album.datetime.writer.XmpDateWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base for operators that write a date and time into media files.
 */

public abstract class DateTimeOperator {
    private static final String TAG = DateTimeOperator.class.getSimpleName();
    /**
     * Writers run in list order, each reading the source and writing into the same temporary file.
     */
    final List<IDateTimeWriter> mWriters = new ArrayList<>();
    final List<IDateTimeCommitOperationCreator> mOperationCreators = new ArrayList<>();
    final DateTimeWriteOperationListener mListener;

    /**
     * The constructor. It instantiates with the provided listener and selects the writers
     * depending on the file type.
     *
     * @param filePath provided target file to be altered.
     * @param listener DateTimeWriteOperationListener listener
     * @see DateTimeWriteOperationListener
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    DateTimeOperator(@NonNull String filePath,
                     @NonNull DateTimeWriteOperationListener listener) {
        mListener = listener;
        File file = new File(filePath);
        // When the file is missing, both lists stay empty. The multi-file operators then fail
        // without retry, while the single-file operator skips writing.
        if (!file.exists()) {
            return;
        }
        // JPEG files get XMP and EXIF date writers plus a date-modified commit creator. Other
        // files get no commit creator, so their commit batch is empty.
        if (FileUtils.isJpegFileExtension(filePath)) {
            mWriters.add(new XmpDateWriter());
            mWriters.add(new ExifDateTimeWriter());
            mOperationCreators.add(new DateModifiedCommitOperationCreator());
        } else {
            mWriters.add(new FileModifiedTimeWriter());
            // A non-JPEG file gets an EXIF writer only if it already carries an original date tag.
            if (ExifManager.hasExifTag(filePath, ExifInterface.TAG_DATETIME_ORIGINAL)) {
                mWriters.add(new ExifDateTimeWriter());
            }
        }
    }

    protected boolean rename(Context context, final File src, final File dest) {
        return FileUtils.rename(context, src, dest);
    }

    /**
     * Delete the temporary file from the system.
     *
     * @param context Context context.
     * @param file    File file to be deleted.
     */
    protected void deleteTmpFile(Context context, final File file) {
        // Plain files are deleted directly, and paths that need document processing go through the
        // document provider. A failed delete only logs a warning.
        if (!DocumentProviderUtils.needDocumentProcessing(file)) {
            if (!file.delete()) {
                Log.w(TAG, "Could not delete temporary file " + file.getAbsolutePath());
            }
        } else {
            if (!DocumentProviderUtils.deleteDocument(context, file)) {
                Log.w(TAG, "Could not delete temporary file " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Call back when metadata writing is finished.
     * Called on completion, failure or progress of writing the metadata.
     */
    public interface DateTimeWriteOperationListener {
        /**
         * Called when DateTime writing is completed.
         *
         * @param filePath the file path of the DateTime was written to.
         */
        void onWriteOperationCompleted(String filePath);

        /**
         * Called when DateTime writing has failed.
         *
         * @param filePath the file path of the DateTime failed to write.
         * @param status   the status of DateTimeWriteStatus.
         */
        void onWriteOperationFailed(String filePath, DateTimeWriteStatus status);

        /**
         * Called on progress update of DateTime writing operation.
         *
         * @param percentage progress of the operation.
         */
        void onWriteOperationProgress(float percentage);
    }

    /**
     * Writes the date time metadata.
     *
     * @param dateTimeMetadata The DateTimeMetadata.
     */
    public abstract void write(DateTimeMetadata dateTimeMetadata);
}
