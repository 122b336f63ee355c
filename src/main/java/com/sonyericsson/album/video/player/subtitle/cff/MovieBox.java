/*
 * Parses a moov box's contents by walking its child boxes within the given size. It keeps the mvhd
 * header and every trak, in file order, and skips all other types. Parsing ends when the summed
 * child sizes reach contentsSize or a read hits end of file. It throws ParseException unless both
 * an mvhd and at least one trak were found.
 */
package com.sonyericsson.album.video.player.subtitle.cff;

import com.sonyericsson.album.video.player.subtitle.cff.util.BufferReader;
import com.sonyericsson.album.video.player.subtitle.cff.util.ValueReader;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>MovieBox</code> is used to hold track box data in CFF file.
 */
public final class MovieBox {

    public MovieHeaderBox getMvhdBox() {
        return mMvhdBox;
    }

    public List<TrackBox> getTrakBox() {
        return mTrakBox;
    }

    private MovieBox(MovieHeaderBox mvhdBox, List<TrackBox> trakBox) {
        mMvhdBox = mvhdBox;
        mTrakBox = trakBox;
    }

    /* package */static MovieBox parse(FileChannel channel, long contentsSize)
            throws IOException, UnsupportedEncodingException, ParseException, BufferUnderflowException {
        long parsed = 0;

        MovieHeaderBox mvhdBox = null;
        List<TrackBox> trakBox = new ArrayList<TrackBox>();

        // parsed counts whole child boxes, headers included, against the parent's content size.
        while (parsed < contentsSize) {
            try {
                final ByteBuffer buf = BufferReader.readBuffer(channel, BOX_HEADER_SIZE);
                final long boxSize = ValueReader.readUInt32(buf);
                // A zero size would leave parsed unchanged and seek back onto the same header, so
                // it is rejected.
                if (boxSize <= 0) {
                    throw new ParseException("Box size is cannot read!", (int) (channel.position() - BOX_HEADER_SIZE));
                }

                final String boxType = ValueReader.readFourCC(buf);
                final long boxContentsSize = boxSize - BOX_HEADER_SIZE;
                parsed += boxSize;

                if (boxType.equals(MOVIE_HEADER_BOX)) {
                    // A later mvhd replaces an earlier one.
                    mvhdBox = MovieHeaderBox.parse(channel, boxContentsSize);
                } else if (boxType.equals(TRACK_BOX)) {
                    trakBox.add(TrackBox.parse(channel, boxContentsSize));
                } else {
                    // seek to end of current box (skip)
                    channel.position(channel.position() + boxContentsSize);
                }
            } catch (EOFException e) {
                // Stop reading and finish parsing.
                break;
            }
        }

        // Callers read the timescale from mvhd and sizes from the first trak, so both are
        // required.
        if (mvhdBox == null || trakBox.size() <= 0) {
            throw new ParseException("Mandatory boxes are not found!", (int) contentsSize);
        }

        return new MovieBox(mvhdBox, trakBox);
    }

    private static final int BOX_HEADER_SIZE = 8;

    private static final String TRACK_BOX = "trak";
    private static final String MOVIE_HEADER_BOX = "mvhd";

    private final MovieHeaderBox mMvhdBox;
    private final List<TrackBox> mTrakBox;
}
