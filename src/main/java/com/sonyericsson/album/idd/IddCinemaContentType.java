/*
 * Lists the Cinema content types for analytics events, each carrying the lowercase label that
 * toString returns as its event field value.
 */
package com.sonyericsson.album.idd;

import android.support.annotation.NonNull;

/**
 * Cinema allowed IDD content types.
 */
public enum IddCinemaContentType {
    CLIP("clip"),
    FINAL_FILM("final_film"),
    CLIP_SCREEN_GRAB("clip_screen_grab"),
    FINAL_FILM_SCREEN_GRAB("final_film_screen_grab"),
    /**
     * UNKNOWN is the fallback label the event classes store when they are given a null content
     * type.
     */
    UNKNOWN("unknown");

    private final String mString;
    IddCinemaContentType(String val) {
        mString = val;
    }

    @Override
    @NonNull public String toString() {
        return mString;
    }
}
