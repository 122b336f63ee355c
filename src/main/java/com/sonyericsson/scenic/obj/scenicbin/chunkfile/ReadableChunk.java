package com.sonyericsson.scenic.obj.scenicbin.chunkfile;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Defines the methods needed to read data from an input stream.
 *
 */
public interface ReadableChunk {
    /**
     * Reads the chunk data from an input stream.
     */
    public void read(ChunkHeader header, DataInputStream in) throws IOException;
    /**
     * Resolves any dependencies (if needed) after all chunks has been read.
     */
    public void readDependencies(ChunkHeader header, ChunkFileReader reader);
}
