package com.sonyericsson.album.view;

/**
 * Defines the application view that will be shown.
 */
public enum ViewType {

    /**
     * Default view with list of albums.
     */
    NORMAL,

    /**
     * View that allow the user to select a folder to launch to after completing
     * the action.
     */
    LAUNCH_FOLDER,

    /**
     * Same as {@link #LAUNCH_FOLDER}, but also backups the content from the
     * music album if available.
     */
    LAUNCH_ALBUM_BACKUP_FOLDER;
}
