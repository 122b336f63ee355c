/*
 * Requires the camera auto upload package to be present, checked through a single packet resource
 * keyed on its package name. No version code is passed, unlike the DLNA version describers, and
 * the result uses the ALWAYS caching rule.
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
 * The dependency of camera auto upload plugin installation.
 */
public class CameraAutoUploadPluginInstalledDependency extends DependencyDescriber {

    /**
     * This is the same package name that CameraAutoUploadPluginDisabledDependency writes inline,
     * so both describers must change together.
     */
    private static final String CAMERA_AUTO_UPLOAD = "com.velnenor.cameraautoupload";

    /**
     * Constructor.
     */
    public CameraAutoUploadPluginInstalledDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        // The one-argument overload is used, so only the package name is given and no version is
        // required.
        resources.add(ResourceFactory.createPacketResource(CAMERA_AUTO_UPLOAD));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
