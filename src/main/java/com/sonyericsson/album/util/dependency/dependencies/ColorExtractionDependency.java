/*
 * Requires that the color extractor class can be loaded, expressed as one class resource with its
 * fully qualified name. The list holds only that resource, and the result uses the ALWAYS caching
 * rule.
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
 * This class describes the dependency to the Color Extraction Service
 */
public class ColorExtractionDependency extends DependencyDescriber {

    /**
     * Constructor.
     */
    public ColorExtractionDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<>();
        // The two literals join into "com.sonyericsson.colorextraction.ColorExtractor". The dot
        // that starts the second part is what separates the segments, so dropping it would name a
        // different class.
        resources.add(ResourceFactory.createClassResource("com.sonyericsson.colorextraction" +
                ".ColorExtractor"));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }
}
