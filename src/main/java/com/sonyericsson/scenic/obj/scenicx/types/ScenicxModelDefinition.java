package com.sonyericsson.scenic.obj.scenicx.types;

import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.ScenicxObject;

/**
 * Defines methods required for handling a Model definition.
 * This interface is required for Scenic definitions that can be instanced as 
 * a Model during runtime.
 */
public interface ScenicxModelDefinition extends ScenicxDefinition {

    /**
     * Creates a model object from this definition, using the library to locate URLs within the
     * ScenicX file.
     */
    public ScenicxObject createModelInstance(ResourceLibrary library);
    
}
