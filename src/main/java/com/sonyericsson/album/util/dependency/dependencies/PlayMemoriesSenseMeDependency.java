/*
 * Describes a dependency on the slideshow package at a minimum version code, building one packet
 * resource per getResources call and returning ALWAYS as the cache condition.
 * PMOOnlyOnlineSenseMeSlideshowDependency names the same package with a version code ten higher.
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
public class PlayMemoriesSenseMeDependency extends DependencyDescriber {

    private static final String SLIDESHOW_PACKAGE_NAME = "com.velnenor.musicslideshow";
    /**
     * The lower of the two version codes paired with SLIDESHOW_PACKAGE_NAME among these
     * describers.
     */
    private static final int PMO_SLIDESHOW_MIN_VERSION_CODE = 10747905;

    /**
     * Creates a new PlayMemoriesSenseMeDependency object.
     */
    public PlayMemoriesSenseMeDependency() {
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(final Context context) {
        ArrayList<ResourceFactory.Resource> resource = new ArrayList<ResourceFactory.Resource>();
        // The package name and version code travel together as one resource; the list never holds
        // more than this entry.
        resource.add(ResourceFactory.createPacketResource(SLIDESHOW_PACKAGE_NAME,
                PMO_SLIDESHOW_MIN_VERSION_CODE));

        return resource;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
