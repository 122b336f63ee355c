/*
 * Names the cinema screens used as source and target of tracked events. toString returns each
 * constant's snake_case key rather than its Java name, e.g. CLIP_PLAYER gives "clip_player".
 */
package com.sonyericsson.album.idd;

import android.support.annotation.NonNull;

public enum IddCinemaScreenName {
    CAMERA("cinema_camera"),
    ALBUM("album_drawer"),
    APP_SHORTCUT("app_shortcut"),
    CLIP_LIST("clip_list"),
    CLIP_SCREEN_GRAB_LIST("clip_screen_grab_list"),
    FINAL_FILM_LIST("final_film_list"),
    FINAL_FILM_SCREEN_GRAB_LIST("final_film_screen_grab_list"),
    CLIP_PLAYER("clip_player"),
    CLIP_SCREEN_GRAB_PLAYER("clip_screen_grab_player"),
    FINAL_FILM_PLAYER("final_film_player"),
    FINAL_FILM_SCREEN_GRAB_PLAYER("final_film_screen_grab_player"),
    CLIP_EDITOR("clip_editor"),
    FINAL_FILM_EDITOR("final_film_editor"),
    /**
     * Passed as the fallback to IddCinemaHelper.toString when no screen is given.
     */
    UNKNOWN("unknown"),
    ;

    public static final String EXTRA_SCREEN_FROM = "com.velnenor.album.cinema.intent.extra.SCREEN_FROM";

    /**
     * Key returned by toString.
     */
    private final String mString;

    IddCinemaScreenName(String string) {
        mString = string;
    }

    @NonNull
    @Override
    public String toString() {
        return mString;
    }
}
