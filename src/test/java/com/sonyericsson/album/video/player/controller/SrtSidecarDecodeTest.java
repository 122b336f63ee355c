/*
 * Tests of SrtCacheManager.getSrtPath, which returns the path the subtitle parser should read. A
 * .srt written in windows-1251 must be redirected to a UTF-8 copy at srt/<name> in the external
 * cache dir, with the same text. A .srt already in UTF-8 must be read from its own path.
 */
package com.sonyericsson.album.video.player.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job: a sidecar .srt file beside a video is handed to the subtitle parser as UTF-8, whatever
 * legacy encoding it was written in.
 */
@RunWith(RobolectricTestRunner.class)
public class SrtSidecarDecodeTest {

    /**
     * Two Cyrillic cues. Their letters encode to different bytes in windows-1251 and UTF-8, so the
     * two tests write different files from the same text.
     */
    private static final String SRT = "1\n00:00:01,000 --> 00:00:03,500\n"
            + "Привет, как дела? Сегодня мы поедем на море и будем купаться весь день.\n\n"
            + "2\n00:00:04,000 --> 00:00:06,000\n"
            + "Хорошо, я возьму полотенце, зонтик и большую бутылку холодной воды.\n";

    /**
     * The TemporaryFolder rule gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File write(String name, byte[] bytes) throws IOException {
        File file = mFolder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void legacyEncodedSrtIsReadFromAUtf8CopyInTheCache() throws IOException {
        Context context = ApplicationProvider.getApplicationContext();
        // The file name trip.srt reappears in the expected cache path below.
        File srt = write("trip.srt", SRT.getBytes(Charset.forName("windows-1251")));

        String path = SrtCacheManager.getSrtPath(context, srt.getAbsolutePath());

        // A legacy-encoded file must not be read in place.
        assertNotEquals(srt.getAbsolutePath(), path);
        assertEquals(new File(context.getExternalCacheDir(), "srt/trip.srt").getAbsolutePath(),
                path);
        // Decoding the copy as UTF-8 must give back the original text exactly.
        assertEquals(SRT, new String(Files.readAllBytes(new File(path).toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void utf8SrtIsReadInPlace() throws IOException {
        Context context = ApplicationProvider.getApplicationContext();
        File srt = write("utf8.srt", SRT.getBytes(StandardCharsets.UTF_8));

        // A UTF-8 file comes back as its own absolute path, so no copy is made.
        assertEquals(srt.getAbsolutePath(),
                SrtCacheManager.getSrtPath(context, srt.getAbsolutePath()));
    }
}
