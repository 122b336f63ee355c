package com.sonyericsson.scenic.obj.scenicx.types;

import com.sonyericsson.scenic.fx.Effect;
import com.sonyericsson.scenic.obj.ResourceLibrary;

/**
 * Defines methods required for handling an effect definition.
 * This interface is required for Scenic definitions that can be instanced as 
 * an Effect.
 */
public interface ScenicxEffectDefinition extends ScenicxDefinition {
    
    /**
     * Creates an Effect from this definition, using the library to locate URLs within the ScenicX
     * file.
     */
    public Effect createEffectInstance(ResourceLibrary library);
}
