/*
 * Describes a dependency whose only resource is an SDK level resource built with the value 16. It
 * passes false to the describer base class, unlike the other describers in this package, and
 * reports ALWAYS as its caching rule.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

public class DlnaMultipleListenerRegistrationDependency extends DependencyDescriber {

    public DlnaMultipleListenerRegistrationDependency() {
        super(false);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(final Context context) {
        // The context argument is unused, and the list is rebuilt on each call.
        final List<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();
        resources.add(ResourceFactory.createSdkLevelResource(16)); // JBR
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }

}
