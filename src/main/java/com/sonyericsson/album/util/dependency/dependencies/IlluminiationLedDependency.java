/*
 * Declares one requirement: a service check keyed by the START_LED action string. Its caching rule
 * is ALWAYS, unlike the illumination setting describer, which uses ALWAYS_BUT_REFRESH.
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
 * Enables finding out if Illumination LED is available.
 */
public class IlluminiationLedDependency extends DependencyDescriber {

    public IlluminiationLedDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<ResourceFactory.Resource>();

        // This is the only resource, so the verdict rests entirely on this one service check and
        // has nothing to fall back on.
        Resource res = ResourceFactory.createServiceResource("com.sonyericsson.illumination.intent.action.START_LED");
        resources.add(res);

        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }

}
