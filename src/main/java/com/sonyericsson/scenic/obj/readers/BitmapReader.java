package com.sonyericsson.scenic.obj.readers;

import com.sonyericsson.scenic.obj.loader.DataReference;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxBitmapDefinition;

/**
 * An interface to be implemented by classes which know how to read a SCENICx
 * bitmap definition from an input source.
 */
public interface BitmapReader {

    /**
     * Read a bitmap from input.
     *
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxBitmapDefinition
     *
     * @param reference the data reference that will provide input stream of
     *            SCENICx content to be read.
     * @return ScenicxBitmapDefinition representing a SCENICx bitmap definition
     */
    public ScenicxBitmapDefinition readBitmap(DataReference reference);
}
