/*
 * Describes a dependency on a shared library named by a fixed string. Each call returns one
 * resource, and the caching rule is ALWAYS.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

public class MediaContentDependency extends DependencyDescriber {

    /**
     * The library name handed to createSharedLibraryResource; changing it changes which library
     * the check looks for.
     */
    private static final String MEDIA_CONTENT = "com.velnenor.mediacontent";

    public MediaContentDependency() {
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(final Context context) {
        final List<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();
        resources.add(ResourceFactory.createSharedLibraryResource(MEDIA_CONTENT));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
