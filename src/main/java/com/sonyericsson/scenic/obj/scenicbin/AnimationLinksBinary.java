/*
 * Reads an AnimationLinks chunk by stepping through each of its entries so the stream advances
 * past them; it resolves no other chunks.
 */
package com.sonyericsson.scenic.obj.scenicbin;

import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkFileReader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkHeader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ReadableChunk;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parser for the AnimationLinks chunk.
 *
 */
public class AnimationLinksBinary implements ReadableChunk {

    @Override
    public void readDependencies(final ChunkHeader header, final ChunkFileReader reader) {
        // NOP
    }

    @Override
    public void read(final ChunkHeader header, final DataInputStream is) throws IOException {
        int numLinks = is.readInt();
        for (int i = 0; i < numLinks; i++) {
            // Each entry is an unsigned 16-bit byte count, then that many UTF-8 name bytes, then a
            // 4-byte float; a count of 3 consumes 2 + 3 + 4 = 9 bytes.
            int strlen = is.readUnsignedShort();
            byte[] bytes = new byte[strlen];
            is.readFully(bytes);
            String animLinkname = new String(bytes, "UTF-8");
            float controlambionality = is.readFloat();
        }
    }

}
