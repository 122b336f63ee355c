package com.sonyericsson.socialengine.api.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be used on classes for the Social Engine API. This annotation
 * marks a definition of a Table. String constants in the table definition are parsed
 * as child paths, columns and parameters, where the string value is the name used.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
        // Types only. MetadataReader finds tables through Path.table() and does not check for this
        // annotation.
        ElementType.TYPE
})
public @interface Table {

}
