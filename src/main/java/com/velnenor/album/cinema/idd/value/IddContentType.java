/*
 * Enumerates content kinds with lowercase labels returned by toString, plus an intent extra key
 * for passing a content type.
 */
package com.velnenor.album.cinema.idd.value;

import android.support.annotation.NonNull;

public enum IddContentType {
    CLIP("clip"),
    FINAL_FILM("final_film"),
    CLIP_SCREEN_GRAB("clip_screen_grab"),
    FINAL_FILM_SCREEN_GRAB("final_film_screen_grab"),
    PROJECT("project"),
    UNKNOWN("unknown");

    /**
     * ChosenComponentReceiver parses this extra with Enum.valueOf, so it must hold a constant name
     * such as FINAL_FILM, not the label.
     */
    public static final String EXTRA_CONTENT_TYPE = "com.velnenor.album.cinema.intent.extra.CONTENT_TYPE";

    private final String mString;

    IddContentType(@NonNull String string) {
        mString = string;
    }

    @Override
    @NonNull
    public String toString() {
        return mString;
    }
}
