package com.sonyericsson.scenic.obj.scenicbin;

import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkFileReader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ChunkHeader;
import com.sonyericsson.scenic.obj.scenicbin.chunkfile.ReadableChunk;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class represents the content of NAME_SUBMESHES chunks. Instances are created from within a
 * ChunkFileReader.
 *
 * This class is a temporary class for storing the data that has been loaded from file and is not
 * intended for any use in the application-code.
 */
public class SubMeshesBinary implements ReadableChunk {

    private int[] mSubMeshIds;
    /**
     * Filled only in readDependencies, so every entry is null until then. Entries keep the order
     * of the ids in the file.
     */
    private SubMeshBinary[] mSubMeshes;

    /**
     * @return The sub mesh data.
     */
    public SubMeshBinary[] getSubMeshes() {
        return mSubMeshes;
    }

    @Override
    public void read(ChunkHeader header, DataInputStream in) throws IOException {
        int numSM = in.readInt();
        if (numSM < 0) {
            throw new IOException("Invalid number of sub meshes: " + numSM);
        }
        mSubMeshIds = new int[numSM];
        mSubMeshes = new SubMeshBinary[numSM];

        // Only the ids are read here. Resolving them to chunks waits for readDependencies.
        for (int i = 0; i < mSubMeshIds.length; i++) {
            mSubMeshIds[i] = in.readInt();
        }
    }

    @Override
    public void readDependencies(ChunkHeader header, ChunkFileReader reader) {
        for (int i = 0; i < mSubMeshIds.length; i++) {
            // The cast throws ClassCastException if an id names a chunk of another type.
            mSubMeshes[i] = (SubMeshBinary)reader.getChunkById(mSubMeshIds[i]);
        }
    }
}
