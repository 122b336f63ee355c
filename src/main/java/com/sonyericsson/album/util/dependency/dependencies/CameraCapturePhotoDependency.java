/*
 * Requires that some component on the device can answer the standard still image camera intent
 * action. The intent is built once in a static field and wrapped in a new intent resource on each
 * call. The caching rule is NEVER rather than ALWAYS.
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
 * This class describes the dependency to the camera capture photo intent
 */
public class CameraCapturePhotoDependency extends DependencyDescriber {

    /**
     * Every instance shares this one Intent object, and the same object is handed to the factory
     * on every call. It carries only an action, so nothing narrows which app may handle it.
     */
    private static final Intent CAMERA_CAPTURE_PHOTO_INTENT =
            new Intent("android.media.action.STILL_IMAGE_CAMERA");

    /**
     * Constructor.
     */
    public CameraCapturePhotoDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        resources.add(ResourceFactory.createIntentResource(CAMERA_CAPTURE_PHOTO_INTENT));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.NEVER;
    }
}
