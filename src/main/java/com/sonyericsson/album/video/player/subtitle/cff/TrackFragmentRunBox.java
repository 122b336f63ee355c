/*
 * Reads a trun box's contents in one buffer and turns each sample into an entry holding only its
 * duration and size. The 24-bit flags field decides which optional fields the box carries. Fields
 * that are present but not kept are still read, so the buffer stays aligned. Fields that are
 * absent come out as 0 in the entry.
 */
package com.sonyericsson.album.video.player.subtitle.cff;

import com.sonyericsson.album.video.player.subtitle.cff.entries.TrackFragmentRunBoxEntry;
import com.sonyericsson.album.video.player.subtitle.cff.util.BufferReader;
import com.sonyericsson.album.video.player.subtitle.cff.util.ValueReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>TrackFragmentRunBox</code> (trun) lists the samples of a fragment.
 */
public final class TrackFragmentRunBox {

    /**
     * @return the samples in order
     */
    public List<TrackFragmentRunBoxEntry> getEntries() {
        return mEntries;
    }

    private TrackFragmentRunBox(List<TrackFragmentRunBoxEntry> entries) {
        mEntries = entries;
    }

    /* package */static TrackFragmentRunBox parse(FileChannel channel, long contentsSize)
            throws IOException {
        final ByteBuffer buf = BufferReader.readBuffer(channel, contentsSize);
        ValueReader.readUInt8(buf); // version
        final int flags = ValueReader.readUInt24(buf);
        final long sampleCount = ValueReader.readUInt32(buf);
        // The data offset and first-sample flags are read only to step past them, and they must be
        // consumed in this order before the per-sample records.
        if ((flags & DATA_OFFSET_PRESENT) != 0) {
            ValueReader.readUInt32(buf);
        }
        if ((flags & FIRST_SAMPLE_FLAGS_PRESENT) != 0) {
            ValueReader.readUInt32(buf);
        }
        final List<TrackFragmentRunBoxEntry> entries = new ArrayList<TrackFragmentRunBoxEntry>();
        // Each record's fields appear in the fixed order duration, size, flags and composition
        // offset. With flags 0x000300, each sample takes 8 bytes: duration, then size.
        for (long i = 0; i < sampleCount; i++) {
            long duration = 0;
            long size = 0;
            if ((flags & SAMPLE_DURATION_PRESENT) != 0) {
                duration = ValueReader.readUInt32(buf);
            }
            if ((flags & SAMPLE_SIZE_PRESENT) != 0) {
                size = ValueReader.readUInt32(buf);
            }
            if ((flags & SAMPLE_FLAGS_PRESENT) != 0) {
                ValueReader.readUInt32(buf);
            }
            if ((flags & SAMPLE_COMPOSITION_TIME_OFFSET_PRESENT) != 0) {
                ValueReader.readUInt32(buf);
            }
            entries.add(new TrackFragmentRunBoxEntry(duration, size));
        }
        return new TrackFragmentRunBox(entries);
    }

    /**
     * Bit masks tested against the trun flags field.
     */
    private static final int DATA_OFFSET_PRESENT = 0x000001;
    private static final int FIRST_SAMPLE_FLAGS_PRESENT = 0x000004;
    private static final int SAMPLE_DURATION_PRESENT = 0x000100;
    private static final int SAMPLE_SIZE_PRESENT = 0x000200;
    private static final int SAMPLE_FLAGS_PRESENT = 0x000400;
    private static final int SAMPLE_COMPOSITION_TIME_OFFSET_PRESENT = 0x000800;

    private final List<TrackFragmentRunBoxEntry> mEntries;
}
