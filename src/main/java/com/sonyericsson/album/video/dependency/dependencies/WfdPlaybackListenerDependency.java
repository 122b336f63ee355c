/*
 * Describes one dependency as a single package resource with the ALWAYS caching rule, both fixed
 * for every context.
 */
package com.sonyericsson.album.video.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * WfdPlaybackListenerDependency: the Wi-Fi display playback control service, found by the
 * package that WifiDisplayModeSelector binds to.
 */
public class WfdPlaybackListenerDependency extends DependencyDescriber {

    public WfdPlaybackListenerDependency() {
        super( false );
    }

    @Override
    public List<ResourceFactory.Resource> getResources( Context context ) {
        // A new list is built on each call holding only the one package resource; the context
        // argument is not read.
        List<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();
        resources.add( ResourceFactory.createPacketResource( "com.velnenor.tvout.wifidisplay" ) );
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        // Returned without checking any state, so the rule is the same for every instance.
        return CachingRule.ALWAYS;
    }

}
