/*
 * Reports whether the album illumination setting is on by building a list of checks for the
 * describer machinery. getResources first probes for the Illumination class on the device. Only
 * when that probe returns VALID does it add a content-provider check that reads the state column
 * and compares it to ON. Otherwise it adds a fixed INVALID result, so the list always holds
 * exactly one resource.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;
import com.sonyericsson.album.common.util.dependency.ValidationResult;
import com.velnenor.settings.illumination.Illumination;

import java.util.ArrayList;
import java.util.List;

/**
 * Enables finding out if Illumination Setting is enabled.
 */
public class IlluminationSettingDependency extends DependencyDescriber {

    public IlluminationSettingDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<ResourceFactory.Resource>();
        Resource resource = ResourceFactory
                .createClassResource("com.velnenor.settings.illumination.Illumination");
        if (resource.isAvailable(context) == ValidationResult.VALID) {
            // Queries Illumination.ALBUM_URI with the single projection column state and expects
            // the string value ON, read as a string field, in that column.
            Resource prov = ResourceFactory.createProviderValueResource(
                    Illumination.ALBUM_URI,
                    false,
                    null,
                    null,
                    new String[] { "state" },
                    null,
                    "ON",
                    Cursor.FIELD_TYPE_STRING,
                    "state");
            resources.add(prov);
        } else {
            resources.add(ResourceFactory.createResultResource(ValidationResult.INVALID));
        }
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS_BUT_REFRESH;
    }
}
