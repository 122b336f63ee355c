/*
 * Describes a dependency whose outcome is fixed rather than probed. getResources ignores the
 * context and returns one result resource holding ValidationResult.INVALID, and the caching rule
 * is ALWAYS.
 */
package com.sonyericsson.album.common.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;
import com.sonyericsson.album.common.util.dependency.ValidationResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link DependencyDescriber} for describing the dependency of Cinema Pro.
 */
public class CinemaProDependency extends DependencyDescriber {

    /**
     * Constructs a new {@link CinemaProDependency}.
     */
    public CinemaProDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<Resource>();
        // No device state is read here, so every call yields the same single INVALID resource,
        // whatever context is passed in.
        resources.add(ResourceFactory.createResultResource(ValidationResult.INVALID));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
