/*
 * Describes a dependency on the named plugin package being in the disabled component state, as
 * defined by PackageManager. Its result may always be cached.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the Flickr plugin disabled dependency.
 */
public class FlickrPluginDisabledDependency extends DependencyDescriber {

    /**
     * Creates an instance of the describer.
     */
    public FlickrPluginDisabledDependency() {
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(Context context) {
        ArrayList<ResourceFactory.Resource> list = new ArrayList<ResourceFactory.Resource>();
        // The package counts only when its enabled state equals COMPONENT_ENABLED_STATE_DISABLED.
        // The enabled state and the default state do not match.
        list.add(ResourceFactory.createApplicationState(
                "com.velnenor.socialengine.plugins.flickr", PackageManager.COMPONENT_ENABLED_STATE_DISABLED));
        return list;
    }

    @Override
    public CachingRule getCacheCondition() {
        // The result is cached under every condition, so a later change to the package state
        // depends on that cache being refreshed.
        return CachingRule.ALWAYS;
    }

}
