package com.sonyericsson.album.restrictedview;

/**
 * R class
 */
public final class R { // NO_UCD (unused code)

    private R() {
    }
}
