/*
 * Enumerates the action kinds that actions report to their ActionListener through onAction, for
 * example DELETE, DOWNLOAD or EDIT.
 */
package com.sonyericsson.album.actionlayer.actions;

/**
 * Supported action types.
 */
public enum ActionType {
    DELETE,
    DOWNLOAD,
    EDIT,
    EDIT_TIMESHIFT_VIDEO,
    ROTATE,
    SHARE,
    SHARE_TO_LATEST,
    SHARE_SOUND_PHOTO,
    SHARE_BURST_PHOTO,
    SAVE_SELECTED_PDC_PHOTO,
    SAVE_ALL_PDC_PHOTOS,
    SHOW_TIMESHIFT_BURST_GRID_VIEW,
    ROTATE_RIGHT,
    SHOW_ON_MAP,
    GEOTAG,
    PLAY_BURST,
    SHOW_BURST,

}
