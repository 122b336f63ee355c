/*
 * Requires that the DRM stream class can be loaded, expressed as one class resource. It is the
 * only describer shown that passes false to the superclass constructor; every other describer
 * shown passes true, either directly or through DlnaVersionDependency. Caching uses ALWAYS.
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
 * A dependency class for Drm stream libraries.
 */
public class DrmStreamSystemLibDependency extends DependencyDescriber {

    /**
     * Constructor.
     */
    public DrmStreamSystemLibDependency() {
        super(false);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        resources.add(ResourceFactory.createClassResource("com.velnenor.drmstream.DrmStream"));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
