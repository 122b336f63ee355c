/*
 * Walks the children of a traf box from the channel position. tfdt is parsed into its own object,
 * and each trun is parsed and appended in file order. The subs contents are copied raw into a heap
 * buffer for the caller to decode. Unknown boxes are skipped. No child is mandatory here, so the
 * decode-time box and the subs buffer can be null and the run list can be empty.
 */
package com.sonyericsson.album.video.player.subtitle.cff;

import com.sonyericsson.album.video.player.subtitle.cff.util.BufferReader;
import com.sonyericsson.album.video.player.subtitle.cff.util.ValueReader;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>TrackFragmentBox</code> (traf) holds the decode time, the sample runs and the raw
 * sub-sample information (subs) of one track of a fragment.
 */
public final class TrackFragmentBox {

    /**
     * @return the decode time box, or null when the fragment has none
     */
    public TrackFragmentBaseMediaDecodeTimeBox getTfdtBox() {
        return mTfdtBox;
    }

    /**
     * @return the sample runs in order
     */
    public List<TrackFragmentRunBox> getTrunBox() {
        return mTrunBox;
    }

    /**
     * @return the contents of the subs box in a heap buffer, or null when there is none
     */
    public ByteBuffer getSubsBox() {
        return mSubsBox;
    }

    private TrackFragmentBox(TrackFragmentBaseMediaDecodeTimeBox tfdtBox,
            List<TrackFragmentRunBox> trunBox, ByteBuffer subsBox) {
        mTfdtBox = tfdtBox;
        mTrunBox = trunBox;
        mSubsBox = subsBox;
    }

    /* package */static TrackFragmentBox parse(FileChannel channel, long contentsSize)
            throws IOException, ParseException {
        long parsed = 0;
        TrackFragmentBaseMediaDecodeTimeBox tfdtBox = null;
        List<TrackFragmentRunBox> trunBox = new ArrayList<TrackFragmentRunBox>();
        ByteBuffer subsBox = null;
        // parsed adds each child's full size, headers included, and the loop stops once it reaches
        // contentsSize. Every branch below must leave the channel exactly at the end of its child.
        // The child parsers and readBuffer each read exactly boxContentsSize bytes, which keeps
        // the next header aligned.
        while (parsed < contentsSize) {
            try {
                final ByteBuffer buf = BufferReader.readBuffer(channel, BOX_HEADER_SIZE);
                final long boxSize = ValueReader.readUInt32(buf);
                // A zero size is rejected because it would never advance parsed or the channel.
                if (boxSize <= 0) {
                    throw new ParseException("Box size is cannot read!",
                            (int) (channel.position() - BOX_HEADER_SIZE));
                }
                final String boxType = ValueReader.readFourCC(buf);
                final long boxContentsSize = boxSize - BOX_HEADER_SIZE;
                parsed += boxSize;
                if (boxType.equals(TRACK_FRAGMENT_DECODE_TIME_BOX)) {
                    tfdtBox = TrackFragmentBaseMediaDecodeTimeBox.parse(channel, boxContentsSize);
                } else if (boxType.equals(TRACK_FRAGMENT_RUN_BOX)) {
                    // A fragment may hold several runs; their order is kept so samples can be
                    // walked in sequence.
                    trunBox.add(TrackFragmentRunBox.parse(channel, boxContentsSize));
                } else if (boxType.equals(SUB_SAMPLE_INFORMATION_BOX)) {
                    // The buffer is flipped by readBuffer, so it starts at the subs version byte.
                    // A second subs box replaces the first.
                    subsBox = BufferReader.readBuffer(channel, boxContentsSize);
                } else {
                    channel.position(channel.position() + boxContentsSize);
                }
            } catch (EOFException e) {
                // End of file keeps what was gathered so far instead of failing the fragment.
                break;
            }
        }
        return new TrackFragmentBox(tfdtBox, trunBox, subsBox);
    }

    private static final int BOX_HEADER_SIZE = 8;

    private static final String TRACK_FRAGMENT_DECODE_TIME_BOX = "tfdt";
    private static final String TRACK_FRAGMENT_RUN_BOX = "trun";
    private static final String SUB_SAMPLE_INFORMATION_BOX = "subs";

    private final TrackFragmentBaseMediaDecodeTimeBox mTfdtBox;
    private final List<TrackFragmentRunBox> mTrunBox;
    private final ByteBuffer mSubsBox;
}
