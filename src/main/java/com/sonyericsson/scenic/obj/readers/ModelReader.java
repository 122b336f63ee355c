package com.sonyericsson.scenic.obj.readers;

import com.sonyericsson.scenic.obj.loader.DataReference;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxModelDefinition;

/**
 * An interface to be implemented by classes which know how to read a SCENICx
 * model definition from an input source.
 */
public interface ModelReader {

    /**
     * Read a model from input.
     *
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxModelDefinition
     *
     * @param reference the data reference that will provide input stream of
     *            SCENICx content to be read.
     * @return ScenicxModelDefinition object representing a SCENICx model
     *         definition
     */
    public ScenicxModelDefinition readModel(DataReference reference);
}
