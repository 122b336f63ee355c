/*
 * Describes the need for an app that can view web links. The only resource is one wrapped
 * ACTION_VIEW intent, and the caching rule is NEVER.
 */
package com.sonyericsson.album.common.util.dependency.dependencies;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link DependencyDescriber} for checking existence of a browser application in this device.
 */
public class BrowserApplicationDependency extends DependencyDescriber {

    /**
     * Constructs a new {@link BrowserApplicationDependency} object.
     */
    public BrowserApplicationDependency() {
        super(true);
    }

    @Override
    protected List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<Resource>();
        // The data Uri is built from Uri.EMPTY with only the https scheme set and no host or path.
        // The resource therefore carries the scheme alone rather than any particular address.
        resources.add(ResourceFactory.createIntentResource(
                new Intent(Intent.ACTION_VIEW,
                        Uri.EMPTY.buildUpon()
                                .scheme("https")
                        .build())));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.NEVER;
    }

}
