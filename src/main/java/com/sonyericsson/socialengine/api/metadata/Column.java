package com.sonyericsson.socialengine.api.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation to mark string constants as columns in Cursors.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
        // Fields only, kept at runtime because MetadataReader reads it by reflection to build
        // column lists.
        ElementType.FIELD
})
public @interface Column {
    /**
     * Supported type of the column
     *
     * @return The type of the column
     */
    int type();
}
