/*
 * Requires the display panel capability class to be present, checked through one class resource
 * whose name is held in DISPLAY_PANEL_CAPABILITY_CLASS. The list holds only that resource, and the
 * result uses the ALWAYS caching rule.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;

import java.util.ArrayList;
import java.util.List;

public class DisplayPanelCapabilityDependency extends DependencyDescriber {

    /**
     * This is a fully qualified name; the class resource needs the package path as well as the
     * simple class name.
     */
    private static final String DISPLAY_PANEL_CAPABILITY_CLASS =
            "com.velnenor.graphics.scalabledisplay.DisplayPanelCapability";

    /**
     * Constructor.
     */
    public DisplayPanelCapabilityDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        resources.add(ResourceFactory.createClassResource(DISPLAY_PANEL_CAPABILITY_CLASS));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
