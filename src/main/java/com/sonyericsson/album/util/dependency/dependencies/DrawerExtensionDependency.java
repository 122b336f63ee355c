/*
 * Requires a shared library whose name is held in PACKAGE_NAME, checked through one shared library
 * resource. getResources is protected here, which narrows access compared with the public
 * overrides in most sibling describers. The result uses the ALWAYS caching rule.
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
 * An extension dependency class where the drawer should be applied.
 */
public class DrawerExtensionDependency extends DependencyDescriber {
    /**
     * This value is passed to createSharedLibraryResource as the library name.
     */
    private static final String PACKAGE_NAME = "com.velnenor.media.dashboard";

    /**
     * Constructor.
     */
    public DrawerExtensionDependency() {
        super(true);
    }

    @Override
    protected List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        resources.add(ResourceFactory.createSharedLibraryResource(PACKAGE_NAME));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
