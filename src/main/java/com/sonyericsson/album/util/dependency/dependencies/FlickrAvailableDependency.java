/*
 * Describes a dependency that is met when the application's enable_flickr boolean resource is
 * true. getCacheCondition reports that its result may always be cached.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the Flickr available dependency.
 */
public class FlickrAvailableDependency extends DependencyDescriber {

    /**
     * Creates an instance of the describer.
     */
    public FlickrAvailableDependency() {
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(Context context) {
        ArrayList<ResourceFactory.Resource> list = new ArrayList<ResourceFactory.Resource>();
        // This is the only resource checked, and it is expected to equal true.
        list.add(ResourceFactory.createApplicationResourceIdentifier(R.bool.enable_flickr, true));
        return list;
    }

    @Override
    public CachingRule getCacheCondition() {
        // The resource is part of the application, so the cached result is reused.
        return CachingRule.ALWAYS;
    }

}
