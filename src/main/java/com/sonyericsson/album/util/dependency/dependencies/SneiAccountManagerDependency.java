/*
 * Describes a dependency on the account manager package at or above a minimum version code,
 * returned as one packet resource from getResources; the context argument is unused.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Dependency for the availability of the account manager package in the device.
 */
public class SneiAccountManagerDependency extends DependencyDescriber {

    /**
     * Passed with the package name to createPacketResource as the minimum version code.
     */
    private static final int SNEI_ACCOUNT_MANAGER_MIN_VERSION_CODE = 33554432;

    /**
     * Creates a new SneiAccountManagerDependency object.
     */
    public SneiAccountManagerDependency() {
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(final Context context) {
        ArrayList<ResourceFactory.Resource> resource = new ArrayList<ResourceFactory.Resource>();
        resource.add(
                ResourceFactory.createPacketResource("com.draratro.snei.np.android.account",
                SNEI_ACCOUNT_MANAGER_MIN_VERSION_CODE));

        return resource;
    }

    @Override
    public CachingRule getCacheCondition() {
        // NEVER here, where every other describer in this package returns ALWAYS; changing it
        // affects only this describer.
        return CachingRule.NEVER;
    }
}
