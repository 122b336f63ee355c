/*
 * Declares a dependency with exactly one resource: the StorageManager method getVolumePath, whose
 * parameter is the nested StorageType class. Both classes are named only as strings, with the $
 * form used for the nested class, so this code never refers to them directly.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Check if StorageManager.getVolumePath exists
 */
public class StorageManagerGetVolumePathDependency extends DependencyDescriber {

    /**
     * Explicitly set that this dependency does require a Context
     */
    public StorageManagerGetVolumePathDependency() {
        // Passing true marks this dependency as one that needs a Context to be validated.
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(Context context) {
        List<ResourceFactory.Resource> list = new ArrayList<>();
        // Find the method StorageManager#getVolumePath(StorageManager.StorageType)
        list.add(ResourceFactory.createMethodResource("android.os.storage.StorageManager",
                                      "getVolumePath",
                                      "android.os.storage.StorageManager$StorageType"));
        return list;
    }

    @Override
    public CachingRule getCacheCondition() {
        // The ALWAYS rule is reported whatever the lookup found.
        return CachingRule.ALWAYS;
    }
}
