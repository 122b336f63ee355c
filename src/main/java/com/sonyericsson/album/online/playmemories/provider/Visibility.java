/*
 * Holds two int visibility codes: HIDDEN is 0, VISIBLE is 1.
 */
package com.sonyericsson.album.online.playmemories.provider;

public interface Visibility {

    public static final int HIDDEN = 0;
    public static final int VISIBLE = 1;
}
