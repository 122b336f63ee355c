package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * PhotoEditor is installed on the device.
 * <ul>
 * <li>Package com.sonyericsson.photoeditor is installed</li>
 * </ul>
 */
public class PhotoEditorInstalledDependency extends DependencyDescriber {

    public PhotoEditorInstalledDependency() {
        super(true);
    }

    /**
     * Checks the com.sonyericsson.photoeditor package, not the com.velnenor.photoeditor shared
     * library used by PhotoEditorDependency, so the two describers can disagree.
     */
    @Override
    protected List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<Resource>();
        Resource resource = ResourceFactory.createPacketResource("com.sonyericsson.photoeditor");
        resources.add(resource);
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
