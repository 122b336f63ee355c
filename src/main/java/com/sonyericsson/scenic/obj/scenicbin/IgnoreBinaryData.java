/*
 * Skips a chunk's body by advancing the stream header.mSize bytes without interpreting them.
 */
package com.sonyericsson.scenic.obj.scenicbin;

import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkFileReader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkHeader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ReadableChunk;

import java.io.DataInputStream;
import java.io.IOException;

public class IgnoreBinaryData implements ReadableChunk {

    @Override
    public void readDependencies(final ChunkHeader header, final ChunkFileReader reader) {
        // NOP
    }

    @Override
    public void read(final ChunkHeader header, final DataInputStream is) throws IOException {
        long remaining = header.mSize;
        while (remaining > 0) {
            final long skipped = is.skip(remaining);
            // skip may advance fewer bytes than asked, or none; a zero result falls back to
            // reading one byte, which throws EOFException at end of stream instead of looping
            // forever.
            if (skipped > 0) {
                remaining -= skipped;
            } else {
                is.readByte();
                remaining--;
            }
        }
    }

}
