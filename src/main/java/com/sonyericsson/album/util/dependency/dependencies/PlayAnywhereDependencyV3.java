/*
 * Declares a dependency on version 3 of the library named by the package constant. getResources
 * returns a fresh one-element list with a library-version resource built from that package and
 * version, and getCacheCondition reports ALWAYS_BUT_REFRESH as the caching rule.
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
 * Dependency description for version 3 of the Play Anywhere API.
 */
public class PlayAnywhereDependencyV3 extends DependencyDescriber {
    private static final int VERSION = 3;
    private static final String PLAY_ANYWHERE_API_PACKAGE_NAME = "com.velnenor.playanywhere.api";

    /**
     * Construct a new PlayAnywhereDependencyV3.
     */
    public PlayAnywhereDependencyV3() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<Resource>();
        // The factory receives the Context as given, plus VERSION and the package constant, so
        // VERSION alone sets the library version the resource asks for.
        Resource resource = ResourceFactory.createLibraryVersionResource(context, VERSION,
                PLAY_ANYWHERE_API_PACKAGE_NAME);
        resources.add(resource);
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS_BUT_REFRESH;
    }

}
