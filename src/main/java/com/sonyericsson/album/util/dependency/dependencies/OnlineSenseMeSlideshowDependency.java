/*
 * Makes the slideshow feature depend on one package check. That check passes the package name
 * together with the constant ONLINE_SENSEME_MIN_VERSION_CODE, where MapsDependency passes a name
 * alone. Only one resource is returned, and the result uses the ALWAYS caching rule.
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
 * <ul>
 * <li>Slideshow apk is installed.</li>
 * </ul>
 */
public class OnlineSenseMeSlideshowDependency extends DependencyDescriber {

    // The Slideshow package name.
    private static final String SLIDESHOW_PACKAGE_NAME = "com.velnenor.musicslideshow";

    // Slideshow minimum version code
    private static final int ONLINE_SENSEME_MIN_VERSION_CODE = 10747905;

    public OnlineSenseMeSlideshowDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<ResourceFactory.Resource>();
        // Uses the two-argument packet factory; the one-argument form, as used in MapsDependency,
        // carries no version code.
        resources.add(ResourceFactory.createPacketResource(SLIDESHOW_PACKAGE_NAME,
                ONLINE_SENSEME_MIN_VERSION_CODE));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
