/*
 * Checks, against the real download provider, that the throttle service moves an existing
 * transaction between running and paused as connectivity broadcasts arrive. A transaction is
 * inserted as running and the service is created. Each broadcast is followed by polling the
 * provider row, because the status changes on another thread. After the service is destroyed, a
 * further loss broadcast must leave the row running.
 */
package com.sonyericsson.album.online.downloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.online.downloader.content.TransactionRecord;
import com.sonyericsson.album.online.downloader.provider.DownloadContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * While a download of all online photos runs, the downloader's throttle pauses it when the
 * network goes and resumes it when the network is back.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadThrottleJobsTest {

    private static final int RUNNING = 1;
    private static final int PAUSED = 2;

    /**
     * Reads one transaction's status by matching the _id column to the last path segment of the
     * URI the insert returned; try-with-resources closes the cursor.
     */
    private static int statusOf(ContentResolver resolver, Uri transaction) {
        try (Cursor cursor = resolver.query(DownloadContract.Transactions.CONTENT_URI, null,
                "_id=?", new String[] {transaction.getLastPathSegment()}, null)) {
            cursor.moveToFirst();
            return TransactionRecord.fromCursor(cursor).getStatus();
        }
    }

    /** The downloader works on its own thread; waits until the transaction has the status. */
    private static int awaitStatus(ContentResolver resolver, Uri transaction, int status)
            throws InterruptedException {
        int current = statusOf(resolver, transaction);
        // Polls at most 100 times with 20 ms sleeps, about two seconds, and idles the main looper
        // each round so posted work runs. It returns the last status read, so on a timeout the
        // assertion shows the status actually reached.
        for (int i = 0; i < 100 && current != status; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            current = statusOf(resolver, transaction);
        }
        return current;
    }

    private static void sendConnectivity(Context context, boolean lost) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost);
        context.sendBroadcast(intent);
        // Idling delivers the broadcast to receivers on the main looper before the caller goes on
        // to poll.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lostNetworkPausesTheRunningDownloadAndItsReturnResumesIt() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ContentResolver resolver = context.getContentResolver();
        Uri transaction = resolver.insert(DownloadContract.Transactions.CONTENT_URI,
                new TransactionRecord(RUNNING, "/sdcard/Download").toContentValues());

        // Only create() is called, and that is enough for the throttle to react to the broadcasts
        // below.
        ServiceController<AlbumDownloaderThrottleService> throttle =
                Robolectric.buildService(AlbumDownloaderThrottleService.class).create();

        sendConnectivity(context, true);
        assertEquals(PAUSED, awaitStatus(resolver, transaction, PAUSED));

        sendConnectivity(context, false);
        assertEquals(RUNNING, awaitStatus(resolver, transaction, RUNNING));

        // Once stopped, the throttle no longer pauses the download.
        throttle.destroy();
        sendConnectivity(context, true);
        // Gives the downloader thread time to make a pause if one were coming; without the sleep
        // the check could pass before any reaction.
        Thread.sleep(200);
        assertEquals(RUNNING, statusOf(resolver, transaction));
    }
}
