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

    private int key() {
        return Uri.parse(mImage.getPath()).hashCode();
    }

    private Tile request(int x, int y, int level) throws InterruptedException {
        final Tile tile = new Tile();
        final CountDownLatch done = new CountDownLatch(1);
        TileProducer producer = mTileSystem.getTileProducer();
        producer.requestTile(Uri.parse(mImage.getPath()), null, "image/png",
                MAX_DOWNSCALING_POWER, x, y, level, key(),
                TileSystemPriority.calcRequestPrio(TileSystemPriority.MAX_TILEVIEW_PRIORITY, level, 0),
                new ITileReceiver() {
                    @Override
                    public void onTileProduced(long tileKey, int textureId, Bitmap bitmap,
                            Object userdata) {
                        tile.mOk = true;
                        tile.mTileKey = tileKey;
                        tile.mCenter = bitmap.getPixel(TILE_SIZE / 2, TILE_SIZE / 2);
                        tile.mPixelAt64 = bitmap.getPixel(64, 64);
                        tile.mPixelAt192 = bitmap.getPixel(192, 64);
                        done.countDown();
                    }

                    @Override
                    public void onTileFailed(long tileKey, Object userdata) {
                        tile.mTileKey = tileKey;
                        done.countDown();
                    }
                }, null);
        assertTrue("No tile", done.await(60, TimeUnit.SECONDS));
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

    private static final class Tile {
        volatile boolean mOk;
        volatile long mTileKey;
        volatile int mCenter;
        volatile int mPixelAt64;
        volatile int mPixelAt192;
    }
}
