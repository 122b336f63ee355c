/*
 * Parses a box-structured subtitle file from a FileChannel by walking its top-level boxes in
 * order; each 8-byte header holds a 32-bit size and a four-character type. moov, moof and mfra
 * boxes go to their own parsers. An mdat box is recorded only as offset and size, so its payload
 * is read later on demand, and any other type is skipped. The result keeps the channel open
 * because getMdatData reads from it, and close releases it. The parse paths shown close the
 * channel before throwing ParseException, and parsing fails unless a moov box was found.
 */
package com.sonyericsson.album.video.player.subtitle.cff;

import android.net.Uri;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.player.subtitle.cff.util.BufferReader;
import com.sonyericsson.album.video.player.subtitle.cff.util.ValueReader;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>CFF</code> is used to parse CFF file.
 */
public final class CFF {

    public MovieBox getMoovBox() {
        return mMoovBox;
    }

    public int getMoofBoxCount() {
        return mMoofBox.size();
    }

    /**
     * Bounds-checked access that throws IndexOutOfBoundsException rather than returning null.
     */
    public MovieFragmentBox getMoofBox(int index) {
        if (index < 0 || index >= mMoofBox.size()) {
            throw new IndexOutOfBoundsException();
        }
        return mMoofBox.get(index);
    }

    public int getMdatBoxCount() {
        return mMdatBox.size();
    }

    /**
     * Reads the payload from the file on each call and moves the shared channel's position, so it
     * works only before close.
     */
    public ByteBuffer getMdatData(int index) throws IOException {
        if (index < 0 || index >= mMdatBox.size()) {
            throw new IndexOutOfBoundsException();
        }
        return mMdatBox.get(index).getData(mChannel);
    }

    public MovieFragmentRandomAccessBox getMfraBox() {
        return mMfraBox;
    }

    /**
     * After this call, mdat payloads can no longer be read through getMdatData.
     */
    public void close() {
        closeChannel(mChannel);
    }

    /**
     * Built only by parseFromFileChannel, which hands over the open channel.
     */
    private CFF(MovieBox moovBox, List<MovieFragmentBox> moof,
            List<MediaDataBox> mdat, MovieFragmentRandomAccessBox mfraBox,
            FileChannel channel) {
        mMoovBox = moovBox;
        mMoofBox = moof;
        mMdatBox = mdat;
        mMfraBox = mfraBox;
        mChannel = channel;
    }

    /**
     * Parse CFF file specified by {@code subtitleUri}.
     *
     * @param subtitleUri
     *            {@code Uri} to specify subtitle file path
     * @return parsed CFF data
     * @throws ParseException
     *             If not CFF format or parsing failed
     */
    public static CFF parseFromUri(Uri subtitleUri) throws ParseException {
        if (subtitleUri == null) {
            throw new IllegalArgumentException("subtitleUri cannot be null");
        }

        FileChannel channel;
        try {
            // The Uri's path is opened as a local file, and its channel goes on to
            // parseFromFileChannel.
            channel = new FileInputStream(subtitleUri.getPath()).getChannel();
        } catch (FileNotFoundException e) {
            // No channel exists yet, so there is nothing to close here.
            throw new ParseException("File not found!", /* errorOffset= */0);
        }
        return parseFromFileChannel(channel);
    }

