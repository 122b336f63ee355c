package com.sonyericsson.scenic.obj.readers;

import com.sonyericsson.scenic.obj.loader.DataReference;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxMaterialDefinition;

/**
 * An interface to be implemented by classes which know how to read a SCENICx
 * material definition from an input source.
 */
public interface MaterialReader {

    /**
     * Read a material from input.
     *
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxMaterialDefinition
     *
     * @param reference the data reference that will provide input stream of
     *            SCENICx content to be read.
     * @return ScenicxMaterialDefinition object representing a SCENICx material
     *         definition
     */
    public ScenicxMaterialDefinition readMaterial(DataReference reference);
}
