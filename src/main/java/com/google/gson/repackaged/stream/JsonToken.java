/*
 * Lists the kinds of token a streaming JSON reader can report, including END_DOCUMENT.
 */
package com.google.gson.repackaged.stream;

public enum JsonToken {
    BEGIN_ARRAY,
    END_ARRAY,
    BEGIN_OBJECT,
    END_OBJECT,
    NAME,
    STRING,
    NUMBER,
    BOOLEAN,
    NULL,
    END_DOCUMENT
}
