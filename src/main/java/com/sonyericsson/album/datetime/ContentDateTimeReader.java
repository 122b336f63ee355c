package com.sonyericsson.album.datetime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;

import com.sonyericsson.album.datetime.reader.DateTimeReadTask;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class can read date time of content with specific path.
 */
public class ContentDateTimeReader {

    /**
     * A single worker thread runs reads one at a time in submission order, so completions for
     * several paths arrive in the order they were requested.
     */
    private static final int THREAD_SIZE = 1;

    private final Context mAppContext;
    private final DateTimeReaderListener mListener;
    private final ExecutorService mExecutor;
    private Handler mHandler;

    public interface DateTimeReaderListener {
        /**
         * Callback for completion of reading {@link DateTimeMetadata}.
         * Called when completed reading the {@link DateTimeMetadata} of the requested content.
         * This method can be called on the main thread.
         *
         * @param path Identifier for the associated content to be read.
         * @param result Identified date time values of the content.
         *               In case of no date time is identified, the size of list is 0.
         */
        @MainThread
        void onReadCompleted(String path, List<DateTimeMetadata> result);
    }

    public ContentDateTimeReader(Context context, DateTimeReaderListener listener) {
        // Only the application context is kept, so queued reads do not hold an Activity or other
        // short-lived context.
        mAppContext = context.getApplicationContext();
        mListener = listener;
        mExecutor = Executors.newFixedThreadPool(THREAD_SIZE);

        // Results are posted to the main looper so the listener runs on the main thread, as its
        // annotation requires.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Reads from the content of the path to calculate date time {@link DateTimeMetadata} and notifies
     * when it is completed.
     * Can read {@link com.sonyericsson.album.datetime.DateType} list below:
     *  <ul>
     *      <li>{@link com.sonyericsson.album.datetime.DateType#EXIF EXIF}</li>
     *      <li>{@link com.sonyericsson.album.datetime.DateType#FILE_NAME FILE_NAME}</li>
     *      <li>{@link com.sonyericsson.album.datetime.DateType#MEDIA_STORE_DATE_MODIFIED MEDIA_STORE_DATE_MODIFIED}</li>
     *  </ul>
     * Invokes {@link DateTimeReaderListener#onReadCompleted(String, List)} when calculating
     * finished each content.
     *
     * @param path the path of content.
     * @param defaultOffsetMillis offset[msec] to apply when there is no TimeOffset in EXIF metadata.
     */
    public void readDateTime(final String path, long defaultOffsetMillis) {
        // The task runs on the worker thread. Once shutdown() has been called, the executor
        // rejects new tasks with RejectedExecutionException.
        mExecutor.execute(new DateTimeReadTask(mAppContext, path, new DateTimeReadTask.DateTimeReadTaskListener() {
            @Override
            public void onReadTaskCompleted(final String filePath,
                                            final List<DateTimeMetadata> dateTimeMetadataList) {

                // The read finishes on the worker thread, and this post hands the list over to the
                // main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        mListener.onReadCompleted(filePath, dateTimeMetadataList);
                    }
                });
            }

        }, defaultOffsetMillis));
    }

    /**
     * Must be called when ContentDateTimeReader is not needed.
     * After calling, cannot call readDateTime().
     */
    public void shutdown() {
        // Reads already queued still run and still post their callbacks. Only new submissions are
        // refused.
        if (!mExecutor.isShutdown()) {
            mExecutor.shutdown();
        }
    }
}
