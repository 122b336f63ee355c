/*
 * Describes a dependency on the enabled state of a package rather than on its presence.
 * getResources returns one application-state resource pairing the plugin package name with
 * PackageManager.COMPONENT_ENABLED_STATE_DISABLED, and getCacheCondition returns ALWAYS.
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
 * Dependency for the Socialengine package state in the device.
 */
public class PlayMemoriesOnlinePluginDisabledDependency extends DependencyDescriber {

    /**
     * Creates a new PlayMemoriesOnlinePluginDisabledDependency object.
     */
    public PlayMemoriesOnlinePluginDisabledDependency() {
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(final Context context) {
        ArrayList<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();
        // Same package literal as in PlayMemoriesOnlinePluginInstalledDependency, which passes it
        // to createPacketResource instead; changing one without the other makes the two classes
        // query different packages.
        resources.add(ResourceFactory.createApplicationState(
                "com.velnenor.socialengine.plugins.playmemories",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
