/*
 * Describes a dependency on being able to resolve a view intent for the app's own store details
 * page. getResources wraps that intent in one intent resource, and getCacheCondition returns NEVER
 * where many sibling describers return ALWAYS.
 */
package com.sonyericsson.album.util.dependency.dependencies;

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
 * The dependency of google play store for Album.
 */
public class AlbumGooglePlayStoreDependency extends DependencyDescriber {

    /**
     * Constructor.
     */
    public AlbumGooglePlayStoreDependency() {
        super(true);
    }

    @Override
    protected List<Resource> getResources(Context context) {
        // A new list is built on each call, and the context argument is not used because the
        // intent does not depend on it.
        List<Resource> resources = new ArrayList<>();
        resources.add(ResourceFactory.createIntentResource(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.sonyericsson.album"))));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.NEVER;
    }
}
