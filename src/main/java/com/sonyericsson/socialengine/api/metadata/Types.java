package com.sonyericsson.socialengine.api.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Supported metadata value types. The values are bit flags, so multiple types may be
 * combined in a bitmask.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Types {
    /**
     * Each value is a distinct power of two, so types combine with bitwise OR; for example STRING
     * | LONG is 1 | 8 = 9.
     */
    int STRING = 1;
    int INT = 2;
    int SHORT = 4;
    int LONG = 8;
    int DOUBLE = 16;
    int FLOAT = 32;
    int BLOB = 64;
    int BOOLEAN = 128;
    int STRING_ARRAY = 256;
}
