package com.sonyericsson.scenic.obj.scenicx.types;

import android.graphics.Bitmap;

import com.sonyericsson.scenic.obj.ResourceLibrary;

/**
 * Defines methods required for handling a Bitmap definition.
 * This interface is required for Scenic definitions that can be instanced as 
 * a Bitmap during runtime rendering.
 */
public interface ScenicxBitmapDefinition extends ScenicxDefinition {
    
    /**
     * Creates an instance of the definition that uses the specified ResourceLibrary wrapper.
     * @param library the ResourceLibrary to be used for locating URL:s within the ScenicX file.
     * @return The Bitmap instance.
     */
    public Bitmap createBitmapInstance(ResourceLibrary library);
    
}
