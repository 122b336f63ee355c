/*
 * Requires that the cinema library launch intent resolves and that the package CINEMA_PKG_NAME
 * passes a signature check of type SOMC_TESTKEY. getLaunchIntent is public and static so callers
 * can start the same intent that is checked here, and getResources reuses it so the checked intent
 * and the launched intent stay identical. Caching uses NEVER.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;
import android.content.Intent;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * This class describes the dependency to Sony cinema library
 */
public class CinemaLibraryDependency extends DependencyDescriber {

    private static final String CINEMA_PKG_NAME = "com.velnenor.cinemapro";
    private static final String CINEMA_ACT_NAME = "com.velnenor.album.cinema.intent.action.LAUNCH_ARCHIVE_TOP";

    /**
     * Create an intent to launch cinema library activity.
     *
     * @return The intent to launch for cinema library activity
     */
    public static Intent getLaunchIntent() {
        // Both the action and the package are set, which limits resolution to that one package
        // instead of any app that declares the action.
        return new Intent().setAction(CINEMA_ACT_NAME).setPackage(CINEMA_PKG_NAME);
    }

    /**
     * Constructor.
     */
    public CinemaLibraryDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        // Each call builds a new intent through getLaunchIntent, so no intent object is shared
        // between calls.
        resources.add(ResourceFactory.createIntentResource(getLaunchIntent()));
        // The signature check names the same package the intent is pinned to, which ties both
        // resources to one app.
        resources.add(ResourceFactory.createSignatureResource(CINEMA_PKG_NAME,
                ResourceFactory.SignatureType.SOMC_TESTKEY));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.NEVER;
    }
}
