package com.sonyericsson.scenic.obj.scenicx.types;

import com.sonyericsson.scenic.controller.TransformationPath;
import com.sonyericsson.scenic.obj.ResourceLibrary;

/**
 * Defines methods required for handling an AnimationNode definition.
 * This interface is required for Scenic definitions that can be instanced as 
 * an AnimationNode.
 */
public interface ScenicxAnimationDefinition extends ScenicxDefinition {

    /**
     * Creates a TransformationPath from this definition, using the library to locate URLs within
     * the ScenicX file.
     */
    public TransformationPath createAnimationInstance(ResourceLibrary library);
}
