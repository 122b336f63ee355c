/*
 * Exercises SoundPhotoMediaPlayer on real JPEG files: SpfEditor adds WAV sound to one, and the
 * other stays plain. In the first test, a MediaInfoProvider on the shadow player reads the temp
 * file the player is given, so the played bytes can be compared with the embedded sound. Playing
 * the plain photo next must leave the player stopped. In the second test, playback starts, then
 * the last audio focus listener receives a permanent loss, and playback must end. Helpers build a
 * small grey JPEG and a 16-bit mono WAV.
 */
package com.sonyericsson.album.soundphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.velnenor.cameracommon.spflib.SpfEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Job: the sound of a sound photo is taken out of the picture and played; a plain photo plays no
 * sound.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundPhotoAudioJobTest {

    /**
     * These are volatile because callbacks write them while the test thread reads them in its
     * polling loops.
     */
    private volatile byte[] mPlayedSound;
    private volatile boolean mStarted;

    @Test
    public void soundOfASoundPhotoIsPlayedAndAPlainPhotoStaysSilent() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Two separate JPEG files go in the app's files folder; only the first gets sound.
        File soundPhoto = jpeg(new File(app.getFilesDir(), "DSC_0001.JPG"));
        File plain = jpeg(new File(app.getFilesDir(), "DSC_0002.JPG"));
        // 4000 samples give 44 + 4000 × 2 = 8044 bytes.
        final byte[] sound = wav(4000);
        // The camera saves the photo with its sound.
        assertTrue(new SpfEditor(soundPhoto.getPath()).addSoundData(SpfEditor.SoundCodec.WAV_LPCM,
                new SpfEditor.SoundMetaData(), sound));

        // The platform player takes any sound; what it is given is kept.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // The test expects the player to hand over a temp file whose name starts with
                // album_sound_photo. The provider finds that file in java.io.tmpdir by matching
                // its data source, then keeps its bytes.
                File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles();
                // listFiles returns null when the folder can't be listed, and the empty array
                // keeps the loop from throwing.
                for (File file : files != null ? files : new File[0]) {
                    if (file.getName().startsWith("album_sound_photo")
                            && DataSource.toDataSource(file.getAbsolutePath()).equals(dataSource)) {
                        try {
                            mPlayedSound = Files.readAllBytes(file.toPath());
                        } catch (IOException e) {
                            // A failed read leaves null, so the byte comparison below fails.
                            mPlayedSound = null;
                        }
                    }
                }
                // Every source is accepted, with a 3000 ms duration and no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });

        SoundPhotoMediaPlayer player = new SoundPhotoMediaPlayer();
        player.init(app, new SoundPhotoMediaPlayerListener() {
            @Override
            public void onSoundPhotoPlaybackStarted() {
                mStarted = true;
            }

            @Override
            public void onSoundPhotoPlaybackPaused() {
            }

            @Override
            public void onSoundPhotoPlaybackStopped() {
            }

            @Override
            public void onSoundPhotoError() {
            }
        });
        player.play(soundPhoto.getPath(), false);
        // The loop waits up to 200 × 25 ms for both isPlaying and the started callback, idling the
        // main looper so that posted callbacks run.
        for (int i = 0; i < 200 && !(player.isPlaying() && mStarted); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(player.isPlaying());
        assertTrue(mStarted);
        // The bytes handed to the player must equal the embedded WAV exactly, so extraction may
        // neither alter nor trim the sound.
        assertArrayEquals(sound, mPlayedSound);

        // The next photo has no sound: the player is reset and does not start.
        player.play(plain.getPath(), false);
        // Here only isPlaying is polled. The extra 200 ms below gives a late start time to show
        // before the assertion.
        for (int i = 0; i < 200 && player.isPlaying(); i++) {
            Thread.sleep(25);
        }
        Thread.sleep(200);
        assertFalse(player.isPlaying());
        // destroy releases the player after each test.
        player.destroy();
    }

    @Test
    public void soundStopsWhenAnotherAppTakesTheAudioFocus() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        File soundPhoto = jpeg(new File(app.getFilesDir(), "DSC_0003.JPG"));
        assertTrue(new SpfEditor(soundPhoto.getPath()).addSoundData(SpfEditor.SoundCodec.WAV_LPCM,
                new SpfEditor.SoundMetaData(), wav(4000)));
        // Any source is accepted; this test doesn't need the played bytes.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        SoundPhotoMediaPlayer player = new SoundPhotoMediaPlayer();
        player.init(app, new SoundPhotoMediaPlayerListener() {
            @Override
            public void onSoundPhotoPlaybackStarted() {
            }

            @Override
            public void onSoundPhotoPlaybackPaused() {
            }

            @Override
            public void onSoundPhotoPlaybackStopped() {
            }

            @Override
            public void onSoundPhotoError() {
            }
        });
        player.play(soundPhoto.getPath(), false);
        // Only isPlaying is polled here, without idling the looper.
        for (int i = 0; i < 200 && !player.isPlaying(); i++) {
            Thread.sleep(25);
        }
        assertTrue(player.isPlaying());

        // Another app takes the audio focus for good: the sound photo falls silent.
        ShadowAudioManager.AudioFocusRequest request =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest();
        // The listener of the last focus request is called directly with the permanent loss, not a
        // transient one.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Playback gets about 1 s (40 × 25 ms) to stop.
        for (int i = 0; i < 40 && player.isPlaying(); i++) {
            Thread.sleep(25);
        }
        assertFalse(player.isPlaying());
        player.destroy();
    }

    /**
     * Writes a 32 by 24 grey bitmap as a JPEG at quality 90. compress must succeed, or the file
     * would be left empty.
     */
    private static File jpeg(File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        return file;
    }

    /** A mono 8 kHz 16-bit WAV of the given number of samples of a rising ramp. */
    private static byte[] wav(int samples) {
        // The header takes 44 bytes and each sample 2 bytes.
        byte[] data = new byte[44 + samples * 2];
        // The four-letter chunk tags go at offsets 0, 8, 12 and 36 of the standard WAV header.
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int t = 0; t < tags.length; t++) {
            for (int i = 0; i < 4; i++) {
                data[at[t] + i] = (byte) tags[t].charAt(i);
            }
        }
        // The RIFF size counts everything after the first 8 bytes: for 4000 samples that is 8044 −
        // 8 = 8036.
        le(data, 4, data.length - 8, 4);
        le(data, 16, 16, 4);
        le(data, 20, 1, 2); // PCM
        le(data, 22, 1, 2); // mono
        le(data, 24, 8000, 4);
        // The byte rate is 8000 samples/s × 1 channel × 2 bytes = 16000, and the block size is 2
        // bytes.
        le(data, 28, 16000, 4);
        le(data, 32, 2, 2);
        le(data, 34, 16, 2);
        // The data chunk size is the sample bytes alone: 4000 × 2 = 8000.
        le(data, 40, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            // Sample i is i × 8 masked to 16 bits, so the ramp wraps only after 8192 samples. With
            // 4000 samples the last value is 3999 × 8 = 31992.
            le(data, 44 + i * 2, (i * 8) & 0xffff, 2);
        }
        return data;
    }

    /**
     * Writes the lowest length bytes of value, lowest first (little-endian). For example, 16000
     * (0x3E80) over 4 bytes becomes 80 3E 00 00.
     */
    private static void le(byte[] data, int offset, int value, int length) {
        for (int i = 0; i < length; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
