package com.sonyericsson.album.idd.common;

/**
 * Defines available content types.
 */
public interface ContentType {

    /**
     * Returns its string value to be used in IDD data.
     *
     * @return The current value.
     */
    String getString();
}
