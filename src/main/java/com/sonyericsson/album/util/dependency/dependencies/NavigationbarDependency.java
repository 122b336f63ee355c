/*
 * Treats the navigation bar API as present when a single class check passes for
 * com.sonyericsson.view.NavigationBarExtensions. The result uses the ALWAYS caching rule.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Enables finding out if Sony Navigation Bar API is available.
 */
public class NavigationbarDependency extends DependencyDescriber {

    public NavigationbarDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<Resource>();
        // The sibling suppress and transparent describers target this same class name, but they
        // also require a specific field on it.
        Resource res = ResourceFactory
                .createClassResource("com.sonyericsson.view.NavigationBarExtensions");

        resources.add(res);
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }

}
