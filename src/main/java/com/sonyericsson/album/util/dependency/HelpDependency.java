package com.sonyericsson.album.util.dependency;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks that the support package and the help shared library are available, so that
 * help sections can be displayed.
 */
public class HelpDependency extends DependencyDescriber {

    private static final String SUPPORT_PACKAGE_NAME = "com.velnenor.support";
    private static final String HELP_PACKAGE_NAME = "com.velnenor.help";

    /**
     * Flag this dependency to require Context
     */
    public HelpDependency() {
        // Because a Context is required, DependencyManager.isAvailable without a Context throws
        // IllegalArgumentException for this dependency.
        super(true);
    }

    @Override
    public CachingRule getCacheCondition() {
        // With NEVER, installing or removing either package is seen on the next check.
        return CachingRule.NEVER;
    }

    @Override
    protected List<ResourceFactory.Resource> getResources(Context context) {
        List<ResourceFactory.Resource> list = new ArrayList<>();
        // The support package is checked first, and the help library is only checked when it
        // passed.
        list.add(ResourceFactory.createPacketResource(SUPPORT_PACKAGE_NAME));
        list.add(ResourceFactory.createSharedLibraryResource(HELP_PACKAGE_NAME));
        return list;
    }
}
