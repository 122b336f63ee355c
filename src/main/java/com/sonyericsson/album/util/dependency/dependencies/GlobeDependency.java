/*
 * Requires a maps class to be loadable, expressed as one class resource built from its fully
 * qualified name. The list holds that single resource, and the result uses the ALWAYS caching
 * rule.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * The dependency of globe.
 */
public class GlobeDependency extends DependencyDescriber {

    /**
     * Constructor.
     */
    public GlobeDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        // Only the presence of the class is requested; no package, version or signature is named.
        resources.add(ResourceFactory.createClassResource("com.google.android.maps.GeoPoint"));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
