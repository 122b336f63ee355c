package com.sonyericsson.album.video.player.subtitle.cff;

import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * <code>MovieFragmentRandomAccessBox</code> (mfra) marks where the random access table of the
 * fragments sits; the table is not read, since fragments are found by walking the file.
 */
public final class MovieFragmentRandomAccessBox {

    private MovieFragmentRandomAccessBox(long offset, long size) {
        mOffset = offset;
        mSize = size;
    }

    /* package */static MovieFragmentRandomAccessBox parse(FileChannel channel, long contentsSize)
            throws IOException {
        final long offset = channel.position();
        // seek to end of current box
        channel.position(offset + contentsSize);
        return new MovieFragmentRandomAccessBox(offset, contentsSize);
    }

    private final long mOffset;
    private final long mSize;
}
