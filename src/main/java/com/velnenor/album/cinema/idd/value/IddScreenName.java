/*
 * Enumerates screens for event reporting, each with a lowercase label returned by toString, and
 * two intent extra keys for passing screen names between components.
 */
package com.velnenor.album.cinema.idd.value;

import android.support.annotation.NonNull;

public enum IddScreenName {
    /**
     * CAMERA and ALBUM carry labels unlike their names; toString gives the label, never the
     * constant name.
     */
    CAMERA("cinema_camera"),
    ALBUM("album_drawer"),
    APP_SHORTCUT("app_shortcut"),
    TOP("top"),
    PROJECT_LIST("project_list"),
    PROJECT_PICKER("project_picker"),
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
    UNKNOWN("unknown");

    /**
     * ChosenComponentReceiver reads this extra through Enum.valueOf, so it must hold a constant
     * name; anything else becomes UNKNOWN.
     */
    public static final String EXTRA_SCREEN_NAME = "com.velnenor.album.cinema.intent.extra.SCREEN_NAME";
    public static final String EXTRA_SCREEN_FROM = "com.velnenor.album.cinema.intent.extra.SCREEN_FROM";

    private final String mString;

    IddScreenName(@NonNull String string) {
        mString = string;
    }

    @Override
    @NonNull
    public String toString() {
        return mString;
    }
}
