/*
 * Describes a dependency whose only resource is a content provider named by a fixed authority
 * string, with true passed to the describer base class and ALWAYS reported as the caching rule.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

public class DlnaBrowseDependency extends DependencyDescriber {

    public DlnaBrowseDependency() {
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(final Context context) {
        // A new list is built on each call, and the context argument is not used.
        final List<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();
        resources.add(ResourceFactory.createProviderResource("com.velnenor.dlna.provider.cds"));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }

}
