package com.sonyericsson.album.video.player.subtitle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextRoot;
import com.sonyericsson.album.video.player.subtitle.parser.TTMLParser;
import com.sonyericsson.album.video.player.subtitle.timedtext.SubSamplesInfo;
import com.sonyericsson.album.video.player.subtitle.timedtext.TimedText;
import com.sonyericsson.album.video.player.subtitle.timedtext.TimedTextInfo;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a timed text sample into subtitle data: the first sub-sample (or the whole sample) is
 * the TTML document, the further sub-samples are its images.
 */
public final class TimedTextDecoder {

    /**
     * @param info the sample and its timing
     * @return the parsed subtitle, or null when the sample is missing or cannot be parsed
     */
    public static SubtitleData decode(TimedTextInfo info) {
        TimedText timedText = info.getTimedText();
        byte[] data = timedText != null ? timedText.getData() : null;
        if (data == null) {
            return null;
        }
        int count = Math.min(timedText.getCount(), data.length);
        List<Integer> sizes = getSubSampleSizes(info.getSubSamplesInfo());
        int documentLength = sizes.isEmpty() ? count : Math.min(sizes.get(0), count);

        TimedTextRoot root = new TTMLParser(info.getStartTime(), info.getDuration(),
                /* periodStartOffsetTime= */0, info.getFramerate()).parse(data, 0, documentLength);
        if (root == null) {
            Logger.e("timed text could not be parsed");
            return null;
        }

        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        int offset = documentLength;
        for (int i = 1; i < sizes.size() && offset + sizes.get(i) <= count; i++) {
            bitmaps.add(BitmapFactory.decodeByteArray(data, offset, sizes.get(i)));
            offset += sizes.get(i);
        }
        return new SubtitleData.Builder(info.getStartTime(), info.getDuration(), info.getWidth(),
                info.getHeight(), SubtitleData.Type.TIMED_TEXT)
                .setTimedTextData(new TimedTextData(root, bitmaps)).build();
    }

    /**
     * Reads the sub-sample sizes of the first entry of a 'subs' box body (version 1 has 32-bit
     * sizes, version 0 16-bit ones).
     */
    private static List<Integer> getSubSampleSizes(SubSamplesInfo subSamplesInfo) {
        List<Integer> sizes = new ArrayList<Integer>();
        if (subSamplesInfo == null || subSamplesInfo.getLength() <= 0) {
            return sizes;
        }
        try {
            ByteBuffer buf = ByteBuffer.wrap(subSamplesInfo.getData(), 0,
                    subSamplesInfo.getLength());
            int version = buf.get() & 0xff;
            buf.position(buf.position() + 3); // flags
            long entryCount = buf.getInt() & 0xffffffffL;
            if (entryCount <= 0) {
                return sizes;
            }
            buf.getInt(); // sample delta
            int subSampleCount = buf.getShort() & 0xffff;
            for (int i = 0; i < subSampleCount; i++) {
                sizes.add(version == 1 ? buf.getInt() : buf.getShort() & 0xffff);
                buf.position(buf.position() + 1 + 1 + 4); // priority, discardable, reserved
            }
        } catch (BufferUnderflowException e) {
            Logger.w("sub-sample information is short: " + e);
        }
        return sizes;
    }

    private TimedTextDecoder() {
    }
}
