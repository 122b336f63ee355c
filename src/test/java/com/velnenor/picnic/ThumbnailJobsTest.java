/*
 * Tests drive an ImageCache built in setUp with one 256 by 256 ARGB_8888 thumbnail config, a
 * "thumbs" directory and memory caching off. Most tests send asynchronous requests whose listener
 * callbacks are bridged to the test thread by a CountDownLatch in retrieve. Other tests go below
 * the cache: they use the metadata provider's image domains, a second default cache provider's
 * index, and source streams from a second cache with an HTTP config, either offline or against a
 * loopback server. The cache from setUp is closed in tearDown after each test.
 */
package com.velnenor.picnic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.velnenor.picnic.disklrucache.ImageWriteValue;
import com.velnenor.picnic.disklrucache.filestore.ImageAndThumbnailCache;
import com.velnenor.picnic.disklrucache.metadata.CacheMetadataProvider;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.disklrucache.metadata.ImageMetadataDomain;
import com.velnenor.picnic.disklrucache.sqlite.DbCacheMetadataProviderFactory;
import com.velnenor.picnic.thumbnailcache.ImageCacheFactory;
import com.velnenor.picnic.thumbnailcache.RequestOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Thumbnails through the image cache as the album builds it (ImageCacheFactory with the default
 * sources and the dynamic priority request order): a request for an image file returns a decoded,
 * downscaled bitmap, the thumbnail is written to the disk cache, and a later request is served
 * from that cache.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailJobsTest {

    /**
     * Used both as the size of the single thumbnail config and as the requested size, so results
     * are checked against it.
     */
    private static final int THUMB_SIZE = 256;
    /**
     * retrieve stores every request under this key, so queries filtered by it find whatever those
     * requests wrote.
     */
    private static final String KEY = "photo-1";

    private Context mContext;
    private File mImage;
    private ImageCache mCache;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mImage = new File(mContext.getFilesDir(), "photo.jpg");
        writeJpeg(mImage, 1200, 900);
        // Memory caching is off, so the cache queries below look at the cached thumbnails under
        // the "thumbs" directory.
        ImageCacheConfig config = new ImageCacheConfig.Builder()
                .addConfig(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888, 10 * 1024 * 1024,
                        4 * 1024 * 1024, 4 * 1024 * 1024)
                .setDefaultConfig(10 * 1024 * 1024, 4 * 1024 * 1024, 4 * 1024 * 1024)
                .setCacheDirectory(new File(mContext.getCacheDir(), "thumbs"))
                .setMemoryCachingEnabled(false)
                .create();
        // The comparator returns 0 for every pair, so no request is ranked above another.
        RequestOrder order = RequestOrder.createDynamicPriorityQueue(
                new Comparator<RequestOrder.RequestInfo>() {
                    @Override
                    public int compare(RequestOrder.RequestInfo lhs, RequestOrder.RequestInfo rhs) {
                        return 0;
                    }
                });
        // The casts on null pick the create overload; no HTTP, content or DRM configuration is
        // given.
        mCache = new ImageCacheFactory(config, order).create(mContext, (HttpCacheConfig) null,
                (ContentCacheConfig) null, (DrmStreamFactory) null);
    }

    @After
    public void tearDown() {
        // tearDown runs after failing tests too, so the cache is closed either way.
        mCache.close();
    }

    @Test
    public void thumbnailIsDecodedScaledAndThenServedFromTheCache() throws Exception {
        Result first = retrieve(mImage.getPath());
        // Using the error's text as the message shows the failure reason if the request failed.
        assertNull(String.valueOf(first.mError), first.mError);
        // The thumbnail must fit in 256 by 256 and be at least 128 wide; for the 1200 by 900
        // source, 256 by 192 passes and 100 by 75 fails.
        assertTrue(first.mWidth <= THUMB_SIZE && first.mHeight <= THUMB_SIZE);
        assertTrue(first.mWidth >= THUMB_SIZE / 2);
        // The reported source size is the decoded file's own size, not the thumbnail's.
        assertEquals(1200, first.mSourceWidth);
        assertEquals(900, first.mSourceHeight);
        // The colour of the photo survives decoding and scaling.
        assertTrue(Color.red(first.mCenterColor) > 200 && Color.green(first.mCenterColor) < 50
                && Color.blue(first.mCenterColor) < 50);

        // The answer can arrive before the thumbnail is stored, so the test polls for it instead
        // of querying once.
        CacheQueryResult cached = awaitCachedThumbnail();
        assertEquals(1, cached.getNumImages());
        String thumbnailFile = cached.getImage(0).getThumbnail(0).getPath();
        assertTrue(new File(thumbnailFile).isFile());

        // With the source gone, only the cache can answer the second request.
        assertTrue(mImage.delete());
        Result second = retrieve(mImage.getPath());
        assertNull(String.valueOf(second.mError), second.mError);
        // The cached answer keeps both the thumbnail width and the original source width.
        assertEquals(first.mWidth, second.mWidth);
        assertEquals(1200, second.mSourceWidth);
    }

    @Test
    public void unknownSchemeAndMissingFileFailThroughTheListener() throws Exception {
        // A scheme that no source handles fails with UNRECOGNIZED_PROTOCOL.
        Result unknown = retrieve("ftp://example/a.jpg");
        assertNotNull(unknown.mError);
        assertEquals(ErrorInfo.ErrorTypes.UNRECOGNIZED_PROTOCOL, unknown.mError.getErrorType());

        // For a missing file only the failure itself is checked, not its error type.
        Result missing = retrieve(new File(mContext.getFilesDir(), "none.jpg").getPath());
        assertNotNull(missing.mError);
        assertFalse(missing.mSuccess);
    }

    @Test
    public void cancelledRequestIsNotAnswered() throws Exception {
        // Either callback counts down, so any answer at all is seen.
        final CountDownLatch answered = new CountDownLatch(1);
        ImageRequest request = new ImageRequest(mImage.getPath(),
                new ImageRequestConfig.Builder(THUMB_SIZE, THUMB_SIZE).create(),
                new ImageCache.ImageListener() {
                    @Override
                    public void onImageRetrieveSuccess(DecodedImage image, Object obj) {
                        answered.countDown();
                    }

                    @Override
                    public void onImageRetrieveFail(ErrorInfo info, Object obj) {
                        answered.countDown();
                    }
                });
        long id = mCache.retrieveImage(request);
        // The cancel races with the worker that may already be handling the request.
        boolean cancelled = mCache.cancelRequest(id);
        // Either the cancel came in time and nothing is answered, or the request had already
        // been answered and there was nothing left to cancel.
        assertEquals(cancelled, !answered.await(2, TimeUnit.SECONDS));
        // After the first cancel, or after an answer, the id no longer refers to a pending
        // request, so a second cancel returns false.
        assertFalse(mCache.cancelRequest(id));
    }

    /**
     * Polls every 50 ms for up to 10 s until an image under KEY has at least one thumbnail.
     */
    private CacheQueryResult awaitCachedThumbnail() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            CacheQueryResult result = mCache.queryCache(new CacheQuery.Builder().filterKey(KEY).create());
            if (result != null && result.getNumImages() > 0
                    && result.getImage(0).getNumThumbnails() > 0) {
                return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("The thumbnail was not written to the cache");
    }

    /**
     * Blocks for up to 20 s until one of the callbacks runs, then returns what it recorded; the
     * callbacks run on another thread.
     */
    private Result retrieve(String path) throws InterruptedException {
        final Result result = new Result();
        final CountDownLatch done = new CountDownLatch(1);
        ImageRequestConfig config = new ImageRequestConfig.Builder(THUMB_SIZE, THUMB_SIZE)
                .setConfig(Bitmap.Config.ARGB_8888).create();
        ImageRequest request = new ImageRequest(path, config, new ImageCache.ImageListener() {
            @Override
            public void onImageRetrieveSuccess(DecodedImage image, Object obj) {
                result.mSuccess = true;
                result.mWidth = image.getWidth();
                result.mHeight = image.getHeight();
                result.mSourceWidth = image.getSourceWidth();
                result.mSourceHeight = image.getSourceHeight();
                Bitmap data = image.getData();
                // Reads the middle pixel; for a 256 by 192 thumbnail that is (128, 96).
                result.mCenterColor = data.getPixel(image.getWidth() / 2, image.getHeight() / 2);
                done.countDown();
            }

            @Override
            public void onImageRetrieveFail(ErrorInfo info, Object obj) {
                result.mError = info;
                done.countDown();
            }
        });
        // Without this key the thumbnail could not be found by the KEY queries.
        request.setCacheKey(KEY);
        mCache.retrieveImage(request);
        // A request that is never answered fails here instead of hanging the test.
        assertTrue("No answer", done.await(20, TimeUnit.SECONDS));
        return result;
    }

    private static void writeJpeg(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The whole bitmap is filled with red, so any pixel of the thumbnail should be red.
        new Canvas(bitmap).drawColor(Color.RED);
        FileOutputStream out = new FileOutputStream(file);
        try {
            // compress returns false when it cannot encode, which would leave a file with no image
            // in it.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out));
        } finally {
            out.close();
        }
    }

    /**
     * Written on the callback thread and read on the test thread after the latch opens; the fields
     * are volatile so those reads see the writes.
     */
    private static final class Result {
        volatile boolean mSuccess;
        volatile ErrorInfo mError;
        volatile int mWidth;
        volatile int mHeight;
        volatile int mSourceWidth;
        volatile int mSourceHeight;
        volatile int mCenterColor;
    }

    @Test
    public void reopenedIndexListsEachThumbnailOnce() throws Exception {
        // Runs one request and waits until a thumbnail exists, so the index has an entry to list.
        assertNull(retrieve(mImage.getPath()).mError);
        awaitCachedThumbnail();
        // A second provider built from its own config, separate from the cache that wrote the
        // thumbnail.
        ImageAndThumbnailCache index = new ImageCacheFactory(new ImageCacheConfig.Builder()
                .setDefaultConfig(10 * 1024 * 1024, 4 * 1024 * 1024, 4 * 1024 * 1024).create())
                .createDefaultCacheProvider(mContext);
        CacheQuery query = new CacheQuery.Builder().filterKey(KEY).create();
        index.open();
        // Waits up to 500 times 20 ms, that is 10 s, for the index to load.
        for (int i = 0; i < 500 && !index.isInMemory(); i++) {
            Thread.sleep(20);
        }
        assertTrue(index.isInMemory());
        index.close();
        // The second open lists the index again; each thumbnail must still be listed once.
        index.open();
        // The loop spins for 3 s while exactly one thumbnail is listed and stops early as soon as
        // the count changes; the assertion after it then catches any duplicate.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end
                && index.query(query).getImage(0).getNumThumbnails() == 1) {
            Thread.sleep(50);
        }
        assertEquals(1, index.query(query).getImage(0).getNumThumbnails());
        index.close();
    }

    @Test
    public void imageDomainsReadTheirOwnRowAndMetadata() throws Exception {
        CacheMetadataProvider provider = new DbCacheMetadataProviderFactory()
                .create(new File(mContext.getCacheDir(), "domains.db"), false);
        ImageMetadataDomain first = provider.createImageDomain("first");
        ImageMetadataDomain second = provider.createImageDomain("second");
        // A domain with a null name sees the rows of every domain, which is why list below returns
        // two records.
        ImageMetadataDomain all = provider.createImageDomain(null);
        first.open();
        second.open();
        all.open();
        try {
            // The same value, with the same key, is put into both named domains; each keeps its
            // own row.
            ImageWriteValue value = new ImageWriteValue(KEY, "http://example/a.jpg");
            value.setExpiresAt(0L);
            first.put(value, "/cache/first/a.jpg", 10, Collections.singletonMap("etag", "1"));
            second.put(value, "/cache/second/a.jpg", 20, Collections.singletonMap("etag", "2"));
            // A named domain returns its own file for the key, not the other domain's.
            assertEquals("/cache/second/a.jpg", second.get(KEY).getFile());
            List<ImageDataRecord> records = all.list();
            assertEquals(2, records.size());
            for (ImageDataRecord record : records) {
                // The file path shows which domain a record came from, and its etag must match
                // that domain: "1" for first and "2" for second. Missing metadata gives null and
                // fails.
                assertEquals(record.getFile().contains("first") ? "1" : "2",
                        record.getMetadata() == null ? null : record.getMetadata().get("etag"));
            }
        } finally {
            // Domains are closed in the reverse of the order they were opened.
            all.close();
            second.close();
            first.close();
        }
    }

    @Test
    public void contentWithoutDataFailsThroughTheListener() throws Exception {
        // Registers NoDataProvider under the authority "nodata" so that content URIs with that
        // authority reach it.
        Robolectric.setupContentProvider(NoDataProvider.class, "nodata");
        // The provider opens no stream, so the request must end in the fail callback; retrieve's
        // timeout catches a request that never answers.
        Result result = retrieve("content://nodata/images/1");
        assertFalse(result.mSuccess);
        assertNotNull(result.mError);
    }

    @Test
    public void offlineSourceStreamMissingFromTheCacheFailsAsPicnicException() throws Exception {
        HttpCacheConfig http = new HttpCacheConfig(60, 0, 1024 * 1024);
        // With offline mode on, the cache has no cached copy to give for the URL below.
        http.setOfflineMode(true);
        // setUp's cache has set up the shared cache database before a second cache opens it.
        mCache.queryCache(new CacheQuery.Builder().filterKey(KEY).create());
        // A second cache with its own "offline" directory, zero sizes for its thumbnail config and
        // a plain queue.
        ImageCache cache = new ImageCacheFactory(new ImageCacheConfig.Builder()
                .addConfig(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888, 0, 0, 0)
                .setCacheDirectory(new File(mContext.getCacheDir(), "offline")).create(),
                RequestOrder.createQueue())
                .create(mContext, http, (ContentCacheConfig) null, (DrmStreamFactory) null);
        try {
            cache.getSourceStream(new ImageSourceRequest("http://127.0.0.1:9/none.jpg"));
            // AssertionError is not caught by the PicnicException handler, so a returned stream
            // fails the test.
            throw new AssertionError("A stream was returned");
        } catch (PicnicException e) {
            // The missing stream must surface as a PicnicException carrying IO_ERROR.
            assertEquals(ErrorInfo.ErrorTypes.IO_ERROR, e.getError().getErrorType());
        } finally {
            cache.close();
        }
    }

    @Test
    public void downloadWithMaxAgeWithoutValueIsStillHandedOut() throws Exception {
        // Port 0 lets the system pick a free port; the socket listens on loopback only, with a
        // backlog of 10.
        final java.net.ServerSocket server = new java.net.ServerSocket(0, 10,
                java.net.InetAddress.getLoopbackAddress());
        // Answers one connection, then ends.
        Thread serving = new Thread(new Runnable() {
            @Override
            public void run() {
                try (java.net.Socket socket = server.accept()) {
                    java.io.BufferedReader in = new java.io.BufferedReader(
                            new java.io.InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                    String line;
                    // Reads header lines until the blank line that ends the request head, or until
                    // the stream ends.
                    while ((line = in.readLine()) != null && !line.isEmpty()) {
                        // Skip the request head.
                    }
                    // The Cache-Control header has max-age with no value; the body is the 3 bytes
                    // "abc", matching Content-Length.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\n"
                            + "Cache-Control: max-age\r\nContent-Length: 3\r\n"
                            + "Connection: close\r\n\r\nabc").getBytes("ISO-8859-1"));
                } catch (IOException e) {
                    // The test fails on the missing answer.
                }
            }
        });
        serving.start();
        // setUp's cache has set up the shared cache database before a second cache opens it.
        mCache.queryCache(new CacheQuery.Builder().filterKey(KEY).create());
        // The plain HTTP config, without offline mode, lets this cache download from the server.
        ImageCache cache = new ImageCacheFactory(new ImageCacheConfig.Builder()
                .addConfig(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888, 0, 0, 0)
                .setCacheDirectory(new File(mContext.getCacheDir(), "online")).create(),
                RequestOrder.createQueue()).create(mContext, new HttpCacheConfig(60, 0, 1024 * 1024),
                (ContentCacheConfig) null, (DrmStreamFactory) null);
        // The URL is built from the server's actual address and picked port.
        try (java.io.InputStream in = cache.getSourceStream(new ImageSourceRequest("http://"
                + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/a.jpg"))) {
            // The whole body must come through even though the max-age header has no value.
            assertEquals("abc", new String(in.readAllBytes(), "ISO-8859-1"));
        } finally {
            cache.close();
            // Closing the server makes a pending accept throw, so the serving thread ends even if
            // no request arrived; the join waits at most 5 s.
            server.close();
            serving.join(5000);
        }
    }

    /** A provider that has no file for any uri: openFile gives null, so no stream opens. */
    public static final class NoDataProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            // Returning null for every uri is the case the content test relies on.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void imageDomainWithoutNameSizesAndAgesEveryDomain() throws Exception {
        CacheMetadataProvider provider = new DbCacheMetadataProviderFactory()
                .create(new File(mContext.getCacheDir(), "sizes.db"), false);
        ImageMetadataDomain first = provider.createImageDomain("first");
        ImageMetadataDomain all = provider.createImageDomain(null);
        first.open();
        all.open();
        try {
            // One row of size 10 with no metadata goes into the "first" domain.
            first.put(new ImageWriteValue(KEY, "http://example/a.jpg"), "/cache/first/a.jpg", 10,
                    null);
            // The unnamed domain sums sizes over every domain, here the single row of 10.
            assertEquals(10, all.getTotalDiskSize());
            // Asking for up to 5 of the oldest images returns the single row that exists.
            assertEquals(1, all.getOldestImages(5).size());
        } finally {
            all.close();
            first.close();
        }
    }
}
