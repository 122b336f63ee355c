package com.sonyericsson.socialengine.api.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation used to mark string constants as extra parameters in Cursors.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( {
        // Fields only, kept at runtime for MetadataReader, which applies it only when neither
        // @Column nor @QueryParam is present.
        ElementType.FIELD
})
public @interface CursorBundleParam {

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
