/*
 * Declares a dependency on an intent action: getResources wraps a new Intent carrying only the
 * action constant into an intent resource and returns it in a fresh single-element list, and
 * getCacheCondition reports ALWAYS_BUT_REFRESH.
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
 * Dependency descriptor for the Sense Me Slideshow with Music intent.
 */
public class SenseMeSlideshowDependency extends DependencyDescriber {
    /**
     * Intent action for Slideshow with music.
     */
    private static final String SLIDESHOW_INTENT_ACTION =
            "com.velnenor.musicslideshow.intent.action.MUSIC_SLIDESHOW";

    /**
     * Package Constructor.
     */
    public SenseMeSlideshowDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<Resource>();
        // Only the action is set, with no component, package, data or MIME type, so nothing else
        // narrows what the resource describes; a new Intent is built on every call.
        Intent intent = new Intent(SLIDESHOW_INTENT_ACTION);
        Resource resource = ResourceFactory.createIntentResource(intent);
        resources.add(resource);
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS_BUT_REFRESH;
    }
}