    /**
     * Parse CFF file specified by {@code channel}.
     * This method uses the file descriptor within the channel.
     *
     * @param channel
     *            {@code FileChannel} to use in parsing CFF
     * @return parsed CFF data
     * @throws ParseException
     *             If not CFF format or parsing failed
     */
    public static CFF parseFromFileChannel(FileChannel channel) throws ParseException {
        if (channel == null) {
            throw new IllegalArgumentException("channel cannot be null");
        }

        long fileSize;
        try {
            fileSize = channel.size();
        } catch (IOException e) {
            closeChannel(channel);
            throw new ParseException("Cannot open stream!", /* errorOffset= */0);
        }

        MovieBox moovBox = null;
        List<MovieFragmentBox> moofBox = new ArrayList<>();
        List<MediaDataBox> mdatBox = new ArrayList<>();
        MovieFragmentRandomAccessBox mfraBox = null;
        long parsed = 0L;

        // default position is beginning of file,
        // so no need to set it before parsing.
        long offset = -1;
        // Stops once the declared box sizes add up to the file size, or earlier when a short read
        // raises EOFException.
        while (parsed < fileSize) {
            try {
                // Remembered so that a ParseException can report where the failing top-level box
                // header starts.
                offset = channel.position();

                final ByteBuffer buf = BufferReader.readBuffer(channel, BOX_HEADER_SIZE);
                final long boxSize = ValueReader.readUInt32(buf);
                // A zero size would leave parsed unchanged and seek back onto the same header,
                // repeating forever, so it is rejected.
                if (boxSize <= 0) {
                    closeChannel(channel);
                    throw new ParseException("Box size is cannot read!", (int) offset);
                }

                final String boxType = ValueReader.readFourCC(buf);
                // Example: a size of 32 leaves 24 content bytes after the 8-byte header.
                final long contentsSize = boxSize - BOX_HEADER_SIZE;
                parsed += boxSize;

                if (boxType.equals(MOVIE_BOX)) {
                    // Sub-parsers read the contents from the current position; the next iteration
                    // expects the channel to be at the following header.
                    moovBox = MovieBox.parse(channel, contentsSize);
                } else if (boxType.equals(MOVIE_FRAGMENT_BOX)) {
                    moofBox.add(MovieFragmentBox.parse(channel, contentsSize));
                } else if (boxType.equals(MEDIA_DATA_BOX)) {
                    // MediaDataBox.parse only records the position and size, so the payload has to
                    // be skipped explicitly here.
                    mdatBox.add(MediaDataBox.parse(channel, contentsSize));
                    // seek to end of current box
                    channel.position(channel.position() + contentsSize);
                } else if (boxType.equals(MOVIE_FRAGMENT_RANDOM_ACCESS_BOX)) {
                    mfraBox = MovieFragmentRandomAccessBox.parse(channel, contentsSize);
                } else {
                    // seek to end of current box (skip)
                    channel.position(channel.position() + contentsSize);
                }
            } catch (EOFException e) {
                // Stop reading and finish parsing.
                break;
            } catch (Exception e) {
                // Any other failure, including nested ParseException and BufferUnderflowException,
                // is rethrown as ParseException with the offset of the current top-level box.
                closeChannel(channel);
                throw new ParseException("Parsed is not correct!", (int) offset);
            }
        }
        // Fragments and mfra are optional but moov is not, because callers read the timescale and
        // tracks from it.
        if (moovBox == null) {
            closeChannel(channel);
            throw new ParseException("Mandatory boxes are not found!", (int) offset);
        }
        return new CFF(moovBox, moofBox, mdatBox, mfraBox, channel);
    }

    /**
     * Close failures are only logged, so callers still get the ParseException that caused the
     * close.
     */
    private static void closeChannel(FileChannel ch) {
        try {
            ch.close();
        } catch (IOException ioe) {
            Logger.e("A problem occurs while closing channel! " + ioe);
        }
    }

    /**
     * 32-bit size followed by a four-character type.
     */
    private static final int BOX_HEADER_SIZE = 8;

    private static final String MOVIE_BOX = "moov";
    private static final String MOVIE_FRAGMENT_BOX = "moof";
    private static final String MEDIA_DATA_BOX = "mdat";
    private static final String MOVIE_FRAGMENT_RANDOM_ACCESS_BOX = "mfra";

    private final MovieBox mMoovBox;
    private final List<MovieFragmentBox> mMoofBox;
    private final List<MediaDataBox> mMdatBox;
    private final MovieFragmentRandomAccessBox mMfraBox;
    /**
     * Owned by this object until close.
     */
    private final FileChannel mChannel;
}
