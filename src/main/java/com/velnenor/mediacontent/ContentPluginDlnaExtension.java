package com.velnenor.mediacontent;

/**
 * This class holds the constants used in the ContentPlugin DLNA extension.
 */
public class ContentPluginDlnaExtension {

    /**
     * Query parameter for removing the music root folder.
     */
    public static final String QUERY_PARAM_REMOVE_MUSIC_ROOT =
            "remove_music_root";

}
