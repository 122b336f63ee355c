package com.sonyericsson.socialengine.api.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation to mark string constants as query parameters of a path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
        // Fields only, read at runtime by MetadataReader; ignored on a field that also carries
        // @Column.
        ElementType.FIELD
})
public @interface QueryParam {
    /**
     * Supported type of the parameter
     *
     * @return The type of the parameter
     */
    int type();

    /**
     * If the parameter is required
     *
     * @return <code>true</code> if the parameter is required and must be present
     */
    boolean required();
}
