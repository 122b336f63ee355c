package com.sonyericsson.album.tracker;

import android.text.TextUtils;

/**
 * Different states of the MainActivity.
 */
public enum Screen {
    HOME, PLACES, GLOBE, FULLSCREEN_EXTERNAL, PICK, EDIT_LOCATION, FACES,
    BURST, CAMERA, XPERIA_CAMERA, CAMERA_ROLL, PREDICTIVE_CAPTURE,
    SLOW_MOTION, FOLDERS, FAVORITES, LOCAL_BANNER,
    FAVORITES_BANNER,
    RANDOM_BANNER,
    CAMERA_IMAGES_AND_VIDEOS, HIGHLIGHT_MOVIE,
    TIMESHIFT, TIMESHIFT_VIDEO, INFO_EYE,
    SOCIAL_CAST, AR_EFFECT, APP_3D_STICKER, CINEMAGRAPH,
    BACKGROUND_DEFOCUS, WIKITUDE, SOUND_PHOTO,
    USB, HIDDEN,
    SCREENSHOTS,
    BEAM, BLUETOOTH,
    DCIM, DCIM_CAMERA, FACEBOOK, DOWNLOAD, EDITED, PICTURES,
    HANGOUTS, LINE, MMS, MESSENGER, TWITTER, WHATS_APP,
    SNOW, B612, TUMBLR, POKEMON_GO, MOVIES, SNAPCHAT,
    OTHER, PDC_MULTI_IMAGE, PDC_BEST_IMAGE, BURST_VIEW_AND_SELECT, VIDEO_HDR,
    MOVIE_CREATOR, APP_3D_CREATOR,
    LANDING, FOLDER, DEVICES, DLNA_SERVER, REMOTE_SHARE, SHARE_ALBUM,
    PLAYMEMORIES_LIBRARY, PLAYMEMORIES_COLLECTIONS, PLAYMEMORIES_SETTINGS,
    WELCOME, ALL_SYNC, SNEI_LOGIN, HELP, INFO, TERMS_OF_SERVICE,
    SONY_PRIVACY_POLICY, PLAYMEMORIES_PRIVACY_POLICY,
    /**
     * Constant names are used as event strings and matched against analytics strings, so renaming
     * one changes what is tracked. The lower-case facebook is a separate constant from FACEBOOK.
     */
    picasa, facebook, flickr;

    /**
     * Converts a string to a Screen.
     *
     * @param analyticsScreen the string to be converted
     * @return the converted Screen, or null, if the string is either null or the enum does not exist
     */
    public static Screen convertStringToScreen(String analyticsScreen) {
        if (TextUtils.isEmpty(analyticsScreen)) {
            return null;
        }
        Screen screen;
        // The match is exact and case-sensitive. Unlike valueOf, an unknown name returns null
        // instead of throwing.
        for (Screen s : values()) {
            if (s.name().equals(analyticsScreen)) {
                screen = s;
                return screen;
            }
        }
        return null;
    }
}
