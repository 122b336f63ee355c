package com.prirevik.tile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import com.prirevik.tile.producer.TileKey;
import com.prirevik.tile.producer.TileProducer;
import com.prirevik.tile.util.TileSystemPriority;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Tiles of a large image as the fullscreen viewer requests them from the tile system: each
 * request names a tile and a level, and the tile is decoded from the matching region of the image
 * at the level's scale. Coarsest-level tiles are saved and read back from storage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileJobsTest {

    private static final int TILE_SIZE = 256;
    /** 2048 px wide: 2^3 tiles of 256 px, so level 0 is downscaled by 8. */
    private static final int MAX_DOWNSCALING_POWER = 3;

    private File mStorage;
    private File mImage;
    private TileSystem mTileSystem;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mStorage = new File(context.getCacheDir(), "tiles");
        mImage = new File(context.getFilesDir(), "large.png");
        writeHalves(mImage, 2048, 1536);
        mTileSystem = TileSystem.getInstance();
        mTileSystem.initAndConfigure(mStorage.getPath(), Bitmap.Config.ARGB_8888,
                20 * 1024 * 1024, TILE_SIZE, 1, 10);
        awaitInitialized();
        mTileSystem.start();
    }

    @After
    public void tearDown() {
        mTileSystem.stop();
        mTileSystem.deinit();
    }

    @Test
    public void coarsestLevelIsSavedAndReadBackFromStorage() throws Exception {
        request(0, 0, 0);
        File saved = new File(new File(mStorage, Integer.toString(key())), "0_0_0.tile");
        long end = System.currentTimeMillis() + 10000;
        while (!saved.isFile() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(saved.isFile());
        Bitmap bitmap = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
        assertTrue(JNI.readTile(TileKey.calculate(key(), 0, 0, 0), bitmap));
        assertEquals(Color.BLUE, bitmap.getPixel(192, 96));
        // A tile saved in another size is not read into this bitmap.
        assertFalse(JNI.readTile(TileKey.calculate(key(), 0, 0, 0),
                Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)));

        mTileSystem.removeTiles(Uri.parse(mImage.getPath()));
        assertFalse(saved.exists());
    }

    @Test
    public void brightnessAndSizeOfTheImage() {
        // Red and blue halves: mean luma of (76 + 29) / 2.
        int brightness = JNI.getBrightnessIndex(key(), mImage.getPath(), null);
        assertTrue(String.valueOf(brightness), Math.abs(brightness - 52) <= 2);
        int size = JNI.getImageSize(mImage.getPath(), null);
        assertEquals(2048, size >> 16);
        assertEquals(1536, size & 0xffff);
        assertEquals(-1, JNI.getBrightnessIndex(key(), "/no/such/file.jpg", null));
        assertEquals(0, JNI.getImageSize("/no/such/file.jpg", null));
    }

    @Test
    public void tilesOfALargeJpegComeBackForTheRequestedRegionAndScale() throws Exception {
        // 4000 px wide: 2^4 tiles of 256 px, so level 0 is downscaled by 16 and level 4 is
        // the full resolution.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "large.jpg");
        writeQuadrants(photo, 4000, 3000, 1600);
        int key = Uri.parse(photo.getPath()).hashCode();

        // Level 2, downscaled by 4: tile (1, 1) is the region 1024..2048 of both axes, with
        // the colour boundary 1600 at tile pixel 144.
        Tile tile = request(photo, "image/jpeg", 4, 1, 1, 2);
        assertTrue(tile.mOk);
        assertEquals(TileKey.calculate(key, 1, 1, 2), tile.mTileKey);
        assertEquals(TILE_SIZE, tile.mBitmap.getWidth());
        assertColor(Color.YELLOW, tile.mBitmap.getPixel(64, 64));
        assertColor(Color.CYAN, tile.mBitmap.getPixel(192, 64));
        assertColor(Color.RED, tile.mBitmap.getPixel(64, 192));
        assertColor(Color.BLUE, tile.mBitmap.getPixel(192, 192));

        // The next region of the same level: tile (3, 2) covers 3072..4000 x 2048..3000, so
        // only 232 x 238 tile pixels hold the image and the rest is black.
        tile = request(photo, "image/jpeg", 4, 3, 2, 2);
        assertEquals(TileKey.calculate(key, 3, 2, 2), tile.mTileKey);
        assertColor(Color.BLUE, tile.mBitmap.getPixel(100, 100));
        assertColor(Color.BLACK, tile.mBitmap.getPixel(245, 100));
        assertColor(Color.BLACK, tile.mBitmap.getPixel(100, 245));

        // Level 4, full resolution: tile (6, 6) is 1536..1792, the boundary at tile pixel 64.
        tile = request(photo, "image/jpeg", 4, 6, 6, 4);
        assertColor(Color.YELLOW, tile.mBitmap.getPixel(32, 32));
        assertColor(Color.BLUE, tile.mBitmap.getPixel(200, 200));
        assertColor(Color.CYAN, tile.mBitmap.getPixel(200, 32));
    }

    @Test
    public void aRequestPutWhileTheTileThreadIsBusyIsDroppedUntilAskedAgain() throws Exception {
        final TileProducer producer = mTileSystem.getTileProducer();
        final Uri uri = Uri.parse(mImage.getPath());
        final int prio = TileSystemPriority.calcRequestPrio(
                TileSystemPriority.MAX_TILEVIEW_PRIORITY, 1, 0);
        final CountDownLatch second = new CountDownLatch(1);
        final ITileReceiver secondReceiver = new ITileReceiver() {
            @Override
            public void onTileProduced(long tileKey, int textureId, Bitmap bitmap,
                    Object userdata) {
                producer.releaseBitmap(bitmap);
                second.countDown();
            }

            @Override
            public void onTileFailed(long tileKey, Object userdata) {
                second.countDown();
            }
        };
        final CountDownLatch first = new CountDownLatch(1);
        // The second tile is asked for from the first one's callback, while the decode thread
        // is still running the first job.
        producer.requestTile(uri, null, "image/png", MAX_DOWNSCALING_POWER, 0, 0, 1, key(), prio,
                new ITileReceiver() {
                    @Override
                    public void onTileProduced(long tileKey, int textureId, Bitmap bitmap,
                            Object userdata) {
                        producer.releaseBitmap(bitmap);
                        producer.requestTile(uri, null, "image/png", MAX_DOWNSCALING_POWER, 1, 0,
                                1, key(), prio, secondReceiver, null);
                        first.countDown();
                    }

                    @Override
                    public void onTileFailed(long tileKey, Object userdata) {
                        first.countDown();
                    }
                }, null);
        assertTrue(first.await(30, TimeUnit.SECONDS));
        assertFalse(second.await(1, TimeUnit.SECONDS));

        // Asked again, as the viewer does on its next update, the tile comes.
        Tile tile = request(1, 0, 1);
        assertTrue(tile.mOk);
        // Level 1 of 3 is downscaled by 4: tile (1, 0) covers 1024..2048, the blue half.
        assertEquals(Color.BLUE, tile.mBitmap.getPixel(10, 10));
    }

    private int key() {
        return Uri.parse(mImage.getPath()).hashCode();
    }

    private Tile request(int x, int y, int level) throws InterruptedException {
        return request(mImage, "image/png", MAX_DOWNSCALING_POWER, x, y, level);
    }

    /**
     * Requests a tile as the viewer does: a request put while the tile thread is still busy with
     * the previous job is dropped by the thread, so the viewer asks again on its next update
     * until the tile arrives.
     */
    private Tile request(File image, String mimeType, int maxDownscalingPower, int x, int y,
            int level) throws InterruptedException {
        final Tile tile = new Tile();
        final CountDownLatch done = new CountDownLatch(1);
        final TileProducer producer = mTileSystem.getTileProducer();
        ITileReceiver receiver = new ITileReceiver() {
            @Override
            public void onTileProduced(long tileKey, int textureId, Bitmap bitmap,
                    Object userdata) {
                if (done.getCount() > 0) {
                    tile.mOk = true;
                    tile.mTileKey = tileKey;
                    tile.mBitmap = bitmap.copy(bitmap.getConfig(), false);
                    done.countDown();
                }
                producer.releaseBitmap(bitmap);
            }

            @Override
            public void onTileFailed(long tileKey, Object userdata) {
                tile.mTileKey = tileKey;
                done.countDown();
            }
        };
        Uri uri = Uri.parse(image.getPath());
        long end = System.currentTimeMillis() + 60000;
        do {
            producer.requestTile(uri, null, mimeType, maxDownscalingPower, x, y, level,
                    uri.hashCode(),
                    TileSystemPriority.calcRequestPrio(TileSystemPriority.MAX_TILEVIEW_PRIORITY,
                            level, 0), receiver, null);
        } while (!done.await(500, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end);
        assertTrue("No tile", done.getCount() == 0);
        return tile;
    }

    private void awaitInitialized() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            try {
                // Throws until the setup worker has finished.
                mTileSystem.removeTiles(Uri.parse("/nothing"));
                return;
            } catch (IllegalStateException e) {
                Thread.sleep(20);
            }
        }
        throw new AssertionError("Tile system was not initialized");
    }

    private static void writeHalves(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, width / 2, height, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(width / 2, 0, width, height, paint);
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG keeps the colours exact.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        } finally {
            out.close();
        }
    }

    /**
     * Writes a JPEG whose left part (x below the boundary) is red and right part blue, with
     * green added above the boundary: yellow, cyan, red and blue quadrants.
     */
    private static void writeQuadrants(File file, int width, int height, int boundary)
            throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        canvas.drawRect(0, 0, boundary, boundary, paint);
        paint.setColor(Color.CYAN);
        canvas.drawRect(boundary, 0, width, boundary, paint);
        paint.setColor(Color.RED);
        canvas.drawRect(0, boundary, boundary, height, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(boundary, boundary, width, height, paint);
        FileOutputStream out = new FileOutputStream(file);
        try {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out));
        } finally {
            out.close();
            bitmap.recycle();
        }
    }

    /** JPEG colours are near, not exact: each channel is compared within a margin. */
    private static void assertColor(int expected, int actual) {
        String message = Integer.toHexString(expected) + " != " + Integer.toHexString(actual);
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) < 40);
        assertTrue(message, Math.abs(Color.green(expected) - Color.green(actual)) < 40);
        assertTrue(message, Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    private static final class Tile {
        volatile boolean mOk;
        volatile long mTileKey;
        volatile Bitmap mBitmap;
    }
}
