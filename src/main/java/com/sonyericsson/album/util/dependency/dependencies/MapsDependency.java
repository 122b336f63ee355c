package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * 2 things need to be true in order for maps to be available:
 * <ul>
 * <li>Class com.google.android.maps.MapActivity exists</li>
 * <li>Google maps app must be installed as well</li>
 * </ul>
 */
public class MapsDependency extends DependencyDescriber {
    private static final String MAP_ACTIVITY = "com.google.android.maps.MapActivity";
    private static final String GOOGLE_MAPS_PACKAGE_NAME = "com.google.android.apps.maps";

    /**
     * Public constructor.
     */
    public MapsDependency() {
        super(true);
    }

    /**
     * Adds the MapActivity class check first, then the Google Maps package check; the class doc
     * requires both.
     */
    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<ResourceFactory.Resource>();

        resources.add(ResourceFactory.createClassResource(MAP_ACTIVITY));

        // Checks by package name only, with no minimum version, unlike
        // OnlineSenseMeSlideshowDependency.
        Resource packet = ResourceFactory.createPacketResource(GOOGLE_MAPS_PACKAGE_NAME);
        resources.add(packet);

        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }

}
