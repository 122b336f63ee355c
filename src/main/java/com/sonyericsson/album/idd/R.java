package com.sonyericsson.album.idd;

/**
 * Class R.
 */
public final class R {

    private R() {
        // Do nothing
    }
}
