/*
 * Reports whether the system media scanner is running. start() registers a receiver for scanner
 * started/finished broadcasts and a content observer on the scanner URI, and runs one query. Each
 * of these events queues a query task that reads the scanner URI off the main thread. Results
 * return on the main thread, and the listener hears only real transitions. mIsMonitorStarted is
 * shared by start(), stop() and the tasks, so queries that finish after stop() are dropped.
 */
package com.sonyericsson.album.util;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.MainThread;

/**
 * Monitor the state of any ongoing media scans in the system. Use in combination with
 * {@link com.sonyericsson.album.util.MediaScannerStateDelayedNotifier} to get notified of
 * state changes.
 */
public class MediaScannerMonitor {

    /**
     * A media scanner state listener.
     */
    public interface MediaScannerStateListener {

        /**
         * Called when there is a change in the MediaScanner's state.
         * @param isMediaScannerRunning true if MediaScanner is running, else false.
         */
        void onChange(boolean isMediaScannerRunning);
    }

    private final Context mContext;
    private MediaScannerStateListener mListener;
    /**
     * Last state the listener was told about; it is compared against each query result.
     */
    private boolean mIsMediaScannerRunning;
    private boolean mIsMonitorStarted;

    public MediaScannerMonitor(Context context) {
        mContext = context;
    }

    /**
     * Start monitoring media scanner state changes.
     *
     * @param listener The state listener to notify when changes occur.
     */
    @MainThread
    public void start(MediaScannerStateListener listener) {
        mIsMonitorStarted = true;
        // Resetting to false means a first query that finds a scan running notifies the listener,
        // while one that finds no scan stays silent.
        mIsMediaScannerRunning = false;
        mListener = listener;

        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // An IntentFilter with no data scheme matches only intents without data, and these
        // broadcasts carry a file URI, so the scheme is needed for them to arrive.
        filter.addDataScheme(ContentResolver.SCHEME_FILE);
        mContext.registerReceiver(mReceiver, filter);

        mContext.getContentResolver().registerContentObserver(
                MediaStore.getMediaScannerUri(), true, mMediaScannerObserver);

        // A scan may already be running before anything was registered, so the state is read once
        // now.
        queryScanStateAsync();
    }

    /**
     * Stop monitoring media scanner state changes. There will be no further notifications to
     * the specified listener.
     */
    @MainThread
    public void stop() {
        mIsMonitorStarted = false;
        mContext.getContentResolver().unregisterContentObserver(mMediaScannerObserver);
        mContext.unregisterReceiver(mReceiver);
        mListener = null;
    }

    /**
     * @return true if MediaScanner is currently running, else false.
     */
    @MainThread
    public boolean isMediaScannerRunning() {
        return mIsMediaScannerRunning;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
                // Both actions re-query rather than setting the state directly, so the provider
                // decides the reported value.
                queryScanStateAsync();
            } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                queryScanStateAsync();
            }
        }
    };

    /**
     * new Handler() binds to the looper of the thread constructing this monitor, and observer
     * callbacks run there.
     */
    private final ContentObserver mMediaScannerObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            queryScanStateAsync();
        }
    };

    private void queryScanStateAsync() {
        // The serial executor runs the queries one at a time in the order they were queued.
        new QueryScannerStateTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private class QueryScannerStateTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            if (!mIsMonitorStarted) {
                // A task cancelled here skips the query, and AsyncTask calls onCancelled instead
                // of onPostExecute.
                cancel(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (isCancelled()) {
                return false;
            }

            return isMediaScannerRunningSync();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The monitor may have been stopped while the query ran in the background.
            if (mIsMonitorStarted && result != null) {
                notifyChangeIfNecessary(result);
            }
        }
    }

    private boolean isMediaScannerRunningSync() {
        boolean isRunning = false;
        Cursor cursor = QueryWrapper.query(mContext.getContentResolver(), MediaStore
                        .getMediaScannerUri(), new String[]{ MediaStore.MEDIA_SCANNER_VOLUME});
        if (cursor != null) {
            try {

                // The scanner counts as running if any row has a non-null volume. An empty or null
                // cursor gives false.
                while (cursor.moveToNext()) {
                    if (!cursor.isNull(cursor.getColumnIndex(MediaStore.MEDIA_SCANNER_VOLUME))) {
                        isRunning = true;
                        break;
                    }
                }

            } finally {
                cursor.close();
            }
        }
        return isRunning;
    }

    @MainThread
    private void notifyChangeIfNecessary(boolean isMediaScannerRunning) {
        // Repeated identical results, such as two queries both returning true, produce a single
        // onChange call.
        if (mIsMediaScannerRunning != isMediaScannerRunning) {
            mIsMediaScannerRunning = isMediaScannerRunning;
            if (mListener != null) {
                mListener.onChange(mIsMediaScannerRunning);
            }
        }
    }
}
