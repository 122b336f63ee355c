package com.sonyericsson.scenic.obj.readers;

import com.sonyericsson.scenic.obj.loader.DataReference;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxNodeDefinition;

/**
 * An interface to be implemented by classes which know how to read a SCENICx
 * scene node definition from an input source.
 */
public interface NodeReader {

    /**
     * Read a scene node from input.
     *
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxNodeDefinition
     *
     * @param reference the data reference that will provide input stream of
     *            SCENICx content to be read.
     * @return ScenicxNodeDefinition object representing a SCENICx scene node
     *         definition
     */
    public ScenicxNodeDefinition readNode(DataReference reference);
}
