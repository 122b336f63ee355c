package com.sonyericsson.socialengine.api.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be used in conjunction with the {@link Path} annotation marking a static
 * string constant as a root level path of an API.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
        // Fields only. MetadataReader reads it only when no api is known yet, and requires the
        // named class to carry @Api.
        ElementType.FIELD
})
public @interface RootPath {
    /**
     * The class defining the API for which the root path is defined
     *
     * @return the API annotated with the "&#064;Api" tag
     */
    Class<?> api();
}
