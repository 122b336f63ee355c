/*
 * Lists two checks on the same package: its signature against the SOMC_TESTKEY type, and its
 * application enable state. The package name constant is public because
 * MovieCreatorSendMultipleDependency reuses it, so editing it changes both describers. Both
 * classes use the NEVER caching rule.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.SignatureType;

import java.util.ArrayList;
import java.util.List;

/**
 * Resources for Movie Creator to be available: *
 * <ul>
 * <li>Signature matches certificate</li>
 * <li>Application enable state is enabled.</li>
 * </ul>
 */
public class MovieCreatorDependency extends DependencyDescriber {

    // The rich media maker packet name
    public static final String MOVIE_CREATOR_PACKAGE_NAME = "com.velnenor.moviecreator.rmm";

    public MovieCreatorDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<ResourceFactory.Resource>();

        // Both checks below use the same package constant, so they cannot point at different
        // packages.
        resources.add(ResourceFactory.createSignatureResource(MOVIE_CREATOR_PACKAGE_NAME,
                SignatureType.SOMC_TESTKEY));

        // Adds the enable-state check second, after the signature check, for the same package
        // name.
        resources.add(ResourceFactory.createApplicationEnableState(MOVIE_CREATOR_PACKAGE_NAME));

        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.NEVER;
    }
}
