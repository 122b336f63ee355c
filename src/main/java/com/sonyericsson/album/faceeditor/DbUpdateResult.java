/*
 * Integer result codes returned by the face database update sequence.
 */
package com.sonyericsson.album.faceeditor;

final class DbUpdateResult {

    static final int FAILURE = 0;
    static final int SUCCESS = 1;
    static final int IGNORE = 2;
    static final int MEMORY_FULL_ERROR = 3;
}
