/*
 * Declares printing support as depending only on the platform SDK level: getResources returns a
 * new one-element list with an SDK-level resource, and getCacheCondition reports ALWAYS.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;
import android.os.Build;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Dependency descriptor for printing support.
 */
public class PrintDependency extends DependencyDescriber {
    /**
     * Package Constructor.
     */
    public PrintDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<Resource>();
        // KITKAT is API level 19; the resource is built from that constant alone, without the
        // Context.
        resources.add(ResourceFactory.createSdkLevelResource(Build.VERSION_CODES.KITKAT));

        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
