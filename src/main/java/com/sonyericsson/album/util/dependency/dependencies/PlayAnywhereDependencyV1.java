/*
 * Checks the Play Anywhere API library against a minimum version through one library version
 * resource, built with the context passed to getResources. The ALWAYS_BUT_REFRESH caching rule is
 * used, as in IlluminationSettingDependency.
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
 * API version 1 is required
 */
public class PlayAnywhereDependencyV1 extends DependencyDescriber {

    private static final String PLAY_ANYWHERE_API_PACKAGE_NAME = "com.velnenor.playanywhere.api";

    private static final int PLAY_ANYWHERE_MINIMUM_VERSION = 0;

    public PlayAnywhereDependencyV1() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<ResourceFactory.Resource>();
        // Unlike the other factory methods used in these files, this one takes the context at
        // construction. Its arguments come in the order context, minimum version, then package
        // name.
        resources.add(ResourceFactory.createLibraryVersionResource(context,
                PLAY_ANYWHERE_MINIMUM_VERSION, PLAY_ANYWHERE_API_PACKAGE_NAME));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS_BUT_REFRESH;
    }

}
