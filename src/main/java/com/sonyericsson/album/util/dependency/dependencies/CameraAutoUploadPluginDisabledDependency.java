/*
 * Checks the enabled state of the camera auto upload package and requires it to be in
 * PackageManager's disabled component state. One application state resource is built on each call,
 * with the package name written inline.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * The dependency of camera auto upload plugin.
 */
public class CameraAutoUploadPluginDisabledDependency extends DependencyDescriber {

    /**
     * Constructor.
     */
    public CameraAutoUploadPluginDisabledDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        // The expected state passed in is COMPONENT_ENABLED_STATE_DISABLED, so this describer
        // covers the disabled case. The package string must match CAMERA_AUTO_UPLOAD in
        // CameraAutoUploadPluginInstalledDependency for the two to refer to one package.
        resources.add(ResourceFactory.createApplicationState("com.velnenor.cameraautoupload",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
