package com.sonyericsson.scenic.obj.scenicbin;

import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkFileReader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkHeader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ReadableChunk;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class represents the content of NAME_SUBMESH_NAMES chunks. Instances are created from
 * within a ChunkFileReader.
 *
 * This class is a temporary class for storing the data that has been loaded from file and is not
 * intended for any use in the application-code.
 */
public class SubMeshNamesBinary implements ReadableChunk {

    /**
     * Parallel arrays, where mIndices[i] belongs with mNames[i]. The getters return them without
     * copying.
     */
    private int[] mIndices;
    private String[] mNames;

    /** @return the mIndices */
    public int[] getIndices() {
        return mIndices;
    }

    /** @return the mNames */
    public String[] getNames() {
        return mNames;
    }

    @Override
    public void read(ChunkHeader header, DataInputStream in) throws IOException {
        int num = in.readInt();
        // Negative counts are rejected before being used as array sizes. Zero gives empty arrays.
        if (num < 0) {
            throw new IOException("Invalid number of sub mesh names: " + num);
        }

        mIndices = new int[num];
        mNames = new String[num];

        for (int i = 0; i < num; i++) {

            // Each entry is an int index, then an unsigned 16-bit length and that many UTF-8
            // bytes.
            mIndices[i] = in.readInt();

            byte[] nameBytes = new byte[in.readUnsignedShort()];
            in.readFully(nameBytes);
            mNames[i] = new String(nameBytes, "UTF-8");

        }
    }

    @Override
    public void readDependencies(ChunkHeader header, ChunkFileReader reader) {
    }
}
