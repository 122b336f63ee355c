package com.sonyericsson.scenic.obj.readers;

import com.sonyericsson.scenic.obj.loader.DataReference;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxMeshDefinition;

/**
 * An interface to be implemented by classes which know how to read a SCENICx
 * mesh definition from an input source.
 */
public interface MeshReader {

    /**
     * Read a mesh from input.
     *
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxMeshDefinition
     *
     * @param reference the data reference that will provide input stream of
     *            SCENICx content to be read.
     * @return ScenicxMeshDefinition object representing a SCENICx mesh
     *         definition
     */
    public ScenicxMeshDefinition readMesh(DataReference reference);
}
