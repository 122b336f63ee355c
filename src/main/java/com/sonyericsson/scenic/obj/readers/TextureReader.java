package com.sonyericsson.scenic.obj.readers;

import com.sonyericsson.scenic.obj.loader.DataReference;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxTextureDefinition;

/**
 * An interface to be implemented by classes which know how to read a SCENICx
 * texture definition from an input source.
 */
public interface TextureReader {

    /**
     * Read a texture from input.
     *
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxTextureDefinition
     *
     * @param reference the data reference that will provide input stream of
     *            SCENICx content to be read.
     * @return ScenicxTextureDefinition representing a SCENICx texture
     *         definition
     */
    public ScenicxTextureDefinition readTexture(DataReference reference);
}
