/*
 * Describes a dependency that is met by a single class resource, built from a fixed class name,
 * and asks that its check result always be cached.
 */
package com.sonyericsson.album.video.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * ClearAudioPlusDependency.
 */
public class ClearAudioPlusDependency extends DependencyDescriber {

    /**
     * Passes false to the DependencyDescriber constructor; what that flag controls is decided by
     * the superclass.
     */
    public ClearAudioPlusDependency() {
        super( false );
    }

    @Override
    public List<ResourceFactory.Resource> getResources( Context context ) {
        // A new one-entry list is built on each call, and the context argument is not used.
        List<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();
        resources.add( ResourceFactory.createClassResource( "com.velnenor.audioeffect.ClearAudioPlus" ) );
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }

}
