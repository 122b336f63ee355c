/*
 * Requires that the license renew intent action resolves on the device, wrapped in one intent
 * resource that is built afresh on each call. Caching uses the ALWAYS rule.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;
import android.content.Intent;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * The dependency of Drm.
 */
public class DrmDependency extends DependencyDescriber {

    /**
     * Constructor.
     */
    public DrmDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        // The Intent carries only an action, with no package or data, so nothing narrows which app
        // may handle it.
        resources.add(ResourceFactory.createIntentResource(new Intent("com.sonyericsson.drmdialogs.RENEW_LICENSE")));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
