package com.sonyericsson.album.animatedimage.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.animatedimage.AnimatedFrameListener;
import com.sonyericsson.album.animatedimage.AnimatedImage;
import com.sonyericsson.album.animatedimage.AnimatedImageFactory;
import com.sonyericsson.album.animatedimage.mpo.MpoBurstFramesTest;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.MediaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An animated GIF is recognised by its type and played frame by frame: each frame is drawn over
 * the one before it (transparent pixels let it show through), with the delay the file gives, and
 * after the last frame the animation starts again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifFramesTest {

    private static final int WIDTH = 16;
    private static final int HEIGHT = 8;
    /** Global colours: 0 black, 1 red, 2 blue, 3 green. */
    private static final int[] PALETTE = {0x000000, 0xff0000, 0x0000ff, 0x00ff00};

    @Test
    public void animatedGifIsPlayedFrameByFrame() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        AnimatedImageFactory factory = new AnimatedImageFactory(context);
        AlbumItem gif = AlbumItem.newLocalInstance("file:///sdcard/Pictures/wave.gif",
                "image/gif", 0L, WIDTH, HEIGHT, 0, MediaType.IMAGE);

        AnimatedImage image = MpoBurstFramesTest.load(factory.create(gif, null), twoFrameGif());

        assertNotNull("GIF was not loaded", image);
        assertEquals(2, image.getFrameCount());
        assertEquals(WIDTH, image.getWidth());
        assertEquals(HEIGHT, image.getHeight());
        assertEquals(100, image.getDelay(0));
        assertEquals(200, image.getDelay(1));

        Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        // First frame: red left half, green right half.
        assertFalse(readFrame(image, frame));
        assertEquals(Color.RED, frame.getPixel(2, 3));
        assertEquals(Color.GREEN, frame.getPixel(12, 3));
        // Second frame, stored interlaced, covers the right half only: blue on even rows,
        // transparent on odd ones.
        image.prefetchFrame(1);
        assertFalse(readFrame(image, frame));
        assertEquals(Color.RED, frame.getPixel(2, 3));
        assertEquals(Color.BLUE, frame.getPixel(12, 2));
        assertEquals(Color.GREEN, frame.getPixel(12, 3));
        assertEquals(Color.BLUE, frame.getPixel(12, 6));
        // Then the first frame again, on a cleared picture.
        image.prefetchFrame(1);
        assertTrue(readFrame(image, frame));
        assertEquals(Color.GREEN, frame.getPixel(12, 2));
        image.close();
    }

    @Test
    public void gifReadInSmallPiecesKeepsAllFrames() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        AnimatedImageFactory factory = new AnimatedImageFactory(context);
        AlbumItem gif = AlbumItem.newLocalInstance("file:///sdcard/Pictures/wave.gif",
                "image/gif", 0L, WIDTH, HEIGHT, 0, MediaType.IMAGE);
        // Like a pipe, the stream hands the file over a few bytes per read.
        InputStream pipe = new FilterInputStream(new ByteArrayInputStream(twoFrameGif())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 16));
            }
        };

        AnimatedImage image = MpoBurstFramesTest.load(factory.create(gif, null), pipe);

        assertNotNull("GIF was not loaded", image);
        assertEquals(2, image.getFrameCount());
        image.close();
    }

    @Test
    public void fileThatIsNoGifFailsToLoad() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        AnimatedImageFactory factory = new AnimatedImageFactory(context);
        AlbumItem gif = AlbumItem.newLocalInstance("file:///sdcard/Pictures/broken.gif",
                "image/gif", 0L, WIDTH, HEIGHT, 0, MediaType.IMAGE);
        assertNull(MpoBurstFramesTest.load(factory.create(gif, null),
                "PNG but named gif".getBytes("US-ASCII")));
    }

    /** Reads the prefetched frame; returns whether the animation started over with it. */
    private static boolean readFrame(AnimatedImage image, Bitmap target) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] looped = new boolean[1];
        image.readPrefetchedFrame(target, new AnimatedFrameListener() {
            @Override
            public void onAnimatedFrameLoaded(AnimatedImage animated, Bitmap frame, int delay,
                    boolean startedOver) {
                looped[0] = startedOver;
                done.countDown();
            }
        }, 1);
        assertTrue("no frame", done.await(10, TimeUnit.SECONDS));
        return looped[0];
    }

    /**
     * A looping GIF89a of two frames made with the encoder's plainest LZW codes.
     *
     * @return the file's bytes
     */
    public static byte[] twoFrameGif() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('G');
        out.write('I');
        out.write('F');
        out.write('8');
        out.write('9');
        out.write('a');
        short16(out, WIDTH);
        short16(out, HEIGHT);
        out.write(0x80 | 0x10 | 1); // global table of 4 colours
        out.write(0); // background colour
        out.write(0);
        for (int rgb : PALETTE) {
            out.write(rgb >> 16);
            out.write(rgb >> 8 & 0xff);
            out.write(rgb & 0xff);
        }
        // Loop forever: an application extension of two sub-blocks.
        out.write(0x21);
        out.write(0xff);
        out.write(11);
        out.write("NETSCAPE2.0".getBytes(), 0, 11);
        out.write(3);
        out.write(1);
        short16(out, 0);
        out.write(0);
        // An empty comment.
        out.write(0x21);
        out.write(0xfe);
        out.write(0);

        byte[] first = new byte[WIDTH * HEIGHT];
        for (int i = 0; i < first.length; i++) {
            first[i] = (byte) (i % WIDTH < WIDTH / 2 ? 1 : 3);
        }
        frame(out, 10, false, false, 0, 0, WIDTH, HEIGHT, first);
        byte[] second = new byte[8 * HEIGHT];
        for (int i = 0; i < second.length; i++) {
            second[i] = (byte) ((i / 8) % 2 == 0 ? 2 : 0);
        }
        frame(out, 20, true, true, WIDTH / 2, 0, 8, HEIGHT, second);
        out.write(0x3b);
        return out.toByteArray();
    }

    private static void frame(ByteArrayOutputStream out, int delayCs, boolean transparent,
            boolean interlaced, int left, int top, int width, int height, byte[] rows) {
        byte[] indices = rows;
        if (interlaced) {
            // Rows are stored in four passes: every 8th from 0, every 8th from 4, every 4th
            // from 2, then the odd rows.
            indices = new byte[rows.length];
            int stored = 0;
            int[] starts = {0, 4, 2, 1};
            int[] steps = {8, 8, 4, 2};
            for (int pass = 0; pass < 4; pass++) {
                for (int row = starts[pass]; row < height; row += steps[pass]) {
                    System.arraycopy(rows, row * width, indices, stored++ * width, width);
                }
            }
        }
        out.write(0x21);
        out.write(0xf9);
        out.write(4);
        out.write(transparent ? 1 : 0);
        short16(out, delayCs);
        out.write(0); // transparent colour index
        out.write(0);
        out.write(0x2c);
        short16(out, left);
        short16(out, top);
        short16(out, width);
        short16(out, height);
        out.write(interlaced ? 0x40 : 0);
        out.write(2); // LZW minimum code size
        // Codes of 3 bits: a clear code (4) before every two indices keeps the width fixed.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        int[] codes = new int[indices.length * 3 / 2 + 2];
        int n = 0;
        for (int i = 0; i < indices.length; i++) {
            if (i % 2 == 0) {
                codes[n++] = 4;
            }
            codes[n++] = indices[i];
        }
        codes[n++] = 5; // end of information
        for (int i = 0; i < n; i++) {
            bits |= codes[i] << count;
            count += 3;
            while (count >= 8) {
                data.write(bits & 0xff);
                bits >>= 8;
                count -= 8;
            }
        }
        if (count > 0) {
            data.write(bits & 0xff);
        }
        byte[] lzw = data.toByteArray();
        for (int offset = 0; offset < lzw.length; offset += 255) {
            int length = Math.min(255, lzw.length - offset);
            out.write(length);
            out.write(lzw, offset, length);
        }
        out.write(0);
    }

    private static void short16(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write(value >> 8 & 0xff);
    }
}
