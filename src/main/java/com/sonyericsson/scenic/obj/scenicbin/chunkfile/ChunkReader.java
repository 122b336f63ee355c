package com.sonyericsson.scenic.obj.scenicbin.chunkfile;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Interface for read methods for ReadableChunks.
 *
 */
public interface ChunkReader {
    /**
     * Reads data from an input stream.
     */
    public void read(ChunkHeader header, DataInputStream in) throws IOException,
        ChunkFileReader.ParseException;
}
