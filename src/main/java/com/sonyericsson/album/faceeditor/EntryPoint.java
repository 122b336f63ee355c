/*
 * Integer constants naming three ways of entering face editing.
 */
package com.sonyericsson.album.faceeditor;

final class EntryPoint {

    static final int EDIT_NAME = 1;
    static final int EDIT_TAG = 2;
    static final int UNNAMED_FACE = 3;
}
