/*
 * Requires an installed package whose name is returned by FacebookUtil.getFacebookPackageName,
 * checked through one packet resource. Caching uses NEVER rather than ALWAYS.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;
import com.sonyericsson.album.online.accounts.FacebookUtil;

import java.util.ArrayList;
import java.util.List;

public class FacebookDependency extends DependencyDescriber {

    /**
     * Constructor.
     */
    public FacebookDependency() {
        super(true);
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.NEVER;
    }

    @Override
    protected List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        // The name is fetched again on each call, and no version code is given, so only the
        // package name reaches the factory.
        resources.add(ResourceFactory.createPacketResource(FacebookUtil.getFacebookPackageName()));
        return resources;
    }
}
