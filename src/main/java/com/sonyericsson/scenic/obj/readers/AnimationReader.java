package com.sonyericsson.scenic.obj.readers;

import com.sonyericsson.scenic.obj.loader.DataReference;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxAnimationDefinition;

/**
 * An interface to be implemented by classes which know how to read a
 * SCENICx animation definition from an input source.
 */
public interface AnimationReader {

    /**
     * Read an animation from input.
     *
     * @see com.sonyericsson.scenic.obj.scenicx.types.ScenicxAnimationDefinition
     *
     * @param reference the data reference that will provide input stream of
     *            SCENICx content to be read.
     * @return ScenicxAnimationDefinition object representing a SCENICx
     *         animation definition
     */
    public ScenicxAnimationDefinition readAnimation(DataReference reference);
}
