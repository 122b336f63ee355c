package com.sonyericsson.album.start;

import android.content.ContentValues;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The phone's media extractor as far as MP4 files go (Robolectric's extractor knows only the tracks a test
 * gives it): a path is read as a phone's extractor reads the file, each track with a sample entry becomes a
 * track of its codec's mime type (avc1 video/avc, hvc1 video/hevc, mp4a audio/mp4a-latm), the file's
 * duration and the track's picture size, whose samples are the bytes of the file's media data.
 */
@Implements(MediaExtractor.class)
public class PhoneMediaExtractor extends ShadowMediaExtractor {

    /** The paths already read. */
    private static final Set<String> sRead = new HashSet<>();

    /** Reads the file's tracks (once), then opens it. */
    @Implementation
    @Override
    protected void setDataSource(String path) {
        if (sRead.add(path)) {
            try {
                readTracks(path);
            } catch (IOException e) {
                // An unreadable file has no tracks.
            }
        }
        super.setDataSource(path);
    }

    private static void readTracks(String path) throws IOException {
        ContentValues row = PhoneMediaStore.rowFor(path);
        Long durationMs = row.getAsLong(MediaStore.Video.VideoColumns.DURATION);
        if (durationMs == null) {
            return;
        }
        List<String> codecs = new ArrayList<>();
        byte[][] media = new byte[1][0];
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            readBoxes(in, 0, in.length(), codecs, media);
        }
        for (String codec : codecs) {
            String mime = codec.startsWith("avc") ? MediaFormat.MIMETYPE_VIDEO_AVC
                    : codec.startsWith("hvc") || codec.startsWith("hev") ? MediaFormat.MIMETYPE_VIDEO_HEVC
                    : codec.equals("mp4a") ? MediaFormat.MIMETYPE_AUDIO_AAC : (codec.equals("mp4v")
                    ? MediaFormat.MIMETYPE_VIDEO_MPEG4 : null);
            if (mime == null) {
                continue;
            }
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
            Integer width = row.getAsInteger(MediaStore.MediaColumns.WIDTH);
            if (mime.startsWith("video/") && width != null) {
                format.setInteger(MediaFormat.KEY_WIDTH, width);
                format.setInteger(MediaFormat.KEY_HEIGHT, row.getAsInteger(MediaStore.MediaColumns.HEIGHT));
            }
            addTrack(DataSource.toDataSource(path), format, media[0]);
        }
    }

    /** Collects the sample entries' codecs (trak/mdia/minf/stbl/stsd) and the media data's bytes. */
    private static void readBoxes(RandomAccessFile in, long start, long end, List<String> codecs,
            byte[][] media) throws IOException {
        for (long at = start; at + 8 <= end;) {
            in.seek(at);
            long size = in.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            in.readFully(type);
            String name = new String(type, StandardCharsets.US_ASCII);
            if (size < 8 || at + size > end) {
                size = end - at;
            }
            if (name.equals("moov") || name.equals("trak") || name.equals("mdia") || name.equals("minf")
                    || name.equals("stbl")) {
                readBoxes(in, at + 8, at + size, codecs, media);
            } else if (name.equals("stsd") && size >= 24) {
                // Version and flags, entry count, then the first entry's size and codec.
                in.skipBytes(12);
                in.readFully(type);
                codecs.add(new String(type, StandardCharsets.US_ASCII));
            } else if (name.equals("mdat")) {
                media[0] = new byte[(int) (size - 8)];
                in.readFully(media[0]);
            }
            at += size;
        }
    }
}
