/*
 * Runs the downloader end to end against a small HTTP server on the loopback interface. The server
 * records each request's header lines so the tests can count network hits and check which
 * validators were sent. setUp starts the server thread, builds a validating HTTP service and a
 * download cache under a temporary folder, and pairs them in the downloader; tearDown closes them
 * and stops the server. Every test goes through request, which turns the asynchronous listener
 * into a blocking call returning an Outcome. The status field lets a test switch the server from
 * success to failure midway.
 */
package com.prirevik.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.prirevik.downloader.cache.DownloadCache;
import com.prirevik.downloader.cache.DownloadCacheFactory;
import com.prirevik.onlineservice.OnlineService;
import com.prirevik.onlineservice.http.HttpServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The image library's download job: a URI is fetched over HTTP through the validating online
 * service into the download cache, revalidated with its ETag, and served from the cache when the
 * mode allows it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderJobsTest {

    /**
     * Seventeen bytes of ASCII text, served as the body of every 200 response and compared with
     * what the downloader hands back.
     */
    private static final String BODY = "first image bytes";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private ServerSocket mServer;
    private Thread mServerThread;
    /**
     * Synchronized because the server thread appends while the test thread reads. Each entry holds
     * one request's header lines, lowercased.
     */
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile so a change made by a test is seen by the server thread on its next connection.
     */
    private volatile int mStatus = 200;
    private OnlineService mService;
    private DownloadCache mCache;
    private Downloader mDownloader;
    private String mUrl;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        mServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        mServerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        });
        mServerThread.start();
        mUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + mServer.getLocalPort() + "/photo.jpg";
        // The validation database lives in the temporary folder, so each test starts with an empty
        // one.
        mService = HttpServiceFactory.createStandardValidatingHttpService(2, 1, null,
                mTemp.getRoot() + "/validation/validation.db", RuntimeEnvironment.getApplication(),
                3600, 0, 0L);
        mCache = DownloadCacheFactory.create(mTemp.getRoot() + "/download");
        mDownloader = DownloaderFactory.create();
        mDownloader.setCacheForService(mService, mCache);
    }

    @After
    public void tearDown() throws Exception {
        // Closing the server socket makes the blocked accept throw and the serve loop end, so the
        // join normally returns well before its five seconds.
        mDownloader.close();
        mService.close();
        mServer.close();
        mServerThread.join(5000);
    }

    @Test
    public void downloadIsCachedAndRevalidatedWithItsETag() throws Exception {
        // The first request finds no cached entry and gets the full 200 answer with ETag v1.
        Outcome first = request(DownloadRequestMode.CONDITIONAL_RETURN);
        assertEquals(BODY, first.mData);
        assertEquals("image/jpeg", first.mContentType);

        // max-age=0 made the stored copy stale at once. This request therefore goes to the server
        // with If-None-Match, and the 304 answer is served from the cached body.
        Outcome second = request(DownloadRequestMode.CONDITIONAL_RETURN);
        assertEquals(BODY, second.mData);
        assertEquals(2, mRequests.size());
        assertTrue(mRequests.get(1), mRequests.get(1).contains("if-none-match: \"v1\""));
    }

    @Test
    public void failedDownloadFallsBackToCacheOnlyWhenAlwaysReturn() throws Exception {
        request(DownloadRequestMode.CONDITIONAL_RETURN);
        // From here on the server answers 500 to every request.
        mStatus = 500;

        // CONDITIONAL_RETURN reports the failed revalidation instead of falling back to the cached
        // file.
        Outcome conditional = request(DownloadRequestMode.CONDITIONAL_RETURN);
        assertNull(conditional.mData);
        assertTrue(conditional.mFailure.getMessage(), conditional.mFailure.getMessage().contains("500"));

        // ALWAYS_RETURN hands out the earlier cached body despite the 500.
        Outcome always = request(DownloadRequestMode.ALWAYS_RETURN);
        assertEquals(BODY, always.mData);
    }

    @Test
    public void invalidateCacheFetchesWithoutValidators() throws Exception {
        request(DownloadRequestMode.CONDITIONAL_RETURN);

        // INVALIDATE_CACHE sends no validators, so the server answers with a full 200 rather than
        // a 304.
        Outcome again = request(DownloadRequestMode.INVALIDATE_CACHE);
        assertEquals(BODY, again.mData);
        assertEquals(2, mRequests.size());
        assertTrue(mRequests.get(1), !mRequests.get(1).contains("if-none-match"));
    }

    @Test
    public void localFileWithoutServiceIsHandedOutAsItIs() throws Exception {
        File file = mTemp.newFile("local.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write("local bytes".getBytes(StandardCharsets.UTF_8));
        out.close();

        // With a null service the downloader hands out the local file directly, with no HTTP
        // request.
        Outcome local = request(file.getAbsolutePath(), null, DownloadRequestMode.ALWAYS_RETURN);
        assertEquals("local bytes", local.mData);

        Outcome missing = request(file.getAbsolutePath() + ".gone", null,
                DownloadRequestMode.ALWAYS_RETURN);
        assertNull(missing.mData);
        assertTrue(missing.mFailure instanceof java.io.FileNotFoundException);
        assertTrue(mRequests.isEmpty());
    }

    @Test
    public void validationDatabaseIsSharedOnlyWithSameSettings() throws Exception {
        String path = mTemp.getRoot() + "/shared/validation.db";
        OnlineService one = HttpServiceFactory.createStandardValidatingHttpService(1, 1, null,
                path, RuntimeEnvironment.getApplication(), 60, 10, 0L);
        OnlineService two = HttpServiceFactory.createStandardValidatingHttpService(1, 1, null,
                path, RuntimeEnvironment.getApplication(), 60, 10, 0L);
        try {
            // The same path with 120 in place of 60 is refused while the first two services still
            // hold the database open.
            HttpServiceFactory.createStandardValidatingHttpService(1, 1, null, path,
                    RuntimeEnvironment.getApplication(), 120, 10, 0L);
            fail("a database in use was reused with other settings");
        } catch (IllegalArgumentException expected) {
            // The settings differ from the database in use.
        }
        one.close();
        two.close();
        // Both holders closed the database, so new settings make a new one.
        HttpServiceFactory.createStandardValidatingHttpService(1, 1, null, path,
                RuntimeEnvironment.getApplication(), 120, 10, 0L).close();
    }

    @Test
    public void downloadsGoOnWhenTheValidationDatabaseIsFull() throws Exception {
        // Room for the table and a few rows; the stored entries stay fresh for a minute.
        OnlineService service = HttpServiceFactory.createStandardValidatingHttpService(1, 1, null,
                mTemp.getRoot() + "/full/validation.db", RuntimeEnvironment.getApplication(),
                3600, 60, 65536L);
        // Swapping the downloader's service affects only this test, since setUp builds a fresh
        // downloader for each test.
        mDownloader.setCacheForService(service, mCache);
        StringBuilder name = new StringBuilder();
        // The name is 2000 characters (250 times an eight-character word), so each of the 40
        // distinct URLs stores a long key in the small validation database.
        for (int i = 0; i < 250; i++) {
            name.append("holiday-");
        }
        try {
            for (int i = 0; i < 40; i++) {
                // The server ignores the query, so every URL gets the same body, and each one must
                // still arrive.
                Outcome outcome = request(mUrl + "?" + name + i, service,
                        DownloadRequestMode.ALWAYS_RETURN);
                assertEquals("photo " + i, BODY, outcome.mData);
            }
        } finally {
            service.close();
        }
    }

    private Outcome request(DownloadRequestMode mode) throws Exception {
        return request(mUrl, mService, mode);
    }

    private Outcome request(String uri, OnlineService service, DownloadRequestMode mode)
            throws Exception {
        final Outcome outcome = new Outcome();
        // Counted down on completion, failure or cancellation, so the wait ends whichever callback
        // runs. A cancellation leaves every Outcome field null.
        final CountDownLatch done = new CountDownLatch(1);
        mDownloader.requestData(uri, service, mode, new DownloadRequestListener() {
            @Override
            public void onRequestCompleted(DownloadRequest request, DownloadResult result) {
                try {
                    // The file is read between lock and unlock. An exception there is stored as
                    // the failure rather than escaping on the callback thread.
                    File file = result.lock();
                    outcome.mData = new String(Files.readAllBytes(file.toPath()),
                            StandardCharsets.UTF_8);
                    outcome.mContentType = result.getContentType();
                    result.unlock();
                } catch (Exception e) {
                    outcome.mFailure = e;
                }
                done.countDown();
            }

            @Override
            public void onRequestFailed(DownloadRequest request, Throwable throwable) {
                outcome.mFailure = throwable;
                done.countDown();
            }

            @Override
            public void onRequestCancelled(DownloadRequest request) {
                done.countDown();
            }

            @Override
            public void onRequestProgress(DownloadRequest request, long downloadSize,
                    long expectedSize) {
            }
        }, null);
        // Waits ten seconds at most, so a missing callback fails the test with "no answer" instead
        // of hanging it.
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
        return outcome;
    }

    /**
     * Fields are volatile because the listener writes them on the downloader's thread and the test
     * reads them after the latch.
     */
    private static final class Outcome {
        volatile String mData;
        volatile String mContentType;
        volatile Throwable mFailure;
    }

    /** A one-resource HTTP server: 200 with ETag "v1", 304 for a matching If-None-Match. */
    private void serve() {
        while (!mServer.isClosed()) {
            try {
                Socket socket = mServer.accept();
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    StringBuilder request = new StringBuilder();
                    String line;
                    // Only the header block up to the blank line is read. Lowercasing lets the
                    // tests match header names however the client capitalises them.
                    while ((line = in.readLine()) != null && !line.isEmpty()) {
                        request.append(line.toLowerCase()).append('\n');
                    }
                    mRequests.add(request.toString());
                    OutputStream out = socket.getOutputStream();
                    byte[] body = BODY.getBytes(StandardCharsets.UTF_8);
                    String head;
                    // A non-200 status is checked first, so the error is sent even when the
                    // request carries a matching validator.
                    if (mStatus != 200) {
                        head = "HTTP/1.1 " + mStatus + " Error\r\nContent-Length: 0\r\n";
                        body = new byte[0];
                    } else if (request.indexOf("if-none-match: \"v1\"") >= 0) {
                        head = "HTTP/1.1 304 Not Modified\r\nETag: \"v1\"\r\n";
                        body = new byte[0];
                    } else {
                        // Content-Length is 17 for BODY, and max-age=0 makes every cached copy
                        // need revalidation on the next request.
                        head = "HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nETag: \"v1\"\r\n"
                                + "Cache-Control: max-age=0\r\nContent-Length: " + body.length
                                + "\r\n";
                    }
                    // Connection: close makes the client open a new socket per request, matching
                    // the one-request-per-accept loop.
                    out.write((head + "Connection: close\r\n\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1));
                    out.write(body);
                    out.flush();
                } finally {
                    socket.close();
                }
            } catch (Exception e) {
                // The server socket was closed by tearDown.
            }
        }
    }
}
