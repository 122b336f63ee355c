/*
 * Describes one required method, StorageManager.getVolumePaths, as the sole method resource. The
 * caching rule is ALWAYS, and true is passed to the base class.
 */
package com.sonyericsson.album.common.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link DependencyDescriber} for describing StorageManager get volume paths function.
 */
public class StorageManagerGetVolumePathDependency extends DependencyDescriber {

    /**
     * Constructs a new {@link StorageManagerGetVolumePathDependency}.
     */
    public StorageManagerGetVolumePathDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<Resource>();
        // The class name is written inline here rather than in a constant. It is the same string
        // the other StorageManager describers keep in constants, so any change to it must be made
        // here too.
        resources.add(
                ResourceFactory.createMethodResource("android.os.storage.StorageManager", "getVolumePaths"));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
