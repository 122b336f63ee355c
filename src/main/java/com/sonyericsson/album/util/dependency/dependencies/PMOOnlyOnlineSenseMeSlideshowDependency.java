/*
 * Describes a dependency on one package at or above a minimum version code, returning a single
 * packet resource from getResources and ALWAYS from getCacheCondition. It names the same package
 * as PlayMemoriesSenseMeDependency but with a higher minimum version code.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Dependency for the availability of the PlayMemories SenseMe(MusicSlideshow) service
 * in the device.
 */
public class PMOOnlyOnlineSenseMeSlideshowDependency extends DependencyDescriber {

    private static final String SLIDESHOW_PACKAGE_NAME = "com.velnenor.musicslideshow";
    /**
     * Ten above PMO_SLIDESHOW_MIN_VERSION_CODE in PlayMemoriesSenseMeDependency, which uses the
     * same package name, so edit the two together.
     */
    private static final int PMO_ONLY_ONLINE_SENSEME_MIN_VERSION_CODE = 10747915;

    /**
     * Creates a new PMOOnlyOnlineSenseMeSlideshowDependency object.
     */
    public PMOOnlyOnlineSenseMeSlideshowDependency() {
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(final Context context) {
        // A new list is built on each call and holds exactly one resource.
        ArrayList<ResourceFactory.Resource> resource = new ArrayList<ResourceFactory.Resource>();
        resource.add(ResourceFactory.createPacketResource(
                SLIDESHOW_PACKAGE_NAME, PMO_ONLY_ONLINE_SENSEME_MIN_VERSION_CODE));

        return resource;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }

}
