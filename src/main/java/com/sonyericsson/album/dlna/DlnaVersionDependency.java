package com.sonyericsson.album.dlna;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Dependency on a minimum version code of the DLNA package.
 */
abstract class DlnaVersionDependency extends DependencyDescriber {

    /**
     * DLNA package name.
     */
    private static final String DLNA_PACKAGE_NAME = "com.velnenor.dlna";

    /**
     * Create a DlnaVersionDependency instance.
     */
    public DlnaVersionDependency() {
        super(true);
    }

    /**
     * Hex of the DLNA version.
     *
     * @return version code
     */
    abstract int getVersionCode();

    @Override
    public List<ResourceFactory.Resource> getResources(Context context) {
        ArrayList<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();
        // A single resource: the DLNA package must be installed with at least the version code
        // returned by the subclass.
        resources.add(ResourceFactory.createPacketResource(DLNA_PACKAGE_NAME, getVersionCode()));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        // Results are cached under CachingRule.ALWAYS, the same rule used for the other dependency
        // checks.
        return CachingRule.ALWAYS;
    }

}
