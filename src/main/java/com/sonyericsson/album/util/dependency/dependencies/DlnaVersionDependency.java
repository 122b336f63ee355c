/*
 * This package-private abstract base requires the DLNA package together with a version code that
 * each subclass supplies through getVersionCode. getResources passes that value and the package
 * name to one packet resource, so a subclass only has to pick the number. The shown subclasses do
 * not override getCacheCondition, so they inherit ALWAYS.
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
 * The dependency of DLNA version.
 */
abstract class DlnaVersionDependency extends DependencyDescriber {

    private static final String DLNA_PACKAGE_NAME = "com.velnenor.dlna";

    /**
     * Constructor.
     */
    public DlnaVersionDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        // getVersionCode is called inside getResources, not in the constructor, so anything a
        // subclass reads to compute it is already set up.
        resources.add(ResourceFactory.createPacketResource(DLNA_PACKAGE_NAME, getVersionCode()));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }

    /**
     * Gets the version code as integer.
     *
     * @return The integer representing the version.
     */
    abstract int getVersionCode();
}
