/*
 * Runs the whole download of online photos against a local HTTP server. setUp gives the
 * AlbumDownloader singleton a new worker thread, serves two photos on a loopback port, clears the
 * download tables and stores one user with two online-only items pointing at those URLs. Tests
 * open DownloaderActivity, confirm its dialog, then play the download manager: nextRequestId picks
 * each new request, fetch copies the served bytes to its destination, and a DOWNLOAD_COMPLETE
 * broadcast tells the downloader. As the downloader works on its own thread, every check polls,
 * idling the main looper and sleeping until a status, notification or view appears.
 */
package com.sonyericsson.album.online.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.downloader.provider.AlbumDownloadDatabaseHelper;
import com.sonyericsson.album.online.downloader.provider.DownloadContract;
import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.ItemsPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.UserPersister;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloading the online photos: the downloader screen counts the online-only items, asks to
 * confirm, and hands them one by one to the phone's download manager; each finished download is
 * moved into the album's download folder and the download provider records the transaction as
 * completed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AlbumDownloadJobsTest.ShadowLegacyStorageRequest.class,
        AlbumDownloadJobsTest.ReportingMediaScanner.class,
        AlbumDownloadJobsTest.NoSdCardStorageManager.class})
public class AlbumDownloadJobsTest {

    // Bodies the server returns; their lengths are stored as the items' file sizes, and the
    // finished files are compared with them byte for byte.
    private static final byte[] BEACH = "beach photo bytes".getBytes(StandardCharsets.UTF_8);

    private static final byte[] HILL = "hill photo bytes, a little longer"
            .getBytes(StandardCharsets.UTF_8);

    // Bound to port 0, so the system picks a free port; item() reads it back to build each URL.
    private HttpServer mServer;

    private Context mContext;

    // Shadow of the system DownloadManager; the requests the downloader enqueues are read from it
    // by id.
    private ShadowDownloadManager mDownloads;

    // Ids nextRequestId has already returned, so each call hands back a request not seen before.
    private final Set<Long> mHandled = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        mContext = ApplicationProvider.getApplicationContext();
        // The downloader keeps one worker thread for the process; each test's process starts it
        // anew (Robolectric ends the loopers of the previous test).
        HandlerThread worker = new HandlerThread("downloader");
        worker.start();
        ReflectionHelpers.setField(AlbumDownloader.getInstance(), "mThread", worker);
        // mHandler is replaced along with mThread so posted downloader work runs on the thread
        // just started.
        ReflectionHelpers.setField(AlbumDownloader.getInstance(), "mHandler",
                new Handler(worker.getLooper()));
        // The app targets API 28, so the phone gives it the legacy external storage.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        // Loopback only, with port 0 and the default backlog.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/photos/beach", BEACH);
        serve("/photos/hill", HILL);
        mServer.start();
        mDownloads = shadowOf((DownloadManager) mContext.getSystemService(
                Context.DOWNLOAD_SERVICE));

