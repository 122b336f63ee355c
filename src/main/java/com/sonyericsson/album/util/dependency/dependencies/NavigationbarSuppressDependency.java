/*
 * Requires one field, SYSTEM_UI_FLAG_SUPPRESS_NAVIGATION, on the NavigationBarExtensions class,
 * checked as a single field resource with the ALWAYS caching rule. NavigationbarDependency, by
 * contrast, checks only that the class exists.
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
 * Enables finding out if Sony native navigation bar hiding API is available
 */
public class NavigationbarSuppressDependency extends DependencyDescriber {

    public NavigationbarSuppressDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<Resource>();
        // Both names are plain strings that the compiler does not check, so they must match the
        // platform class and field exactly.
        Resource res = ResourceFactory
                .createFieldResource("com.sonyericsson.view.NavigationBarExtensions",
                        "SYSTEM_UI_FLAG_SUPPRESS_NAVIGATION");
        resources.add(res);
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }

}
