/*
 * Reads the children of a trak box from the channel's current position and keeps only tkhd. Each
 * pass reads an 8-byte header (32-bit size and four-character type) and hands a tkhd to
 * TrackHeaderBox.parse. Any other box is skipped by moving the channel past its contents. The loop
 * ends when the counted box sizes reach contentsSize or the file ends. A track without tkhd is
 * rejected.
 */
package com.sonyericsson.album.video.player.subtitle.cff;

import com.sonyericsson.album.video.player.subtitle.cff.util.BufferReader;
import com.sonyericsson.album.video.player.subtitle.cff.util.ValueReader;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.ParseException;

/**
 * <code>TrackBox</code> (trak) holds the header of one track.
 */
public final class TrackBox {

    /**
     * @return the track header
     */
    public TrackHeaderBox getTkhdBox() {
        return mTkhdBox;
    }

    private TrackBox(TrackHeaderBox tkhdBox) {
        mTkhdBox = tkhdBox;
    }

    /* package */static TrackBox parse(FileChannel channel, long contentsSize)
            throws IOException, ParseException {
        long parsed = 0;
        TrackHeaderBox tkhdBox = null;
        // parsed counts whole child boxes, headers included; with contentsSize 100 and a single
        // 100-byte tkhd, the loop runs once.
        while (parsed < contentsSize) {
            try {
                final ByteBuffer buf = BufferReader.readBuffer(channel, BOX_HEADER_SIZE);
                final long boxSize = ValueReader.readUInt32(buf);
                // A size of 0 would leave parsed unchanged and the channel unmoved. The error
                // offset points back at the start of the bad header.
                if (boxSize <= 0) {
                    throw new ParseException("Box size is cannot read!",
                            (int) (channel.position() - BOX_HEADER_SIZE));
                }
                final String boxType = ValueReader.readFourCC(buf);
                final long boxContentsSize = boxSize - BOX_HEADER_SIZE;
                parsed += boxSize;
                if (boxType.equals(TRACK_HEADER_BOX)) {
                    tkhdBox = TrackHeaderBox.parse(channel, boxContentsSize);
                } else {
                    channel.position(channel.position() + boxContentsSize);
                }
            } catch (EOFException e) {
                // Running out of file ends the scan quietly; the tkhd check below then decides the
                // result.
                break;
            }
        }
        if (tkhdBox == null) {
            throw new ParseException("Mandatory boxes are not found!", (int) contentsSize);
        }
        return new TrackBox(tkhdBox);
    }

    private static final int BOX_HEADER_SIZE = 8;

    private static final String TRACK_HEADER_BOX = "tkhd";

    private final TrackHeaderBox mTkhdBox;
}
