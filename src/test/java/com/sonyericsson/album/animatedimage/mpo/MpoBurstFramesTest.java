/*
 * Builds a small multi-picture (MPO) file in memory from two solid-colour JPEGs. The first JPEG
 * gets an APP2 "MPF" segment with a two-entry index that points at both images. The tests feed
 * these bytes to the app's MPO loader or to animated images made by the factory. Each load goes
 * through the asynchronous listener callbacks while the test polls and idles the Robolectric main
 * looper. The tests then check frame count, size and the centre pixel colour of each frame, in
 * both byte orders of the index, and which MIME types and album items the factory treats as
 * animated.
 */
package com.sonyericsson.album.animatedimage.mpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.animatedimage.AnimatedImage;
import com.sonyericsson.album.animatedimage.AnimatedImageFactory;
import com.sonyericsson.album.animatedimage.AnimatedImageListener;
import com.sonyericsson.album.animatedimage.AnimationFileCache;
import com.sonyericsson.album.decoder.BitmapOptionsManager;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.SomcMediaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A burst made as one multi-picture (MPO) file is loaded and played frame by frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MpoBurstFramesTest {

    /**
     * Size of every generated JPEG: the loaded image must report it back, and frame pixels are
     * sampled at its centre.
     */
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;

    @Test
    public void indexedBurstIsLoadedAndEachFrameIsReadInTurn() throws Exception {
        // Red first, then blue, with a little-endian index; frames are told apart by colour, so a
        // swapped order fails the checks below.
        byte[] mpo = buildIndexedMpo(jpeg(Color.RED), jpeg(Color.BLUE), false);

        AnimatedImage image = load(mpo);

        assertNotNull("MPO was not loaded", image);
        assertEquals(2, image.getFrameCount());
        assertEquals(WIDTH, image.getWidth());
        assertEquals(HEIGHT, image.getHeight());
        Bitmap target = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        image.readFrame(target, 0);
        int first = target.getPixel(WIDTH / 2, HEIGHT / 2);
        // JPEG compression shifts colours slightly, so channels are checked against loose bounds
        // (above 200, below 60) rather than exact values; the hex pixel value is the failure
        // message.
        assertTrue(Integer.toHexString(first), Color.red(first) > 200 && Color.blue(first) < 60);
        image.readFrame(target, 1);
        int second = target.getPixel(WIDTH / 2, HEIGHT / 2);
        assertTrue(Integer.toHexString(second), Color.blue(second) > 200 && Color.red(second) < 60);
        image.close();
    }

    @Test
    public void bigEndianIndexGivesBothFrames() throws Exception {
        // Same two images with an "MM" index, so every multi-byte field of the segment is written
        // in reverse byte order.
        AnimatedImage image = load(buildIndexedMpo(jpeg(Color.RED), jpeg(Color.BLUE), true));

        assertNotNull("MPO was not loaded", image);
        assertEquals(2, image.getFrameCount());
        Bitmap target = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        image.readFrame(target, 1);
        int second = target.getPixel(WIDTH / 2, HEIGHT / 2);
        assertTrue(Integer.toHexString(second), Color.blue(second) > 200 && Color.red(second) < 60);
        image.close();
    }

    @Test
    public void plainJpegIsNotAnAnimation() throws Exception {
        // A JPEG without an MPF segment makes the loader call onAnimatedImageFailed, which load
        // turns into null.
        assertEquals(null, load(jpeg(Color.GREEN)));
        AnimatedImageFactory factory = new AnimatedImageFactory(
                ApplicationProvider.getApplicationContext());
        assertTrue(factory.isAnimatedMimeType("image/mpo"));
        assertTrue(factory.isAnimatedMimeType("image/gif"));
        assertFalse(factory.isAnimatedMimeType("image/jpeg"));
    }

    @Test
    public void soundPhotoItemIsPlayedAsMultiPictureAndPlainPhotoIsNot() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        AnimatedImageFactory factory = new AnimatedImageFactory(context);
        // Apart from the media type set below, this item matches the plain one that the factory
        // turns down.
        AlbumItem soundPhoto = AlbumItem.newLocalInstance("file:///sdcard/DCIM/100ANDRO/DSC_0001.JPG",
                "image/jpeg", 0L, WIDTH, HEIGHT, 0, MediaType.IMAGE);
        soundPhoto.setSomcMediaType(SomcMediaType.SOUND_PHOTO);
        AlbumItem plain = AlbumItem.newLocalInstance("file:///sdcard/DCIM/100ANDRO/DSC_0002.JPG",
                "image/jpeg", 0L, WIDTH, HEIGHT, 0, MediaType.IMAGE);

        assertEquals(null, factory.create(plain, null));
        // The factory's image is only a shell until loaded; load feeds it the built MPO bytes, and
        // a null from create would fail here.
        AnimatedImage image = load(factory.create(soundPhoto, null),
                buildIndexedMpo(jpeg(Color.RED), jpeg(Color.BLUE), false));
        assertNotNull(image);
        assertEquals(2, image.getFrameCount());
        image.close();
    }

    @Test
    public void multiPictureItemIsPlayedAsMultiPicture() throws Exception {
        AnimatedImageFactory factory = new AnimatedImageFactory(
                ApplicationProvider.getApplicationContext());
        AlbumItem mpoItem = AlbumItem.newLocalInstance("file:///sdcard/DCIM/100ANDRO/DSC_0003.MPO",
                "image/mpo", 0L, WIDTH, HEIGHT, 0, MediaType.IMAGE);
        mpoItem.setSomcMediaType(SomcMediaType.MPO_IMAGE);

        // An item with the MPO MIME type and media type must get an image from the factory before
        // any data is read.
        AnimatedImage animated = factory.create(mpoItem, null);
        assertNotNull("MPO item was not accepted", animated);
        AnimatedImage image = load(animated, buildIndexedMpo(jpeg(Color.RED), jpeg(Color.BLUE), false));
        assertNotNull(image);
        assertEquals(2, image.getFrameCount());
        image.close();
    }

    /** Loads through the app's MPO loader; null when the loader reports a failure. */
    private static AnimatedImage load(byte[] data) throws Exception {
        // A fresh loader over a cache named "animation_cache"; create(null) gives the image that
        // the shared load path fills.
        Context context = ApplicationProvider.getApplicationContext();
        MpoImageLoader loader = new MpoImageLoader(new AnimationFileCache(context, "animation_cache"));
        return load(loader.create(null), data);
    }

    /** Loads an animated image through its loader callbacks, running the main looper meanwhile. */
    public static AnimatedImage load(AnimatedImage image, byte[] data) throws Exception {
        return load(image, new ByteArrayInputStream(data));
    }

    /** As {@link #load(AnimatedImage, byte[])}, reading the given stream. */
    public static AnimatedImage load(AnimatedImage image, InputStream data) throws Exception {
        // The app sets this up with its image cache before any image is shown.
        BitmapOptionsManager.init(ApplicationProvider.getApplicationContext());
        // Single-element arrays let the anonymous listener write values that this method reads
        // after the wait loop.
        final AnimatedImage[] result = new AnimatedImage[1];
        final boolean[] done = new boolean[1];
        image.load(data, 0, new AnimatedImageListener() {
            @Override
            public void onAnimatedImageLoaded(InputStream is, AnimatedImage loaded) {
                result[0] = loaded;
                done[0] = true;
            }

            @Override
            public void onAnimatedImageFailed(InputStream is) {
                done[0] = true;
            }
        });
        // Polls for up to 10 seconds, sleeping 20 ms and idling the paused main looper each round,
        // so callbacks posted to the main thread run here.
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A timeout fails the test rather than returning null, so a null result means
        // onAnimatedImageFailed was called.
        assertTrue("loader gave no answer", done[0]);
        return result[0];
    }

    /**
     * Encodes a bitmap filled with one colour as a JPEG at quality 90.
     */
    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * First JPEG gets an APP2 "MPF" segment after its own APPn segments (JFIF, ICC profile) with a
     * two-entry MP index (little or big endian); the second JPEG follows it.
     */
    private static byte[] buildIndexedMpo(byte[] first, byte[] second, boolean bigEndian) {
        // The 64 bytes count the two length bytes plus 62 bytes of payload; with the 2-byte FF E2
        // marker the segment takes 66 bytes, the size of app2.
        final int segmentLength = 64; // bytes after the marker, length field included
        byte[] app2 = new byte[segmentLength + 2];
        // Size of the first image once the segment is inserted; index entry 0 records it, and
        // entry 1's offset is derived from it.
        int firstLength = first.length + app2.length;
        // Marker (2) + length (2) + "MPF\0" (4) puts the TIFF header at app2[8].
        int tiff = 8; // TIFF header offset from the marker
        // Starts just past the 2-byte SOI and steps over each APPn segment (second marker byte E0
        // to EF). Each step adds 2 for the marker plus the big-endian segment length, which counts
        // its own two bytes. For example, an APP0 of length 16 at offset 2 moves marker to 20.
        int marker = 2;
        while ((first[marker + 1] & 0xf0) == 0xe0) {
            marker += 2 + (((first[marker + 2] & 0xff) << 8) | (first[marker + 3] & 0xff));
        }
        app2[0] = (byte) 0xff;
        app2[1] = (byte) 0xe2;
        app2[2] = (byte) (segmentLength >> 8);
        app2[3] = (byte) segmentLength;
        app2[4] = 'M';
        app2[5] = 'P';
        app2[6] = 'F';
        app2[7] = 0;
        // "II" marks little endian and "MM" big endian; the TIFF magic 0x2a follows in that order.
        app2[8] = (byte) (bigEndian ? 'M' : 'I');
        app2[9] = app2[8];
        put(app2, 10, 0x2a, 2, bigEndian);
        put(app2, 12, 8, 4, bigEndian); // first IFD offset
        put(app2, 16, 1, 2, bigEndian); // one IFD entry
        put(app2, 18, 0xb002, 2, bigEndian); // MP entry tag
        put(app2, 20, 7, 2, bigEndian); // UNDEFINED
        // For an UNDEFINED entry the count is a byte count: two index entries of 16 bytes each.
        put(app2, 22, 32, 4, bigEndian); // two 16-byte entries
        // The index starts at app2[34], which is 26 bytes past the TIFF header at app2[8].
        put(app2, 26, 34 - tiff, 4, bigEndian); // offset of the index from the TIFF header
        // index entry 0: representative image at offset 0
        put(app2, 34, 0x20000000, 4, bigEndian);
        // Size field of entry 0: the first JPEG including the inserted segment, first.length + 66.
        put(app2, 38, firstLength, 4, bigEndian);
        put(app2, 42, 0, 4, bigEndian);
        // index entry 1: second image, offset from the TIFF header
        put(app2, 50, 0, 4, bigEndian);
        put(app2, 54, second.length, 4, bigEndian);
        // MPF offsets count from the TIFF header, which sits at marker + 8 in the output, while
        // the second image starts at firstLength. With marker 20 and firstLength 1066, the stored
        // offset is 1066 - 28 = 1038.
        put(app2, 58, firstLength - (marker + tiff), 4, bigEndian);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output holds the first JPEG's SOI and APPn segments, then the new APP2, the rest of
        // the first JPEG, and the second JPEG unchanged.
        out.write(first, 0, marker);
        out.write(app2, 0, app2.length);
        out.write(first, marker, first.length - marker);
        out.write(second, 0, second.length);
        return out.toByteArray();
    }

    /**
     * Writes the low len bytes of value, least significant first; for big endian the same bytes go
     * into reversed positions. For example, put(dst, 10, 0x2a, 2, true) stores 00 at dst[10] and
     * 2a at dst[11].
     */
    private static void put(byte[] dst, int pos, int value, int len, boolean bigEndian) {
        for (int i = 0; i < len; i++) {
            dst[bigEndian ? pos + len - 1 - i : pos + i] = (byte) (value >> (8 * i));
        }
    }
}
