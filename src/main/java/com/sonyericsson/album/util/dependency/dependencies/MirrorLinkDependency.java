/*
 * Makes MirrorLink availability depend on a single service check, keyed by the action string
 * below. The result uses the ALWAYS caching rule, and the list holds exactly one resource.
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
 * Enables finding out if MirrorLinkService is available.
 */

public class MirrorLinkDependency extends DependencyDescriber {

    public MirrorLinkDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<Resource>();
        // The action string is passed as is, so changing it changes which service the check looks
        // for, and no other resource can make up for a mismatch.
        Resource res = ResourceFactory
                .createServiceResource("com.realvnc.mirrorlink.server.TmServerDeviceService.ACTION_START");

        resources.add(res);
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }

}
