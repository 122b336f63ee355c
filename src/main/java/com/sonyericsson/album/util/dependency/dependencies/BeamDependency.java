/*
 * Requires a minimum platform SDK level, given as the Jelly Bean version code, through one SDK
 * level resource. The returned list holds only that resource, and the caching rule is ALWAYS,
 * which fits a value that does not change while the app runs.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;
import android.os.Build;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * The dependency of beam.
 */
public class BeamDependency extends DependencyDescriber {

    /**
     * Constructor.
     */
    public BeamDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        // The constant is API level 16; the factory is given this fixed number, not the device's
        // current level.
        resources.add(ResourceFactory.createSdkLevelResource(Build.VERSION_CODES.JELLY_BEAN));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