        ContentResolver resolver = mContext.getContentResolver();
        // Start from an empty download database even if an earlier test class left rows.
        resolver.delete(DownloadContract.Downloads.CONTENT_URI, null, null);
        resolver.delete(DownloadContract.Transactions.CONTENT_URI, null, null);
        // The one user gets database id 0, which each item's setUserId(0L) points to.
        new UserPersister(resolver, new User().setDbId(0L).setOnlineId("me").setName("Me"))
                .insert();
        // Two items not present locally, with dates taken 2000 and 1000 and file sizes equal to
        // their served bodies.
        new ItemsPersister(resolver, Arrays.asList(
                item("beach", "beach.jpg", 2000L, BEACH.length),
                item("hill", "hill.jpg", 1000L, HILL.length))).insert();
    }

    @After
    public void tearDown() {
        // Stops at once, with no wait for open exchanges.
        mServer.stop(0);
        // Clears the legacy storage flag that setUp turned on.
        ShadowEnvironment.setIsExternalStorageLegacy(false);
        // The download database is kept open for the process; the next test's process has its
        // own.
        ReflectionHelpers.setStaticField(AlbumDownloadDatabaseHelper.class, "sInstance", null);
    }

    @Test
    public void downloaderScreenDownloadsTheOnlinePhotosIntoTheAlbumFolder() throws Exception {
        startDownloadFromTheScreen();

        // The download manager's part: fetch each handed request and report it complete. After
        // the first photo the status screen, opened from the notification, shows half done.
        completeNextDownload();
        // Two items with one done: the status screen shows 1 of 2, which is progress 50.
        Activity status = openStatusScreen(1);
        ProgressBar bar = (ProgressBar) awaitView(status, R.id.download_progress);
        assertEquals(50, bar.getProgress());
        assertEquals(mContext.getString(R.string.album_downloading_txt),
                ((TextView) awaitView(status, R.id.status_txt)).getText().toString());
        completeNextDownload();

        File folder = DownloaderStorageUtil.getInternalDownloadDirectory(mContext);
        File beach = new File(folder, "beach.jpg");
        File hill = new File(folder, "hill.jpg");
        // Up to 200 rounds, 20 ms apart, waiting for status 4 while the downloader finishes on its
        // worker thread.
        for (int i = 0; i < 200 && transactionStatus() != 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // transaction status 4 = completed, both photos in the album's download folder
        assertEquals(4, transactionStatus());
        assertArrayEquals(BEACH, Files.readAllBytes(beach.toPath()));
        assertArrayEquals(HILL, Files.readAllBytes(hill.toPath()));
        // No request is left in the download manager, so each finished download was removed from
        // it.
        assertEquals(0, mDownloads.getRequestCount());
    }

    @Test
    public void refusedDownloadAbortsTheTransactionAndReportsTheError() throws Exception {
        // Without this path the server answers 404 for hill; the test then marks that request
        // failed instead of fetching it.
        mServer.removeContext("/photos/hill");
        startDownloadFromTheScreen();
        completeNextDownload();
        // The server refuses the second photo: the download manager reports the failure.
        long id = nextRequestId();
        shadowOf(mDownloads.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        mContext.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        for (int i = 0; i < 200 && transactionStatus() != 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // transaction status 3 = canceled; the photo already fetched stays
        assertEquals(3, transactionStatus());
        File folder = DownloaderStorageUtil.getInternalDownloadDirectory(mContext);
        assertTrue(new File(folder, "beach.jpg").exists());
        assertTrue(!new File(folder, "hill.jpg").exists());
        // -1 waits for a notification whose status is ERROR.
        Activity status = openStatusScreen(-1);
        assertEquals(mContext.getString(R.string.album_dialog_body_network_required_download_error_txt),
                ((TextView) awaitView(status, R.id.status_txt)).getText().toString());
    }

    @Test
    public void downloadRequestCarriesThePhotoTitle() throws Exception {
        // No selection, so every item gets the title and whichever request comes first must carry
        // it.
        android.content.ContentValues title = new android.content.ContentValues();
        title.put(Items.Columns.TITLE, "Holiday");
        mContext.getContentResolver().update(Items.CONTENT_URI, title, null, null);
        startDownloadFromTheScreen();
        assertEquals("Holiday", shadowOf(mDownloads.getRequest(nextRequestId())).getTitle());
    }

    @Test
    public void downloadWithNothingToFetchEndsCanceled() throws Exception {
        // With no items stored there is nothing online-only to fetch.
        mContext.getContentResolver().delete(Items.CONTENT_URI, null, null);
        // Starts the downloader directly, skipping the screen and its confirm dialog, with the
        // album's internal download folder as target.
        AlbumDownloader.getInstance().startDownloadAllPmoContents(mContext,
                DownloaderStorageUtil.getInternalDownloadDirectory(mContext).getAbsolutePath());
        Intent stopped = null;
        // getNextStoppedService returns null until a service has stopped, so this polls until the
        // throttle service ends.
        for (int i = 0; i < 200 && stopped == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            stopped = shadowOf((android.app.Application) mContext).getNextStoppedService();
            Thread.sleep(20);
        }
        // the throttle service stops and the notification tells the download was canceled
        assertNotNull(stopped);
        assertEquals(3, transactionStatus());
        // -2 waits for a notification whose status is CANCELED.
        assertNotNull(openStatusScreen(-2));
    }

    private void startDownloadFromTheScreen() throws Exception {
        Activity screen = Robolectric.buildActivity(DownloaderActivity.class,
                new Intent(mContext, DownloaderActivity.class)).setup().get();
        AlertDialog confirm = awaitDialog(screen);
        // The positive button confirms; the screen must then finish with RESULT_OK.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /** Waits for the downloader to hand a request to the download manager; returns its id. */
    private long nextRequestId() throws Exception {
        // Up to 300 rounds of 20 ms, each scanning ids 0 to 99; a request whose id is 100 or more
        // would not be found.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (long id = 0; id < 100; id++) {
                // Skips ids already handed out, so two calls never return the same request.
                if (!mHandled.contains(id) && mDownloads.getRequest(id) != null) {
                    mHandled.add(id);
                    return id;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no download handed over");
    }

    private void completeNextDownload() throws Exception {
        long id = nextRequestId();
        // fetch writes the file and marks the request successful before the broadcast, so the
        // request already reports success when the downloader handles it.
        fetch(mDownloads.getRequest(id));
        mContext.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /**
     * Opens the status screen from the downloader's notification once it shows the given number
     * of completed photos (-1: an error, -2: canceled).
     */
    private Activity openStatusScreen(int completed) throws Exception {
        NotificationManager manager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                // Each downloader notification carries a DownloaderStatus extra in its content
                // intent; notifications without one are skipped.
                Intent intent = n.contentIntent == null ? null
                        : shadowOf(n.contentIntent).getSavedIntent();
                DownloaderStatus status = intent == null ? null
                        : (DownloaderStatus) intent.getSerializableExtra("downloader_status");
                // For completed >= 0 the completed count must match; -1 picks ERROR and -2
                // CANCELED. Example: openStatusScreen(1) returns once a notification reports one
                // photo done.
                if (status != null && (completed < 0
                        ? status.getStatus() == (completed == -1 ? DownloaderStatus.Status.ERROR
                                : DownloaderStatus.Status.CANCELED)
                        : status.getCompletedCount() == completed)) {
                    // Built from the notification's own intent, so the screen shows that same
                    // status.
                    return Robolectric.buildActivity(DownloadStatusDialogActivity.class, intent)
                            .setup().get();
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no downloader notification");
    }

    private View awaitView(Activity status, int id) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The views are looked up in the most recently shown dialog.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.findViewById(id) != null) {
                return dialog.findViewById(id);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("status screen shows no view " + id);
    }

    private int transactionStatus() {
        // Takes the last row in the cursor; moveToLast fails the test if the table is empty.
        Cursor c = mContext.getContentResolver().query(DownloadContract.Transactions.CONTENT_URI,
                null, null, null, null);
        assertNotNull(c);
        try {
            assertTrue(c.moveToLast());
            return c.getInt(c.getColumnIndexOrThrow("status"));
        } finally {
            c.close();
        }
    }

    private AlertDialog awaitDialog(Activity screen) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The confirm dialog lives in a DialogFragment tagged download_dialog and may appear
            // only after the screen's own work, hence the polling.
            DialogFragment fragment = (DialogFragment) screen.getFragmentManager()
                    .findFragmentByTag("download_dialog");
            if (fragment != null && fragment.getDialog() != null) {
                return (AlertDialog) fragment.getDialog();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no confirm dialog");
    }

    private void fetch(DownloadManager.Request request) throws Exception {
        ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
        HttpURLConnection connection =
                (HttpURLConnection) new URL(shadow.getUri().toString()).openConnection();
        // The destination set by ShadowLegacyStorageRequest, whose folder already exists.
        File target = new File(shadow.getDestination().getPath());
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which stops the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
            connection.disconnect();
        }
        shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    private Item item(String onlineId, String fileName, long dateTaken, long size) {
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + mServer.getAddress().getPort() + "/photos/" + onlineId;
        // Each item belongs to user 0, stored in setUp, and its file name is the one the test
        // looks for in the download folder.
        return new Item().setOnlineId(onlineId).setMimeType("image/png").setDateTaken(dateTaken)
                .setData(url).setThumbData(url).setScreenThumbData(url).setFileName(fileName)
                .setFileSize(size).setExistsLocally(false).setUserId(0L).setVisibility(1);
    }

    /**
     * The phone's download request for an app on legacy external storage (the app targets API
     * 28): any folder in the external storage may be the destination, and it is created.
     */
    @Implements(DownloadManager.Request.class)
    public static class ShadowLegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {

        /**
         * The real Request this shadow wraps; the destination is written into it.
         */
        @RealObject
        private DownloadManager.Request mRequest;

        /**
         * The destination becomes a file URI for subPath in the dirType folder under external
         * storage, and the folder is created first so fetch can write there.
         */
        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType,
                String subPath) {
            // On the phone a public directory lies in the external storage directory.
            File dir = new File(Environment.getExternalStorageDirectory(), dirType);
            // Fails the test if the folder can be neither found nor created.
            assertTrue(dir.isDirectory() || dir.mkdirs());
            // Sets the request's mDestinationUri field to the built file URI.
            ReflectionHelpers.setField(mRequest, "mDestinationUri",
                    Uri.withAppendedPath(Uri.fromFile(dir), subPath));
            return mRequest;
        }
    }

    /**
     * The phone's media scanner, which reports each scanned file when done (Robolectric's own
     * scanner only records the paths). There is no media store here, so no row comes back.
     */
    @Implements(MediaScannerConnection.class)
    public static class ReportingMediaScanner {

        /**
         * Calls back once for each path with a null URI, at once on the calling thread.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                // With a null callback there is nothing to report.
                if (callback != null) {
                    callback.onScanCompleted(path, null);
                }
            }
        }
    }

    /** The phone's storage manager on a phone without an SD card: no other volume. */
    @Implements(StorageManager.class)
    public static class NoSdCardStorageManager extends ShadowStorageManager {

        /**
         * Returns a new empty list, so the caller sees no volume at all.
         */
        @Implementation
        protected List<VolumeInfo> getVolumes() {
            return new ArrayList<VolumeInfo>();
        }
    }

    // Registers a path that answers 200 with the fixed body; every request to it gets the same
    // bytes.
    private void serve(String path, final byte[] body) {
        mServer.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Passing body.length sends a fixed Content-Length; 0 here would switch the
                // response to chunked encoding.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }
}
