/*
 * Requires the 3D creator package to pass a SOMC_TESTKEY signature check and to be in an enabled
 * state, with both checks keyed on the public CREATOR_3D_PACKAGE_NAME. The two resources are added
 * in that order, signature first. Caching uses NEVER rather than ALWAYS.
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
 * The dependency of creator 3d plug-in.
 */
public class Creator3dDependency extends DependencyDescriber {

    /**
     * The package name of creator 3d plug-in.
     */
    public static final String CREATOR_3D_PACKAGE_NAME = "com.velnenor.scan3d";

    /**
     * Constructor.
     */
    public Creator3dDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        resources.add(ResourceFactory.createSignatureResource(CREATOR_3D_PACKAGE_NAME,
                ResourceFactory.SignatureType.SOMC_TESTKEY));
        // createApplicationEnableState takes only the package name, whereas createApplicationState
        // elsewhere also takes the expected state.
        resources.add(ResourceFactory.createApplicationEnableState(CREATOR_3D_PACKAGE_NAME));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.NEVER;
    }
}
