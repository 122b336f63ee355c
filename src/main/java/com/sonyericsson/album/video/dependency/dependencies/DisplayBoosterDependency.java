/*
 * Describes a dependency that is met by a single package resource, built from a fixed package
 * name, with its check result always cached.
 */
package com.sonyericsson.album.video.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * DisplayBoosterDependency.
 */
public class DisplayBoosterDependency extends DependencyDescriber {

    /**
     * Hands false to the DependencyDescriber constructor; the meaning of that flag lies in the
     * superclass.
     */
    public DisplayBoosterDependency() {
        super( false );
    }

    @Override
    public List<ResourceFactory.Resource> getResources( Context context ) {
        // Each call builds a fresh list holding one resource, and the context argument is ignored.
        List<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();
        resources.add( ResourceFactory.createPacketResource( "com.velnenor.displaybooster" ) );
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }

}
