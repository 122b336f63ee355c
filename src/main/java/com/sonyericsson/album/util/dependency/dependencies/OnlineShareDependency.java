/*
 * Gates the online share components on the device's SDK level alone, through one SDK level
 * resource set to the KITKAT constant. The list always has exactly that one entry, and the ALWAYS
 * caching rule applies.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Enables finding out if is able to load online share components.
 */
public class OnlineShareDependency extends DependencyDescriber {

    /**
     * Public constructor.
     */
    public OnlineShareDependency() {
        // Passes false to the superclass, unlike every other describer in these files, which
        // passes true.
        super(false);
    }

    /**
     * InlinedApi is suppressed because the KITKAT constant is read from Build.VERSION_CODES, and
     * such constants are compiled into the caller.
     */
    @SuppressLint("InlinedApi")
    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<ResourceFactory.Resource>();
        Resource res = ResourceFactory.createSdkLevelResource(Build.VERSION_CODES.KITKAT);
        resources.add(res);
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
