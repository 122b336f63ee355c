/*
 * Describes a dependency on a single API, StorageManager's getVolumePath method taking a
 * StorageType argument, returned as a one-element list of method resources. Its caching rule is
 * always ALWAYS.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes required API's from {@code StorageManager}.
 */
public class StorageManagerDependency extends DependencyDescriber {
    /**
     * Creates a new instance.
     */
    public StorageManagerDependency() {
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(Context context) {
        List<ResourceFactory.Resource> resources = new ArrayList<>();
        // The parameter type is written in the binary form with '$', which Java uses to name a
        // nested class.
        resources.add(ResourceFactory.createMethodResource(
                "android.os.storage.StorageManager",
                "getVolumePath",
                "android.os.storage.StorageManager$StorageType"
        ));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
