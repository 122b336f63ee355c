/*
 * Describes a dependency on a single package given to createPacketResource by name only, without
 * the minimum version code that the slideshow and account describers supply.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Dependency for the availability of the Socialengine package in the device.
 */
public class PlayMemoriesOnlinePluginInstalledDependency extends DependencyDescriber {

    /**
     * Creates a new PlayMemoriesOnlinePluginInstalledDependency object.
     */
    public PlayMemoriesOnlinePluginInstalledDependency() {
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(final Context context) {
        ArrayList<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();
        // This name literal is repeated in PlayMemoriesOnlinePluginDisabledDependency; keep both
        // copies equal when changing it.
        resources.add(ResourceFactory.createPacketResource(
                "com.velnenor.socialengine.plugins.playmemories"));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
