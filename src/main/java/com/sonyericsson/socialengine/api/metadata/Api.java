package com.sonyericsson.socialengine.api.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation marking a class or interface as an API of the Social Engine. A {@link RootPath} may
 * only name a class carrying it, and capabilities only list APIs carrying it; both check for it at
 * run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
        ElementType.TYPE
})
public @interface Api {

}
