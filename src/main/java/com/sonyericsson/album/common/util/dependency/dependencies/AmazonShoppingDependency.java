/*
 * Describes a requirement on a single package. getResources returns two resources built from the
 * same package name: one from createPacketResource and one from createApplicationEnableState, so
 * both presence and enabled state are part of the check. The caching rule is NEVER, and the
 * constructor passes true to the base class.
 */
package com.sonyericsson.album.common.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link DependencyDescriber} for checking that the Amazon Shopping application is installed and enabled.
 */
public class AmazonShoppingDependency extends DependencyDescriber {
    private static final String AMAZON_SHOPPING_PACKAGE_NAME = "com.amazon.mShop.android.shopping";

    public AmazonShoppingDependency() {
        super(true);
    }

    @Override
    protected List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<Resource>();
        // Both resources use the same package constant, so changing it moves both checks together.
        resources.add(ResourceFactory.createPacketResource(AMAZON_SHOPPING_PACKAGE_NAME));
        resources.add(ResourceFactory.createApplicationEnableState(AMAZON_SHOPPING_PACKAGE_NAME));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.NEVER;
    }
}
