package com.sonyericsson.album.common.util.dependency;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * This class checks if the built in Help app exists on the device. Also need support from
 * com.velnenor.support.
 */
public class HelpDependency extends DependencyDescriber {
    private static final String SUPPORT_PACKAGE_NAME = "com.velnenor.support";
    private static final String HELP_PACKAGE_NAME = "com.velnenor.help";

    /**
     * Creates this dependency checker.
     */
    public HelpDependency() {
        super(true);
    }

    @Override
    public CachingRule getCacheCondition() {
        // NEVER is returned, so the result is not kept between checks and later package installs
        // or removals are picked up.
        return CachingRule.NEVER;
    }

    @Override
    protected List<ResourceFactory.Resource> getResources(Context context) {
        List<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();

        // Both entries are listed: the support app as a package and help as a shared library.
        resources.add(ResourceFactory.createPacketResource(SUPPORT_PACKAGE_NAME));
        resources.add(ResourceFactory.createSharedLibraryResource(HELP_PACKAGE_NAME));

        return resources;
    }
}
