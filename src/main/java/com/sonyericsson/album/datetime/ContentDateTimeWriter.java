package com.sonyericsson.album.datetime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.MainThread;

import com.sonyericsson.album.datetime.writer.DateTimeWriteTask;
import com.sonyericsson.album.datetime.writer.operator.DateTimeOperator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class can write the date time to the content with specific path.
 */
public class ContentDateTimeWriter {

    /**
     * One worker thread, so writes run one at a time in the order they were requested.
     */
    private static final int THREAD_SIZE = 1;
    /**
     * Message codes for WriteTaskListenerHandler. Each message carries its payload in msg.obj.
     */
    private static final int MSG_WRITE_COMPLETED = 1;
    private static final int MSG_WRITE_FAILED = 2;
    private static final int MSG_WRITE_PROGRESS = 3;

    public static final int MAX_PROGRESS = 100;

    private final DateTimeWriterListener mListener;
    private final ExecutorService mExecutor;
    private final Handler mHandler;

    /**
     * Class of results for writing of date time.
     */
    public class WriteResult {
        private String mFilePath;
        private long mUtc;
        private DateType mDateType;
        private DateTimeWriteStatus mStatus;

        WriteResult(String filePath, long utc, DateType dateType,
                    DateTimeWriteStatus status) {
            mFilePath = filePath;
            mUtc = utc;
            mDateType = dateType;
            mStatus = status;
        }

        public String getFilePath() {
            return mFilePath;
        }

        public long getUtc() {
            return mUtc;
        }

        public DateType getDateType() {
            return mDateType;
        }

        public DateTimeWriteStatus getStatus() {
            return mStatus;
        }
    }

    public interface DateTimeWriterListener {

        /**
         * Callback for successful completion of writing the date time.
         * This method can be called on the main thread.
         *
         * @param result Date time application result for the media file.
         */
        @MainThread
        void onWriteCompleted(WriteResult result);

        /**
         * Callback for failure of writing the date time.
         * This method can be called on the main thread.
         *
         * @param result Date time application result for the media file.
         */
        @MainThread
        void onWriteFailed(WriteResult result);

        /**
         * Progress update of the date time write.
         * This method can be called on the main thread.
         *
         * @param progress the progress of date time write
         */
        @MainThread
        void onWriteProgress(float progress);
    }

    public ContentDateTimeWriter(DateTimeWriterListener listener) {
        mListener = listener;
        mExecutor = Executors.newFixedThreadPool(THREAD_SIZE);

        // Every listener callback goes through this handler on the main looper, which matches the
        // @MainThread contract.
        mHandler = new WriteTaskListenerHandler(Looper.getMainLooper());
    }

    /**
     * Writes the date time to the content with specific path.
     *
     * @param context Context for accessing application resources.
     * @param fileMetadata Represents the file metadata to be written.
     * @param dateTimeMetaData The date time metadata to write.
     */
    public void writeDateTime(Context context, TargetFileMetadata fileMetadata,
                              final DateTimeMetadata dateTimeMetaData) {
        // The operator callbacks fire on the worker thread. They only build messages and never
        // call mListener directly. The context is passed in per call rather than stored.
        mExecutor.execute(new DateTimeWriteTask(context, fileMetadata, dateTimeMetaData,
                new DateTimeOperator.DateTimeWriteOperationListener() {
                    @Override
                    public void onWriteOperationCompleted(String filePath) {
                        // The UTC time and type come from the requested metadata, while the file
                        // path comes from the operator's report.
                        WriteResult result = new WriteResult(filePath, dateTimeMetaData.getUtcTime(),
                                dateTimeMetaData.getDateType(), DateTimeWriteStatus.SUCCESS);

                        Message msg = mHandler.obtainMessage(MSG_WRITE_COMPLETED, result);
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onWriteOperationFailed(String filePath, DateTimeWriteStatus status) {
                        WriteResult result = new WriteResult(filePath, dateTimeMetaData.getUtcTime(),
                                dateTimeMetaData.getDateType(), status);

                        // The failure status is passed through unchanged, so the listener can tell
                        // the FAILED_RETRYABLE and FAILED_NOT_RETRYABLE cases apart.
                        Message msg = mHandler.obtainMessage(MSG_WRITE_FAILED, result);
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onWriteOperationProgress(float progress) {
                        // The value is boxed to fit msg.obj and unboxed again in handleMessage.
                        Message msg = mHandler.obtainMessage(MSG_WRITE_PROGRESS, Float.valueOf(progress));
                        mHandler.sendMessage(msg);
                    }
                }));
    }

    /**
     * Must be called when ContentDateTimeWriter is not needed.
     * After calling, cannot call writeDateTime().
     */
    public void shutdown() {
        // Writes already queued still run and report. Later writeDateTime() calls are rejected.
        if (!mExecutor.isShutdown()) {
            mExecutor.shutdown();
        }
    }

    private class WriteTaskListenerHandler extends Handler {

        WriteTaskListenerHandler(Looper looper) {

            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Messages without a payload are dropped, so listeners never receive a null result.
            if (msg.obj == null) {
                return;
            }

            switch (msg.what) {
                case MSG_WRITE_COMPLETED:
                    WriteResult mediaWriteResult = (WriteResult) msg.obj;
                    mListener.onWriteCompleted(mediaWriteResult);
                    break;
                case MSG_WRITE_FAILED:
                    WriteResult mediaFailResult = (WriteResult) msg.obj;
                    mListener.onWriteFailed(mediaFailResult);
                    break;
                case MSG_WRITE_PROGRESS:
                    // This cast unboxes the Float sent by onWriteOperationProgress. Any other
                    // payload type would throw ClassCastException.
                    float progress = (float) msg.obj;
                    mListener.onWriteProgress(progress);
                    break;
            }
        }
    }
}
