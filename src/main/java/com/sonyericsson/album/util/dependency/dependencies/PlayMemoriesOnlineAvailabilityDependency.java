/*
 * Turns a boolean app resource into a fixed validation result. getResources reads
 * R.bool.enable_pmo through the given Context and wraps VALID or INVALID in a single result
 * resource, so no package or SDK check is involved.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ValidationResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls the availability of functionality relating to Sony Play Memories Online from within
 * this application.
 */
public class PlayMemoriesOnlineAvailabilityDependency extends DependencyDescriber {

    /**
     * Creates a new PlayMemoriesOnlineAvailabilityDependency object.
     */
    public PlayMemoriesOnlineAvailabilityDependency() {
        // Passes true to the superclass, like most describers here; only ForeignKeyDependency
        // passes false.
        super(true);
    }

    @Override
    protected List<ResourceFactory.Resource> getResources(Context context) {
        ArrayList<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();
        // The context is dereferenced here, so it must be non-null; a true flag maps to VALID and
        // false to INVALID, and the flag is read anew on each call.
        resources
                .add(ResourceFactory.createResultResource(context
                        .getResources().getBoolean(R.bool.enable_pmo) ? ValidationResult.VALID
                        : ValidationResult.INVALID));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        // Fixed rule, independent of the flag value.
        return CachingRule.ALWAYS;
    }
}
