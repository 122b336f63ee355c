/*
 * Describes a dependency whose only requirement is a minimum Android SDK level, supplied through
 * the getResources and getCacheCondition overrides of DependencyDescriber.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;
import android.os.Build;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Dependency for functionality that requires SDK 16.
 */
public class ForeignKeyDependency extends DependencyDescriber {

    /**
     * Creates a new ForeignKeyDependency object.
     */
    public ForeignKeyDependency() {
        // Passes false to the superclass, whereas every other describer here passes true.
        super(false);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(final Context context) {
        ArrayList<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();
        // Requires API level JELLY_BEAN (16), matching the class Javadoc; the context argument is
        // never read.
        resources.add(ResourceFactory.createSdkLevelResource(Build.VERSION_CODES.JELLY_BEAN));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        // Fixed rule; nothing in this class depends on device state.
        return CachingRule.ALWAYS;
    }

}
