package com.sonyericsson.album.datetime.writer;

import android.content.Context;

import com.sonyericsson.album.datetime.DateTimeMetadata;
import com.sonyericsson.album.datetime.TargetFileMetadata;
import com.sonyericsson.album.datetime.writer.operator.BurstDateTimeOperator;
import com.sonyericsson.album.datetime.writer.operator.DateTimeOperator;
import com.sonyericsson.album.datetime.writer.operator.PdcDateTimeOperator;
import com.sonyericsson.album.datetime.writer.operator.SingleFileDateTimeOperator;

/**
 * Writes a date and time into one item on a worker thread. A burst or predictive capture item is
 * written together with the other files of its group; any other item alone. The listener is called
 * on the worker thread.
 */
public class DateTimeWriteTask implements Runnable {

    private final Context mContext;
    private final TargetFileMetadata mFileMetadata;
    private final DateTimeMetadata mDateTimeMetadata;
    private final DateTimeOperator.DateTimeWriteOperationListener mListener;

    /**
     * Creates the task.
     *
     * @param context the context.
     * @param fileMetadata the item to write to.
     * @param dateTimeMetadata the date and time to write.
     * @param listener told of progress and of the result.
     */
    public DateTimeWriteTask(Context context, TargetFileMetadata fileMetadata,
            DateTimeMetadata dateTimeMetadata,
            DateTimeOperator.DateTimeWriteOperationListener listener) {
        mContext = context;
        mFileMetadata = fileMetadata;
        mDateTimeMetadata = dateTimeMetadata;
        mListener = listener;
    }

    @Override
    public void run() {
        createOperator().write(mDateTimeMetadata);
    }

    private DateTimeOperator createOperator() {
        TargetFileMetadata.Type type = mFileMetadata.getType();
        if (type == TargetFileMetadata.Type.BURST) {
            return new BurstDateTimeOperator(mContext, mFileMetadata, mListener);
        } else if (type == TargetFileMetadata.Type.PREDICTIVE_CAPTURE) {
            return new PdcDateTimeOperator(mContext, mFileMetadata, mListener);
        }
        return new SingleFileDateTimeOperator(mContext, mFileMetadata, mListener);
    }
}
