package com.google.gson.repackaged.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read reflectively at runtime, value replaces the field's own name in the JSON.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SerializedName {

    /**
     * @return name of the field when we (de-)serialize
     */
    String value();
}
