/*
 * Describes a dependency on the named plugin package being present on the device.
 * getCacheCondition reports that the result may always be cached.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the Flickr plugin installed dependency.
 */
public class FlickrPluginInstalledDependency extends DependencyDescriber {

    /**
     * Creates an instance of the describer.
     */
    public FlickrPluginInstalledDependency() {
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(Context context) {
        ArrayList<ResourceFactory.Resource> list = new ArrayList<ResourceFactory.Resource>();
        // This single package resource is the only condition the describer lists.
        list.add(ResourceFactory
                .createPacketResource("com.velnenor.socialengine.plugins.flickr"));
        return list;
    }

    @Override
    public CachingRule getCacheCondition() {
        // Same caching rule as the other plugin describers.
        return CachingRule.ALWAYS;
    }

}
