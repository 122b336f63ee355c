package com.sonyericsson.album.debug;

import com.sonyericsson.album.common.Config;

/**
 * Contract of the Debug setting provider. For internal use only.
 *
 * @hide
 */
public class AlbumDebugSettingContract {

    /**
     * The authority of the content provider.
     */
    public static final String AUTHORITY = Config.generateAuthority(".debug.DebugSettingProvider");

    /**
     * Entry for FastView change color.
     */
    public static final String KEY_FASTVIEW_CHANGE_COLOR = "fastview_change_color";
}
