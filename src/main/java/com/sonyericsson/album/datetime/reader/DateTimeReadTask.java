package com.sonyericsson.album.datetime.reader;

import android.content.Context;

import com.sonyericsson.album.datetime.DateTimeMetadata;

import java.util.List;

/**
 * The task class to asynchronously calculate {@link DateTimeMetadata}.
 */
public class DateTimeReadTask implements Runnable {

    /**
     * Holds everything the read needs, so the task can run later on an executor thread.
     */
    private final Context mContext;
    private final String mFilePath;
    private final DateTimeReadTaskListener mListener;
    private final long mDefaultDateTimeOffsetMillis;

    public DateTimeReadTask(Context context, String filePath, DateTimeReadTaskListener listener,
                            long defaultDataTimeOffsetMillis) {
        mContext = context;
        mFilePath = filePath;
        mListener = listener;
        mDefaultDateTimeOffsetMillis = defaultDataTimeOffsetMillis;
    }

    public interface DateTimeReadTaskListener {
        /**
         * Callback for calculating finished for each content.
         * This method can be called on an background thread.
         *
         * @param path identifier of the target content.
         * @param result calculating result of the target content.
         */
        void onReadTaskCompleted(String path, List<DateTimeMetadata> result);
    }

    /**
     * Runs on the executor thread. It builds the readers, reads synchronously, then reports the
     * result. The path passed back is the one given at construction, so callers can match results
     * to requests.
     */
    @Override
    public void run() {
        DateTimeReaderManager readerManager = DateTimeReaderManager.create(
                mContext, mFilePath, mDefaultDateTimeOffsetMillis);

        List<DateTimeMetadata> list = readerManager.doRead();

        // The listener is called on this worker thread. If a reader throws, the exception escapes
        // before this line and no callback is sent.
        mListener.onReadTaskCompleted(mFilePath, list);
    }
}
