/*
 * Parses a moof box's contents, collecting each traf child in file order and skipping every other
 * type. Unlike MovieBox, it requires no children, so an empty list is a valid result; callers
 * check the list size before reading index 0. Parsing stops when the summed child sizes reach
 * contentsSize or a read hits end of file.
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
 * <code>MovieFragmentBox</code> is used to hold MovieFragment array data in CFF data.
 */
public final class MovieFragmentBox {

    /**
     * The list built during parsing, in file order; it may be empty.
     */
    public List<TrackFragmentBox> getTrafBox() {
        return mTrafBox;
    }

    private MovieFragmentBox(List<TrackFragmentBox> trafBox) {
        mTrafBox = trafBox;
    }

    /* package */static MovieFragmentBox parse(FileChannel channel, long contentsSize)
            throws IOException, UnsupportedEncodingException, ParseException, BufferUnderflowException {
        long parsed = 0;

        List<TrackFragmentBox> trafBox = new ArrayList<TrackFragmentBox>();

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

                if (boxType.equals(TRACK_FRAGMENT_BOX)) {
                    // Parsed from the current position with its content size; callers read only
                    // the first entry.
                    trafBox.add(TrackFragmentBox.parse(channel, boxContentsSize));
                } else {
                    // seek to end of current box (skip)
                    channel.position(channel.position() + boxContentsSize);
                }
            } catch (EOFException e) {
                // Stop reading and finish parsing.
                break;
            }
        }

        return new MovieFragmentBox(trafBox);
    }

    private static final int BOX_HEADER_SIZE = 8;

    private static final String TRACK_FRAGMENT_BOX = "traf";

    private final List<TrackFragmentBox> mTrafBox;
}
