package com.sonyericsson.scenic.obj.scenicx.types;

import com.sonyericsson.scenic.obj.ResourceLibrary;
import com.sonyericsson.scenic.obj.ScenicxObject;

/**
 * Defines methods required for handling a Node definition.
 * This interface is required for Scenic definitions that can be instanced as 
 * a Node during runtime.
 */
public interface ScenicxNodeDefinition extends ScenicxDefinition {
    
    /**
     * Creates a node object from this definition, using the library to locate URLs within the
     * ScenicX file.
     */
    public ScenicxObject createNodeInstance(ResourceLibrary library);
    
}
