package com.sonyericsson.album.common.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sonyericsson.album.common.logging.Log;

import java.util.concurrent.CountDownLatch;

/**
 * Utility class to run a media scan on new files.
 */
public class MediaScannerUtil {

    private static final String TAG = "MediaScannerUtil";

    private MediaScannerUtil() { /* static only */ }

    /**
     * Sync version runs the scanning on the current thread.
     *
     * @param context The context to use
     * @param filePath The absolute file path
     * @return The media content uri of the file, or null if scanning failed.
     */
    public static Uri scanFileSync(Context context, String filePath) {
        // An interrupt is logged and turned into null, the same result a failed scan gives.
        try {
            return scanFileSyncOrThrow(context, filePath);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(TAG, "Interrupted while scanning file:" + filePath, e);
        }
        return null;
    }

    /**
     * Sync version of scanning that throws InterruptedException.
     *
     * @param context The context to use
     * @param filePath The file to scan
     * @return The media content uri for the scanned content
     * @throws InterruptedException if interrupted while waiting for scanning to complete
     */
    public static Uri scanFileSyncOrThrow(Context context, String filePath) throws InterruptedException {
        return doScanFileSyncOrThrow(context, filePath, null);
    }

    /**
     * Sync version with possibility to specify mime type, runs the scanning on the current thread.
     *
     * @param context The context to use
     * @param filePath The absolute file path
     * @param mimeType The file mime type, or null to let MediaScanner detect the type
     * @return The media content uri of the file, or null if scanning failed.
     */
    public static Uri scanFileSync(@NonNull Context context, @NonNull String filePath, @Nullable String mimeType) {
        try {
            return scanFileSyncOrThrow(context, filePath, mimeType);
        } catch (InterruptedException e) {
            Log.w(TAG, "Interrupted while scanning file:" + filePath, e);
        }
        return null;
    }

    /**
     * Sync version of scanning that throws InterruptedException.
     *
     * @param context The context to use
     * @param filePath The file to scan
     * @param mimeType The file mime type, or null to let MediaScanner detect the type
     * @return The media content uri for the scanned content
     * @throws InterruptedException if interrupted while waiting for scanning to complete
     */
    private static Uri scanFileSyncOrThrow(Context context, String filePath, String mimeType) throws InterruptedException {
        return doScanFileSyncOrThrow(context, filePath, mimeType);
    }

    /**
     * Blocks the calling thread until the scanner calls back. There is no timeout, and only an
     * interrupt ends the wait early.
     */
    private static Uri doScanFileSyncOrThrow(Context context, String filePath, String mimeType) throws InterruptedException {
        final CountDownLatch countDown = new CountDownLatch(1);
        // A one-element array serves as a mutable holder, because the anonymous listener can only
        // capture effectively final locals.
        final Uri[] result = new Uri[1];

        MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                // The uri is null when the scan fails. It is stored before countDown so the thread
                // released from await sees it.
                result[0] = uri;
                countDown.countDown();
            }
        };

        // A null mimeType inside the array lets the scanner detect the type itself.
        MediaScannerConnection.scanFile(context, new String[] { filePath }, new String[]{mimeType}, listener);

        countDown.await();
        return result[0];
    }

    /**
     * Async version runs the scanning in a background thread.
     *
     * @param context The context to use.
     * @param filePaths The absolute file path
     */
    public static void scanFileAsync(Context context, String[] filePaths) {
        // Passes no mime types and no listener, so the caller never learns the resulting uris or
        // any failures.
        MediaScannerConnection.scanFile(context, filePaths, null, null);
    }
}
