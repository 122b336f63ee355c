/*
 * Drives the download-complete path from end to end. The test enqueues a request in the shadow
 * download manager and marks it failed, inserts a reserved row tagged with the online downloader's
 * identifier, then broadcasts DOWNLOAD_COMPLETE with the same id. Because the handling happens off
 * the test thread, the test polls against one shared deadline until the row is gone and a failure
 * toast shows. It then checks that the download manager no longer lists the id. A second test
 * checks that the downloads provider throws on a path it does not serve.
 */
package com.sonyericsson.album.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.download.provider.DownloadContract;
import com.sonyericsson.album.common.download.provider.DownloadContract.ReservedDownloadContentInfo;
import com.sonyericsson.album.online.downloader.OnlineContentDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The download manager's DOWNLOAD_COMPLETE broadcast reaches the manifest receiver, which looks up
 * the reserved row in the downloads provider and hands the id to the module that enqueued it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCompleteJobsTest {

    /**
     * Counts reserved rows whose enqueue_id matches, with a fresh query each call. It is used both
     * to confirm the insert and as the polling condition while the receiver works.
     */
    private static int countRows(Context context, long enqueueId) {
        Cursor cursor = context.getContentResolver().query(
                ReservedDownloadContentInfo.getContentUri(context), null, "enqueue_id=?",
                new String[] {Long.toString(enqueueId)}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void failedOnlineDownloadDropsItsReservedRowAndShowsFailure() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) context.getSystemService(
                Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse("https://example.com/photo.jpg")).setTitle("photo.jpg");
        // The id returned here is both the reserved row's key and the broadcast extra. The shadow
        // request is then set to STATUS_FAILED, so the handler takes its failure branch.
        long enqueueId = manager.enqueue(request);
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request))
                .setStatus(DownloadManager.STATUS_FAILED);

        Uri table = ReservedDownloadContentInfo.getContentUri(context);
        ContentValues values = new ContentValues();
        values.put("enqueue_id", enqueueId);
        // This identifier ties the row to the online downloader, so the id is handed to that
        // module.
        values.put("enqueue_identifier", OnlineContentDownloader.ENQUEUE_IDENTIFIER);
        values.put("file_name", "photo.jpg");
        Uri row = context.getContentResolver().insert(table, values);
        // Getting the single-item type back shows the insert returned a row URI and not the table
        // URI.
        assertEquals(ReservedDownloadContentInfo.CONTENT_ITEM_TYPE,
                context.getContentResolver().getType(row));
        assertEquals(1, countRows(context, enqueueId));

        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, enqueueId));
        // Idling delivers the broadcast to the manifest receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // The handling runs on the proxy's own worker thread.
        long end = System.currentTimeMillis() + 10000;
        // Polls every 50 ms until the row is deleted or the 10-second deadline set above passes.
        while (countRows(context, enqueueId) > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Fails here if the deadline ran out with the row still present.
        assertEquals(0, countRows(context, enqueueId));
        // The toast is posted to the main looper, so each pass idles it. This loop shares the same
        // deadline as the row loop.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(context.getString(R.string.album_toast_download_failed_txt),
                ShadowToast.getTextOfLatestToast());
        // The failed download is removed from the download manager as well.
        Cursor left = manager.query(new DownloadManager.Query().setFilterById(enqueueId));
        // A cursor with no first row means the id was removed from the download manager.
        assertTrue(!left.moveToFirst());
        left.close();
    }

    /**
     * The provider is expected to throw for an unknown table path under its base URI.
     */
    @Test(expected = IllegalArgumentException.class)
    public void downloadsProviderRefusesUnknownTable() {
        Context context = RuntimeEnvironment.getApplication();
        context.getContentResolver().query(Uri.withAppendedPath(
                DownloadContract.getBaseUri(context), "other"), null, null, null, null);
    }
}
